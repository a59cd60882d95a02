/*
 * Runs OaidPlugin without an activity against the MdidSdkHelper stub, whose InitCert refuses every
 * certificate. Init therefore ends in a certificate error, and every identifier call afterwards
 * answers with success false.
 */
package bytedance.attribution

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OaidPluginTest {
    private val channel = OaidPlugin.CHANNEL_NAME
    private val engine = Engine(listOf(OaidPlugin()), null)

    @Test
    fun initRunsPastTheNativeLibrariesAndEndsAtTheMissingCertificate() {
        assertEquals(mapOf("success" to false, "message" to "证书文件读取失败"), engine.call(channel, "init").value)
    }

    @Test
    fun idsAreRefusedUntilInitSucceeds() {
        // Init's answer is ignored here; the test needs only the failed state that init leaves
        // behind.
        engine.call(channel, "init")
        listOf("getOaid", "getVaid", "getAaid", "getAllIds").forEach { method ->
            assertEquals(method, false, (engine.call(channel, method).value as Map<*, *>)["success"])
        }
        val supported = engine.call(channel, "isSupported").value as Map<*, *>
        assertEquals(false, supported["isSupported"])
        assertEquals(false, supported["hasOaid"])
        assertEquals(true, engine.call(channel, "getUdid").notImplemented)
    }
}
