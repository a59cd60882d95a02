/*
 * Drives ByteDanceAttributionPlugin through an Engine that holds one activity, and checks what
 * initSDK and getAndroidId answer, including with no activity, with an unknown method and after
 * the engine detaches.
 */
package bytedance.attribution

import android.provider.Settings
import com.bytedance.ads.convert.BDConvert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ByteDanceAttributionPluginTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity, plugin and
     * engine.
     */
    private val channel = ByteDanceAttributionPlugin.CHANNEL_NAME
    private val activity = newActivity()
    private val plugin = ByteDanceAttributionPlugin()
    private val engine = Engine(listOf(plugin), activity)

    @Test
    fun initSdkInitsOnceWithTheActivitysApplication() {
        BDConvert.application = null
        assertEquals(true, engine.call(channel, "initSDK").value)
        assertSame(activity.application, BDConvert.application)

        // Clearing the stub's field again shows that the second initSDK still answers true without
        // calling BDConvert.init.
        BDConvert.application = null
        assertEquals(true, engine.call(channel, "initSDK").value)
        assertNull(BDConvert.application)
    }

    @Test
    fun initSdkWithoutActivityAnswersNoActivity() {
        // The channel handler stays set after the activity detaches, so the call reaches the
        // plugin and gets NO_ACTIVITY rather than notImplemented.
        plugin.onDetachedFromActivity()
        assertEquals("NO_ACTIVITY", engine.call(channel, "initSDK").code)
    }

    @Test
    fun getAndroidIdAnswersTheSecureSettingOrEmpty() {
        assertEquals("", engine.call(channel, "getAndroidId").value)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", engine.call(channel, "getAndroidId").value)
    }

    @Test
    fun unknownMethodAndDetachedEngineAnswerNotImplemented() {
        assertTrue(engine.call(channel, "getImei").notImplemented)
        // Detaching removes the channel's handler, and the messenger answers any call on a channel
        // without a handler with notImplemented.
        engine.detach()
        assertTrue(engine.call(channel, "getAndroidId").notImplemented)
    }
}
