/*
 * Bridges a Flutter method channel to the phone-number authentication SDK, so Dart code can
 * initialize it, prefetch a number, check the environment, show a bottom-sheet login page and
 * receive a login token. Calls arrive in onMethodCall, which checks arguments and hands each one
 * to a private handler. Init must succeed first, because the handlers for oneClickLogin,
 * accelerateLogin and checkEnvAvailable first check sdkReady and authHelper. Login and environment
 * checks answer later: their MethodChannel.Result is parked in pendingResult or pendingEnvResult,
 * and the TokenResultListener created in initSdk sends the SDK's callback through
 * handleTokenResult to whichever is waiting. The engine binding supplies the application context
 * and the channel, and the activity bindings supply the Activity that the login page needs.
 * cleanup answers any parked result before it drops the SDK helper.
 */
package bytedance.attribution

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 本机号码认证 Flutter Plugin
 *
 * 核心功能：
 * - 一键登录（本机号码快速登录）
 * - 预取号
 */
class NumberAuthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * TAG prefixes the log lines, and CHANNEL_NAME must match the channel name used on the Dart
     * side, or no calls reach this plugin.
     */
    companion object {
        const val TAG = "NumberAuthPlugin"
        const val CHANNEL_NAME = "com.render.ai/number_auth"
    }

    // ==================== 核心组件 ====================

    /**
     * Flutter Method Channel
     */
    private lateinit var channel: MethodChannel

    /**
     * 应用上下文
     */
    private var context: Context? = null

    /**
     * Activity 引用（用于显示授权页）
     */
    private var activity: Activity? = null

    /**
     * 阿里云号码认证助手
     */
    private var authHelper: PhoneNumberAuthHelper? = null

    /**
     * SDK 初始化状态
     */
    private var sdkReady = false

    /**
     * 待处理的 Flutter 结果回调
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * 待处理的环境检查结果回调
     */
    private var pendingEnvResult: MethodChannel.Result? = null

    // ==================== FlutterPlugin 生命周期 ====================

    /**
     * 插件附加到 Flutter 引擎
     * 这是插件初始化的起点
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine - 插件附加到Flutter引擎")
        // The application context is kept for creating the SDK helper in initSdk, while the login
        // page itself uses the Activity set in onAttachedToActivity.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        // Registering this object as the handler sends every Dart call on this channel to
        // onMethodCall.
        channel.setMethodCallHandler(this)
    }

    /**
     * 插件从 Flutter 引擎分离
     * 清理资源，避免内存泄漏
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onDetachedFromEngine - 插件从Flutter引擎分离")
        // Unregistering first means later channel messages no longer reach this plugin, and
        // cleanup then answers any parked results and drops the helper.
        channel.setMethodCallHandler(null)
        cleanup()
    }

    // ==================== Activity 生命周期 ====================

    /**
     * 插件附加到 Activity
     * UI 操作需要 Activity 上下文
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(TAG, "onAttachedToActivity - 附加到Activity")
        // Only a reference is stored. quickLogin reads it at call time and answers NO_ACTIVITY
        // while it is null.
        activity = binding.activity
    }

    /**
     * 插件从 Activity 分离
     */
    override fun onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity - 从Activity分离")
        // Clearing the reference makes a login requested before the next attach fail with
        // NO_ACTIVITY instead of using the previous Activity.
        activity = null
    }

    /**
     * 配置变更时重新附加
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d(TAG, "onReattachedToActivityForConfigChanges")
        // After a configuration change, the new Activity instance replaces the one cleared in
        // onDetachedFromActivityForConfigChanges.
        activity = binding.activity
    }

    /**
     * 配置变更时分离
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.d(TAG, "onDetachedFromActivityForConfigChanges")
        // Until onReattachedToActivityForConfigChanges runs, oneClickLogin answers NO_ACTIVITY.
        activity = null
    }

    // ==================== MethodChannel 方法调用 ====================

    /**
     * 处理来自 Flutter 的方法调用
     *
     * @param call 方法调用对象
     * @param result 结果回调
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "onMethodCall: ${call.method}")

        // init, quitLoginPage, release and unknown methods answer before returning, while
        // oneClickLogin, accelerateLogin and checkEnvAvailable may answer later from SDK
        // callbacks.
        when (call.method) {
            "init" -> {
                val secretKey = call.argument<String>("secretKey")
                // A missing secretKey and an empty one are both rejected before the SDK is
                // touched, so sdkReady keeps its earlier value.
                if (secretKey.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "secretKey不能为空", null)
                    return
                }
                initSdk(secretKey, result)
            }
            "oneClickLogin" -> {
                // If Dart passes no timeout, 5000 ms is used.
                val timeout = call.argument<Int>("timeout") ?: 5000
                quickLogin(timeout, result)
            }
            "quitLoginPage" -> {
                quitAuthPage(result)
            }
            "accelerateLogin" -> {
                // This uses the same 5000 ms default as oneClickLogin when no timeout is given.
                val timeout = call.argument<Int>("timeout") ?: 5000
                accelerateLogin(timeout, result)
            }
            "checkEnvAvailable" -> {
                checkEnvironment(result)
            }
            "release" -> {
                releaseSdk(result)
            }

            else -> {
                // Unknown method names get notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    // ==================== SDK 初始化 ====================

    /**
     * 初始化阿里云号码认证 SDK
     *
     * @param secretKey 阿里云控制台获取的密钥
     * @param result Flutter 结果回调
     */
    private fun initSdk(secretKey: String, result: MethodChannel.Result) {
        Log.d(TAG, "initSDK - 开始初始化SDK")

        try {
            val ctx = context
            // Without an application context the helper cannot be created, so init answers
            // NO_CONTEXT and sdkReady is not set.
            if (ctx == null) {
                result.error("NO_CONTEXT", "Context为空", null)
                return
            }

            // 创建 TokenResultListener
            val tokenListener = object : TokenResultListener {
                // This one listener receives the outcomes of both getLoginToken and
                // checkEnvAvailable, and handleTokenResult decides which parked Result each
                // callback answers.
                override fun onTokenSuccess(response: String) {
                    Log.d(TAG, "Token获取成功")
                    handleTokenResult(response, true)
                }

                override fun onTokenFailed(response: String) {
                    Log.e(TAG, "Token获取失败: $response")
                    // Failures take the same route with isSuccess set to false. parseTokenResult
                    // then decides by the response code together with this flag.
                    handleTokenResult(response, false)
                }
            }

            // 初始化 PhoneNumberAuthHelper
            authHelper = PhoneNumberAuthHelper.getInstance(ctx, tokenListener)
            // The secret key from Dart is passed straight to the helper. An exception here or in
            // getInstance is caught below and reported as INIT_FAILED.
            authHelper?.setAuthSDKInfo(secretKey)

            // 关闭日志
            authHelper?.reporter?.setLoggerEnable(false)

            // sdkReady is set only after the helper exists and has its key, so the NOT_INITIALIZED
            // checks in the other handlers pass only from this point on.
            sdkReady = true
            Log.d(TAG, "initSDK - SDK初始化成功")

            result.success(mapOf(
                "success" to true,
                "message" to "SDK初始化成功"
            ))
        } catch (e: Exception) {
            Log.e(TAG, "initSDK - SDK初始化失败: ${e.message}", e)
            result.error("INIT_FAILED", "SDK初始化失败: ${e.message}", null)
        }
    }

    // ==================== Token 处理 ====================

    /**
     * 处理 Token 结果并返回给 Flutter
     *
     * @param response SDK 返回的 JSON 响应
     * @param isSuccess 是否成功
     */
    private fun handleTokenResult(response: String, isSuccess: Boolean) {
        Log.d(TAG, "handleTokenResult - isSuccess: $isSuccess")
        // 成功响应中含有 token，不写入日志
        if (!isSuccess) Log.d(TAG, "handleTokenResult - response: $response")

        // A waiting checkEnvAvailable takes the next callback, so its outcome does not fail a
        // pending login. 600024 means one-click login is available.
        val envResult = pendingEnvResult
        if (envResult != null) {
            // The field is cleared before posting. A second callback arriving before the posted
            // block runs then goes to the login branch and cannot answer this Result twice.
            pendingEnvResult = null
            runOnMainThread {
                // A parse failure yields null, so an unreadable response falls into the error
                // branch with the default message and a null code.
                val tokenRet = try { TokenRet.fromJson(response) } catch (e: Exception) { null }
                // For example, a response with code 600024 answers success, while any other code,
                // such as 600000, answers CHECK_FAILED with that code in the details map.
                if ("600024" == tokenRet?.code) {
                    envResult.success(mapOf("success" to true, "message" to "环境检查完成"))
                } else {
                    envResult.error("CHECK_FAILED", tokenRet?.msg ?: "环境不可用", mapOf("code" to tokenRet?.code))
                }
            }
            return
        }

        // Otherwise only a pending oneClickLogin reply is answered here. Callbacks that arrive with
        // none pending are dropped, so a Result is never answered twice.
        val result = pendingResult
        if (result == null) {
            Log.w(TAG, "handleTokenResult - pendingResult为空，忽略回调")
            return
        }

        // The Result is captured now, and parseTokenResult runs on the main thread because Flutter
        // channel replies must be sent from the platform main thread.
        try {
            // 切换到 UI 线程处理回调
            runOnMainThread {
                parseTokenResult(response, isSuccess, result)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleTokenResult - runOnMainThread异常: ${e.message}", e)
            // If posting throws, the parked reply is cleared and answered here, so the Dart future
            // still completes.
            pendingResult = null
            result.error("UI_THREAD_ERROR", "UI线程错误: ${e.message}", null)
        }
    }

    /**
     * 解析 Token 结果并返回给 Flutter
     */
    private fun parseTokenResult(
        response: String,
        isSuccess: Boolean,
        result: MethodChannel.Result
    ) {
        try {
            Log.d(TAG, "handleTokenResult - 开始解析TokenRet")
            // fromJson turns the SDK's JSON string into code, msg, token and vendorName. An
            // exception here leads to the PARSE_ERROR branch below.
            val tokenRet = TokenRet.fromJson(response)
            Log.d(TAG, "handleTokenResult - TokenRet解析成功, code: ${tokenRet.code}")

            // 解析结果
            when {
                // 情况1：一键登录成功
                isSuccess && "600000" == tokenRet.code -> {
                    // Only a success callback with code 600000 completes the login. The log shows
                    // at most the first 20 characters of the token.
                    Log.d(TAG, "一键登录成功，token: ${tokenRet.token?.take(20)}...")
                    // pendingResult is cleared before replying, so handleTokenResult drops any
                    // later callback for this login.
                    pendingResult = null

                    result.success(mapOf(
                        "success" to true,
                        "token" to tokenRet.token,
                        "code" to tokenRet.code,
                        "message" to "一键登录成功"
                    ))

                    // 关闭授权页
                    try {
                        // The page is closed after the reply has been sent, so a failure to close
                        // is only logged and does not change what Dart received.
                        authHelper?.quitLoginPage()
                    } catch (e: Exception) {
                        Log.e(TAG, "关闭授权页失败: ${e.message}")
                    }
                }
                // 情况2：授权页拉起成功，等待用户操作
                "600001" == tokenRet.code -> {
                    // pendingResult is left in place here, because this code only means the page
                    // is showing and the final outcome comes in a later callback.
                    Log.d(TAG, "授权页拉起成功，等待用户操作")
                }
                // 情况3：用户取消登录
                "700000" == tokenRet.code -> {
                    Log.d(TAG, "用户取消登录")
                    // Cancellation gets its own USER_CANCEL code, so Dart can tell it apart from
                    // LOGIN_FAILED.
                    pendingResult = null
                    result.error("USER_CANCEL", "用户取消登录", mapOf("code" to tokenRet.code))
                }
                // 情况4：其他失败
                else -> {
                    Log.e(TAG, "一键登录失败: code=${tokenRet.code}, msg=${tokenRet.msg}")
                    // Every other case ends the login with LOGIN_FAILED, including a 600000 code
                    // delivered through onTokenFailed. The vendor defaults to an empty string when
                    // it is absent.
                    pendingResult = null

                    result.error(
                        "LOGIN_FAILED",
                        tokenRet.msg ?: "登录失败",
                        mapOf(
                            "code" to tokenRet.code,
                            "vendor" to (tokenRet.vendorName ?: "")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析Token结果失败: ${e.message}", e)
            Log.e(TAG, "异常堆栈: ${e.stackTraceToString()}")
            // A parse failure also clears the parked reply, so the login is answered once with
            // PARSE_ERROR.
            pendingResult = null
            result.error("PARSE_ERROR", "解析结果失败: ${e.message}", null)
        }
    }

    // ==================== 授权页管理 ====================

    /**
     * 快速一键登录
     *
     * @param timeout 超时时间（毫秒）
     * @param result Flutter 结果回调
     */
    private fun quickLogin(timeout: Int, result: MethodChannel.Result) {
        Log.d(TAG, "oneClickLogin - 开始一键登录, timeout: $timeout")

        // Both preconditions are checked before the Result is parked, so a NOT_INITIALIZED or
        // NO_ACTIVITY reply leaves any earlier pending login untouched.
        try {
            // 检查 SDK 是否初始化
            if (!sdkReady || authHelper == null) {
                Log.e(TAG, "oneClickLogin - SDK未初始化")
                result.error("NOT_INITIALIZED", "SDK未初始化", null)
                return
            }

            // 检查 Activity
            val act = activity
            if (act == null) {
                Log.e(TAG, "oneClickLogin - Activity为空")
                result.error("NO_ACTIVITY", "Activity为空", null)
                return
            }

            // 保存结果回调。A login still waiting is answered first, so its Dart future does not hang.
            pendingResult?.error("LOGIN_FAILED", "一键登录被新的请求取代", null)
            // From here on the reply belongs to the token listener. This method returns without
            // answering unless an exception is thrown.
            pendingResult = result

            // 配置授权页UI（弹窗模式，从屏幕底部弹出）
            try {
                Log.d(TAG, "oneClickLogin - 开始配置授权页UI")
                // The UI config is applied before getLoginToken so the page opens with this
                // layout. If it fails, setAuthUIConfig is skipped and the login still goes ahead.
                configAuthPageUI(act)
                Log.d(TAG, "oneClickLogin - 授权页UI配置完成")
            } catch (e: Exception) {
                Log.e(TAG, "oneClickLogin - 配置授权页UI失败: ${e.message}", e)
                // UI配置失败不影响登录流程
            }

            // 调用 SDK 获取登录 token
            Log.d(TAG, "oneClickLogin - 准备调用getLoginToken")
            // getLoginToken does not return the token. The outcome arrives later through the
            // listener registered in initSdk and is routed by handleTokenResult.
            authHelper?.getLoginToken(act, timeout)
            Log.d(TAG, "oneClickLogin - 已调用getLoginToken")

        } catch (e: Exception) {
            Log.e(TAG, "oneClickLogin - 一键登录异常: ${e.message}", e)
            Log.e(TAG, "oneClickLogin - 异常堆栈: ${e.stackTraceToString()}")
            // An exception after parking clears pendingResult, so a later listener callback is
            // ignored and this Result is not answered twice.
            pendingResult = null
            result.error("LOGIN_FAILED", "一键登录异常: ${e.message}", null)
        }
    }

    /**
     * 退出授权页
     *
     * @param result Flutter 结果回调
     */
    private fun quitAuthPage(result: MethodChannel.Result) {
        Log.d(TAG, "quitLoginPage - 退出授权页")

        try {
            // Closing the page does not answer a parked login here: pendingResult stays set until
            // a listener callback or a handleSwitch method clears it. When authHelper is null,
            // nothing is closed and success is still returned.
            authHelper?.quitLoginPage()

            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "quitLoginPage - 退出失败: ${e.message}", e)
            result.error("QUIT_FAILED", "退出授权页失败: ${e.message}", null)
        }
    }

    // ==================== 本机号码认证核心功能 ====================

    /**
     * 预取号（加速取号）
     *
     * @param timeout 超时时间（毫秒）
     * @param result Flutter 结果回调
     */
    private fun accelerateLogin(timeout: Int, result: MethodChannel.Result) {
        Log.d(TAG, "accelerateLogin - 开始预取号, timeout: $timeout")

        // 检查 SDK 初始化状态
        if (!sdkReady || authHelper == null) {
            // Unlike quickLogin, no Activity is needed for a prefetch.
            result.error("NOT_INITIALIZED", "SDK未初始化", null)
            return
        }

        try {
            // Prefetch uses its own PreLoginResultListener, so its outcome never passes through
            // pendingResult. The closure captures this call's Result and answers it from whichever
            // callback fires.
            authHelper?.accelerateVerify(timeout, object : PreLoginResultListener {
                override fun onTokenSuccess(vendor: String) {
                    Log.d(TAG, "预取号成功, 运营商: $vendor")

                    // The reply is posted to the main thread, with or without an activity.
                    runOnMainThread {
                        result.success(mapOf(
                            "success" to true,
                            "vendor" to vendor,
                            "message" to "预取号成功"
                        ))
                    }
                }

                override fun onTokenFailed(vendor: String, errorMsg: String) {
                    Log.e(TAG, "预取号失败, 运营商: $vendor, 错误: $errorMsg")

                    // The SDK's error message is passed through as the Dart error message, with
                    // the vendor in the details map.
                    runOnMainThread {
                        result.error("ACCELERATE_FAILED", errorMsg, mapOf("vendor" to vendor))
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "accelerateLogin - 预取号异常: ${e.message}", e)
            // An exception thrown while starting the prefetch is answered right away with the same
            // ACCELERATE_FAILED code that the failure callback uses.
            result.error("ACCELERATE_FAILED", "预取号异常: ${e.message}", null)
        }
    }

    /**
     * 检查环境是否可用
     *
     * @param result Flutter 结果回调
     */
    private fun checkEnvironment(result: MethodChannel.Result) {
        Log.d(TAG, "checkEnvAvailable - 检查环境")

        // 检查 SDK 初始化状态
        if (!sdkReady || authHelper == null) {
            // The check is rejected before parking, so an earlier check that is still waiting
            // keeps its Result.
            result.error("NOT_INITIALIZED", "SDK未初始化", null)
            return
        }

        try {
            // The outcome comes through the token listener, and handleTokenResult answers it. A
            // check still waiting is answered first, so its Dart future does not hang.
            pendingEnvResult?.error("CHECK_FAILED", "环境检查被新的请求取代", null)
            pendingEnvResult = result
            authHelper?.checkEnvAvailable(2)
        } catch (e: Exception) {
            Log.e(TAG, "checkEnvAvailable - 环境检查失败: ${e.message}", e)
            // Clearing the parked Result before answering means a later listener callback for this
            // check goes to the login branch instead.
            pendingEnvResult = null
            result.error("CHECK_FAILED", "环境检查失败: ${e.message}", null)
        }
    }

    /**
     * 释放 SDK 资源
     *
     * @param result Flutter 结果回调
     */
    private fun releaseSdk(result: MethodChannel.Result) {
        Log.d(TAG, "release - 释放SDK资源")

        // cleanup resets sdkReady and authHelper, so oneClickLogin, accelerateLogin and
        // checkEnvAvailable answer NOT_INITIALIZED until init runs again.
        cleanup()
        result.success(mapOf("success" to true))
    }

    /**
     * 清理所有资源
     */
    private fun cleanup() {
        Log.d(TAG, "cleanup - 清理资源")

        // All steps run inside one try, so an exception from setAuthListener skips the remaining
        // resets and is only logged.
        try {
            authHelper?.setAuthListener(null)
            authHelper = null
            sdkReady = false
            // Waiting calls are answered, so their Dart futures do not hang.
            pendingResult?.error("LOGIN_FAILED", "SDK已释放", null)
            pendingResult = null
            pendingEnvResult?.error("CHECK_FAILED", "SDK已释放", null)
            pendingEnvResult = null
        } catch (e: Exception) {
            Log.e(TAG, "cleanup - 清理失败: ${e.message}", e)
        }
    }

    // ==================== UI配置 ====================

    /**
     * 配置授权页UI（弹窗模式，从屏幕底部弹出）
     *
     * 设置状态栏、Logo区域、号码区域、登录按钮区域、隐私栏以及弹窗等：
     * - 导航栏返回按钮被隐藏
     * - 切换其他登录方式按钮被隐藏
     * - 隐私栏选择框被隐藏
     *
     * @param activity 显示授权页的Activity
     */
    private fun configAuthPageUI(activity: Activity) {
        Log.d(TAG, "configAuthPageUI - 配置授权页UI（弹窗模式）")

        // 获取屏幕尺寸用于自定义布局
        val context = activity.applicationContext
        val density = context.resources.displayMetrics.density
        // The screen size is converted to dp. For example, 1080×2340 px at density 3.0 gives
        // 360×780 dp, so the dialog is 360 wide and 390 high and the login button is 312 wide.
        val screenWidthDp = context.resources.displayMetrics.widthPixels / density
        val screenHeightDp = context.resources.displayMetrics.heightPixels / density

        // 定义颜色
        val primaryColor = Color.parseColor("#F04C63")  // 主色调（按钮颜色）
        val hintColor = Color.parseColor("#B3B3B3")  // 隐私条款文字颜色

        // Nothing is applied while the builder is being chained. The config takes effect only when
        // create() is passed to setAuthUIConfig at the end.
        val builder = AuthUIConfig.Builder()

        // 弹窗配置（从底部弹出）
        builder.setDialogWidth(screenWidthDp.toInt())
               .setDialogHeight((screenHeightDp * 0.5).toInt())  // 弹窗高度为屏幕高度的50%
               .setDialogBottom(true)  // 从底部弹出
               .setDialogAlpha(0f)  // 透明遮罩
               // 页面背景为上方圆角
               .setPageBackgroundDrawable(createPageBackground(context))
               // 隐藏左上角返回箭头（弹窗模式下不需要）
               .setNavHidden(true)
               // 状态栏配置
               .setStatusBarColor(Color.TRANSPARENT)
               .setLightColor(true)
               // 隐藏Logo区域
               .setLogoHidden(true)
               // 隐藏应用名称slogan
               .setSloganHidden(true)
               // 号码栏配置
               .setNumberColor(Color.WHITE)
               .setNumberSize(28)
               .setNumFieldOffsetY(50)
               // 登录按钮配置
               .setLogBtnText("本机号码一键登录")
               .setLogBtnTextColor(Color.WHITE)
               .setLogBtnTextSize(16)
               .setLogBtnWidth((screenWidthDp - 48).toInt())
               .setLogBtnHeight(50)
               .setLogBtnOffsetY(168)
               .setLogBtnBackgroundDrawable(createRoundedDrawable(context, primaryColor))
               // 隐藏切换其他登录方式按钮
               .setSwitchAccHidden(true)
               // 协议配置
               .setPrivacyState(true)
               .setCheckboxHidden(true)
               .setPrivacyTextSize(12)
               .setAppPrivacyColor(hintColor, primaryColor)
               .setPrivacyOffsetY(230)
               .setVendorPrivacyPrefix("《")
               .setVendorPrivacySuffix("》")

        try {
            // 通过反射检查是否有addCustomView方法
            val methods = builder.javaClass.methods
            var hasAddCustomView = false
            for (method in methods) {
                if (method.name == "addCustomView") {
                    hasAddCustomView = true
                    break
                }
            }
            if (hasAddCustomView) {
                Log.d(TAG, "SDK支持addCustomView，添加自定义视图")
            } else {
                Log.d(TAG, "SDK不支持addCustomView，使用默认布局")
            }
        } catch (e: Exception) {
            Log.e(TAG, "检测addCustomView支持失败: ${e.message}")
        }

        // 设置UI配置
        authHelper?.setAuthUIConfig(builder.create())
        Log.d(TAG, "configAuthPageUI - 授权页UI配置完成（弹窗模式）")
    }

    /**
     * 创建描边圆角背景（透明背景 + 边框）
     */
    private fun createStrokeDrawable(context: Context, isSelected: Boolean): Drawable {
        // The corner radius and the stroke width go through dpToPx, so they scale with screen
        // density.
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        // 圆角半径 4dp
        drawable.cornerRadius = dpToPx(context, 4).toFloat()
        drawable.setStroke(dpToPx(context, 1), Color.WHITE)
        if (isSelected) {
            drawable.setColor(Color.WHITE)
        } else {
            drawable.setColor(Color.TRANSPARENT)
        }
        return drawable
    }

    /**
     * 创建圆角背景
     */
    private fun createRoundedDrawable(context: Context, color: Int): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        // 圆角半径 25dp，确保按钮是圆角按钮
        drawable.cornerRadius = dpToPx(context, 25).toFloat()
        // At density 3.0 the 25 dp radius becomes 25×3+0.5 = 75.5, which truncates to 75 px.
        drawable.setColor(color)
        return drawable
    }

    /**
     * 创建上方圆角的页面背景
     */
    private fun createPageBackground(context: Context): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        // 上方圆角 32dp，下方直角
        val radius = dpToPx(context, 32).toFloat()
        // 顺序：左上、右上、右下、左下
        // 上方两个角有圆角，下方两个角为0（直角）
        drawable.cornerRadii = floatArrayOf(
            radius, radius,  // 左上角
            radius, radius,  // 右上角
            0f, 0f,          // 右下角
            0f, 0f           // 左下角
        )
        // The black fill sits behind the white number and button text set in configAuthPageUI.
        drawable.setColor(Color.BLACK)
        return drawable
    }

    /**
     * 在主线程执行（与 Activity.runOnUiThread 相同，但不需要 Activity）
     */
    private fun runOnMainThread(action: () -> Unit) {
        // On the main looper the action runs synchronously, before this method returns. From any
        // other thread a new Handler posts it, and it runs later in the main queue's order.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
    }

    /**
     * dp转px
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 4 dp at density
        // 2.625 gives 10.5+0.5 = 11.0, which becomes 11 px.
        return (dp * density + 0.5f).toInt()
    }
    
    // ==================== 公共方法供授权页使用 ====================
    
    /**
     * 处理切换到其他登录方式
     */
    fun handleSwitchLogin() {
        // With no login waiting, this only logs. Unlike handleSwitchToWechatLogin, it does not
        // close the login page.
        Log.d(TAG, "handleSwitchLogin - 切换到其他登录方式")
        val result = pendingResult
        // pendingResult is cleared before posting, so a token callback arriving afterwards is
        // ignored. The error reaches Flutter with or without an activity.
        if (result != null) {
            pendingResult = null
            runOnMainThread {
                result.error("SWITCH_LOGIN", "用户选择其他登录方式", null)
            }
        }
    }
    
    /**
     * 处理切换到微信登录
     */
    fun handleSwitchToWechatLogin() {
        Log.d(TAG, "handleSwitchToWechatLogin - 切换到微信登录")
        val result = pendingResult
        if (result != null) {
            // Clearing before closing the page means any token callback that follows quitLoginPage
            // finds no login pending and is dropped.
            pendingResult = null
            // 先关闭授权页，再执行回调
            try {
                authHelper?.quitLoginPage()
            } catch (e: Exception) {
                Log.e(TAG, "关闭授权页失败: ${e.message}")
            }
            runOnMainThread {
                // targetMethod in the details lets Dart tell this apart from the SWITCH_LOGIN
                // raised by handleSwitchLogin, whose details are null.
                result.error("SWITCH_LOGIN", "用户选择微信登录", mapOf("targetMethod" to "wechat"))
            }
        }
    }
}
