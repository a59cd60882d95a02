// Stand-in for Aliyun's one-click login SDK (a sign-in service, not served). It shows no page and mints no
// token: the carrier is the SIM operator that TelephonyManager reports, and a token or the user's choice on
// the page reaches the app only through the listener that the helper keeps.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor() {

    private lateinit var context: Context

    var tokenListener: TokenResultListener? = null
        private set
    var secretKey: String? = null
        private set
    var authUIConfig: AuthUIConfig? = null
        private set
    /** True from a page opened by getLoginToken until quitLoginPage. */
    var loginPageShown = false
        private set
    val reporter = Reporter()

    class Reporter {
        var loggerEnabled = true
            private set

        fun setLoggerEnable(enable: Boolean) {
            loggerEnabled = enable
        }
    }

    companion object {
        /** The one helper of the process, once getInstance has made it. */
        var instance: PhoneNumberAuthHelper? = null
            private set

        fun getInstance(context: Context, listener: TokenResultListener): PhoneNumberAuthHelper {
            val helper = instance ?: PhoneNumberAuthHelper().also { instance = it }
            helper.context = context.applicationContext
            helper.tokenListener = listener
            return helper
        }
    }

    fun setAuthSDKInfo(secretKey: String) {
        this.secretKey = secretKey
    }

    fun setAuthUIConfig(config: AuthUIConfig) {
        authUIConfig = config
    }

    fun setAuthListener(listener: TokenResultListener?) {
        tokenListener = listener
    }

    private fun carrier(): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperatorName ?: ""

    /**
     * The context and timeout are ignored, and the listener is called at once on the calling
     * thread. Aliyun's SDK reports later, from another thread.
     */
    fun getLoginToken(context: Context, timeout: Int) {
        val carrier = carrier()
        if (carrier.isEmpty()) {
            tokenListener?.onTokenFailed(JSONObject()
                .put("code", "600008").put("msg", "no SIM carrier").put("vendorName", "").toString())
            return
        }
        loginPageShown = true
        tokenListener?.onTokenSuccess(JSONObject()
            .put("code", "600001").put("msg", "login page shown").put("vendorName", carrier).toString())
    }

    fun quitLoginPage() {
        loginPageShown = false
    }

    fun accelerateVerify(timeout: Int, listener: PreLoginResultListener) {
        val carrier = carrier()
        if (carrier.isEmpty()) listener.onTokenFailed("", "no SIM carrier") else listener.onTokenSuccess(carrier)
    }

    /** Answers through the token listener: 600024 when there is a carrier, 600008 when there is none. */
    fun checkEnvAvailable(type: Int) {
        val carrier = carrier()
        val response = JSONObject().put("code", if (carrier.isEmpty()) "600008" else "600024")
            .put("msg", if (carrier.isEmpty()) "no SIM carrier" else "env available").put("vendorName", carrier).toString()
        if (carrier.isEmpty()) tokenListener?.onTokenFailed(response) else tokenListener?.onTokenSuccess(response)
    }
}

interface TokenResultListener {
    fun onTokenSuccess(response: String)
    fun onTokenFailed(response: String)
}

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String)
    fun onTokenFailed(vendor: String, errorMsg: String)
}
