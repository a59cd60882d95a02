/*
 * Checks that UmengPlugin answers NOT_INITIALIZED to every call until init with an app key, then
 * answers each call without an error code, and rejects empty required arguments with a separate
 * code for each argument.
 */
package bytedance.attribution

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UmengPluginTest {
    private val channel = UmengPlugin.CHANNEL_NAME
    private val engine = Engine(listOf(UmengPlugin()), newActivity())

    /**
     * One call per method with its required arguments. The second trackEventWithParams and
     * trackCountEvent omit the optional params and counter, and some methods take no arguments at
     * all.
     */
    private val jobs = listOf(
        "onPageStart" to mapOf("pageName" to "home"),
        "onPageEnd" to mapOf("pageName" to "home"),
        "trackEvent" to mapOf("eventId" to "open_app"),
        "trackEventWithParams" to mapOf("eventId" to "share", "params" to mapOf("to" to "wechat")),
        "trackEventWithParams" to mapOf("eventId" to "share"),
        "trackCountEvent" to mapOf("eventId" to "render", "counter" to 3, "params" to mapOf("style" to "ink")),
        "trackCountEvent" to mapOf("eventId" to "render"),
        "onProfileSignIn" to mapOf("userId" to "u1001", "provider" to "phone"),
        "onProfileSignOff" to null,
        "setUserProperties" to mapOf("properties" to mapOf("plan" to "free")),
        "getDeviceId" to null,
        "flush" to null,
    )

    @Test
    fun everyJobAnswersNotInitializedBeforeInitAndSucceedsAfter() {
        jobs.forEach { (method, arguments) ->
            assertEquals(method, "NOT_INITIALIZED", engine.call(channel, method, arguments).code)
        }
        assertEquals(true, engine.call(channel, "init", mapOf("appKey" to "test-app-key")).value)
        jobs.forEach { (method, arguments) ->
            val reply = engine.call(channel, method, arguments)
            // This checks only that an answer came and that it carried no error code; values such
            // as the device id are not checked.
            assertTrue(method, reply.answered)
            assertNull("$method: $reply", reply.code)
        }
    }

    @Test
    fun emptyArgumentsAreRejected() {
        // The answer to init without an appKey is not checked. The codes asserted below come from
        // each method's own argument check.
        engine.call(channel, "init")
        // One map serves every method, and each method reads only its own key: empty strings, plus
        // an empty properties map for setUserProperties.
        val empty = mapOf("pageName" to "", "eventId" to "", "userId" to "", "properties" to emptyMap<String, String>())
        mapOf(
            "onPageStart" to "INVALID_PAGE_NAME",
            "onPageEnd" to "INVALID_PAGE_NAME",
            "trackEvent" to "INVALID_EVENT_ID",
            "trackEventWithParams" to "INVALID_EVENT_ID",
            "trackCountEvent" to "INVALID_EVENT_ID",
            "onProfileSignIn" to "INVALID_USER_ID",
            "setUserProperties" to "INVALID_PROPERTIES",
        ).forEach { (method, code) ->
            assertEquals(method, code, engine.call(channel, method, empty).code)
        }
        assertTrue(engine.call(channel, "trackPurchase").notImplemented)
    }
}
