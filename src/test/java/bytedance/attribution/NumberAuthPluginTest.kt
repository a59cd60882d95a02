/*
 * Tests NumberAuthPlugin's one-click login channel against the PhoneNumberAuthHelper stub. The SIM
 * operator name of a shadowed TelephonyManager decides whether the stub finds a carrier. Tests
 * settle an open login either by calling the token listener that the stub kept or by calling the
 * plugin's switch handlers directly. A login reply stays open across later calls until such an
 * outcome arrives, so tests hold on to the Reply and assert on it afterwards.
 */
package bytedance.attribution

import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NumberAuthPluginTest {
    private val channel = NumberAuthPlugin.CHANNEL_NAME
    private val plugin = NumberAuthPlugin()
    private val engine = Engine(listOf(plugin), newActivity())
    /**
     * This is read afresh each time because the stub's instance exists only once init has called
     * getInstance; before that, !! throws.
     */
    private val helper get() = PhoneNumberAuthHelper.instance!!

    private fun init() = engine.call(channel, "init", mapOf("secretKey" to "test-secret"))

    /**
     * The stub takes the carrier from this SIM operator name. Without it, every stub call reports
     * no carrier, either with code 600008 or with an empty vendor.
     */
    private fun setCarrier() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        .setSimOperatorName("中国移动")

    /** Opens the login page with a carrier set; the reply waits for the page's outcome. */
    private fun openLoginPage(): Reply {
        setCarrier()
        init()
        // The stub reports the shown page as code 600001 through onTokenSuccess, and that leaves
        // the reply open. Only an outcome fed through the token listener answers it.
        return engine.call(channel, "oneClickLogin").also {
            assertFalse(it.answered)
            assertTrue(helper.loginPageShown)
        }
    }

    @Test
    fun initNeedsASecretKey() {
        assertEquals("INVALID_ARGUMENT", engine.call(channel, "init").code)
        assertEquals("INVALID_ARGUMENT", engine.call(channel, "init", mapOf("secretKey" to "")).code)
        assertEquals(mapOf("success" to true, "message" to "SDK初始化成功"), init().value)
        assertEquals("test-secret", helper.secretKey)
    }

    @Test
    fun callsBeforeInitOrAfterReleaseAnswerNotInitialized() {
        listOf("oneClickLogin", "accelerateLogin", "checkEnvAvailable").forEach { method ->
            assertEquals(method, "NOT_INITIALIZED", engine.call(channel, method).code)
        }
        init()
        // release returns the plugin to its uninitialised state, while an unknown method still
        // answers notImplemented.
        assertEquals(mapOf("success" to true), engine.call(channel, "release").value)
        assertEquals("NOT_INITIALIZED", engine.call(channel, "oneClickLogin").code)
        assertTrue(engine.call(channel, "loginByWechat").notImplemented)
    }

    @Test
    fun oneClickLoginWithoutActivityAnswersNoActivity() {
        init()
        plugin.onDetachedFromActivity()
        assertEquals("NO_ACTIVITY", engine.call(channel, "oneClickLogin").code)
    }

    @Test
    fun withoutCarrierLoginAndAccelerateFail() {
        init()
        // With no carrier, the stub fails at once with 600008 and an empty vendorName, so the
        // reply is answered within this call; the stub ignores the timeout.
        val login = engine.call(channel, "oneClickLogin", mapOf("timeout" to 3000))
        assertEquals("LOGIN_FAILED", login.code)
        assertEquals("", (login.details as Map<*, *>)["vendor"])
        assertEquals("ACCELERATE_FAILED", engine.call(channel, "accelerateLogin").code)
        val env = engine.call(channel, "checkEnvAvailable")
        assertEquals("CHECK_FAILED", env.code)
        assertEquals(mapOf("code" to "600008"), env.details)
    }

    @Test
    fun accelerateLoginAnswersTheCarrier() {
        setCarrier()
        init()
        assertEquals("中国移动", (engine.call(channel, "accelerateLogin").value as Map<*, *>)["vendor"])
    }

    @Test
    fun loginAnswersTheTokenAndQuitsThePage() {
        val login = openLoginPage()
        // The environment check gets its own outcome and leaves the login waiting.
        assertEquals(true, (engine.call(channel, "checkEnvAvailable").value as Map<*, *>)["success"])
        assertFalse(login.answered)
        // Code 600000 with a token is a final outcome: it answers the waiting login, and the
        // plugin closes the page.
        helper.tokenListener!!.onTokenSuccess("""{"code":"600000","token":"carrier-token","vendorName":"中国移动"}""")
        assertEquals("carrier-token", (login.value as Map<*, *>)["token"])
        assertFalse(helper.loginPageShown)
        // Nothing waits now: a late callback is dropped, not answered twice.
        helper.tokenListener!!.onTokenFailed("""{"code":"700000"}""")
        assertEquals(mapOf("success" to true), engine.call(channel, "quitLoginPage").value)
    }

    @Test
    fun loginPageFailuresAnswerTheirCodes() {
        // Code 700000, sent with the message "cancel", must map to USER_CANCEL, and text that
        // cannot be parsed as JSON to PARSE_ERROR.
        val cases = listOf(
            """{"code":"700000","msg":"cancel"}""" to "USER_CANCEL",
            "not json" to "PARSE_ERROR",
        )
        cases.forEach { (response, code) ->
            val login = openLoginPage()
            helper.tokenListener!!.onTokenFailed(response)
            assertEquals(response, code, login.code)
        }
        val failed = openLoginPage()
        helper.tokenListener!!.onTokenFailed("""{"code":"600011","vendorName":"中国联通"}""")
        assertEquals("LOGIN_FAILED", failed.code)
        assertEquals("登录失败", failed.message)
        assertEquals(mapOf("code" to "600011", "vendor" to "中国联通"), failed.details)
    }

    @Test
    fun switchingLoginAnswersTheWaitingLogin() {
        val login = openLoginPage()
        // Both switch handlers answer the waiting login with SWITCH_LOGIN. Only the WeChat handler
        // names a target in the details and is checked to close the page.
        plugin.handleSwitchLogin()
        assertEquals("SWITCH_LOGIN", login.code)
        assertNull(login.details)

        val wechat = openLoginPage()
        plugin.handleSwitchToWechatLogin()
        assertEquals("SWITCH_LOGIN", wechat.code)
        assertEquals(mapOf("targetMethod" to "wechat"), wechat.details)
        assertFalse(helper.loginPageShown)
    }

    @Test
    fun authPageFitsTheScreen() {
        // Sets a 360dp by 780dp screen at xxhdpi (three pixels per dp) before openLoginPage builds
        // the page config. The expected 390 is half of the 780dp height.
        RuntimeEnvironment.setQualifiers("w360dp-h780dp-xxhdpi")
        openLoginPage()
        val values = helper.authUIConfig!!.values
        assertEquals(312, values["LogBtnWidth"])
        assertEquals(390, values["DialogHeight"])
    }
}
