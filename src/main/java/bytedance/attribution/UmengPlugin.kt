/*
 * Bridges a Flutter method channel to the Umeng analytics SDK on Android. When the plugin attaches
 * to the engine, it registers itself as the handler on a fixed channel name. onMethodCall routes
 * each incoming call by name to a private handler. That handler reads named arguments, calls
 * MobclickAgent or UMConfigure, and answers with success or a coded error, while unknown names get
 * notImplemented. The initialized flag is shared state: only init sets it and every other handler
 * checks it first, so Dart must call init before any tracking call or it gets NOT_INITIALIZED. The
 * Activity reference follows the ActivityAware callbacks, but no handler reads it.
 */
package bytedance.attribution

import android.app.Activity
import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 *   友盟移动统计插件
 *   Flutter ↔ 友盟 SDK 桥接
 *
 */
class UmengPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  companion object {
    const val TAG = "UmengPlugin"
    /**
     * The Dart side must open a MethodChannel with exactly this name; with any other name, calls
     * never reach this plugin.
     */
    const val CHANNEL_NAME = "com.render.ai/umeng_analytics"
  }

  private lateinit var channel: MethodChannel
  /**
   * Holds the application context from the engine binding rather than an Activity, and every SDK
   * call that takes a Context uses it.
   */
  private lateinit var context: Context
  /**
   * Set to null on every detach and set again on every attach or reattach, so it is null between a
   * configuration-change detach and the reattach.
   */
  private var activity: Activity? = null
  /**
   * Becomes true only after init completes every SDK step without throwing, and nothing sets it
   * back to false, so a second init call simply repeats the SDK setup.
   */
  private var initialized: Boolean = false

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onAttachedToEngine - 插件绑定到Flutter引擎")
    // channel and context are lateinit and assigned only here; onDetachedFromEngine and every
    // handler that uses context depend on this having run first.
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d(TAG, "onAttachedToActivity - 绑定到Activity")
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.d(TAG, "onDetachedFromActivityForConfigChanges")
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.d(TAG, "onReattachedToActivityForConfigChanges")
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    Log.d(TAG, "onDetachedFromActivity - 从Activity解绑")
    activity = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onDetachedFromEngine - 插件从Flutter引擎解绑")
    // Clears the handler so the channel stops calling into this instance; the initialized flag is
    // left unchanged.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d(TAG, "onMethodCall - 接收到方法调用: ${call.method}")
    // Each branch hands result to exactly one handler, which must reply exactly once.
    when (call.method) {
      "init" -> init(call, result)
      "flush" -> flush(result)  // 手动触发数据上报
      "getDeviceId" -> getDeviceId(result)  // 获取友盟设备ID
      "onPageStart" -> onPageStart(call, result)
      "onPageEnd" -> onPageEnd(call, result)
      "trackEvent" -> trackEvent(call, result)
      "trackEventWithParams" -> trackEventWithParams(call, result)
      "trackCountEvent" -> trackCountEvent(call, result)
      "onProfileSignIn" -> onProfileSignIn(call, result)
      "onProfileSignOff" -> onProfileSignOff(result)
      "setUserProperties" -> setUserProperties(call, result)
      else -> {
        Log.w(TAG, "未知方法: ${call.method}")
        result.notImplemented()
      }
    }
  }

  /**
   * 初始化友盟SDK
   */
  private fun init(call: MethodCall, result: Result) {
    try {
      // Missing arguments fall back to defaults: the channel becomes Official, logging is off and
      // crash reporting is on, so a null enableCrashReport still enables crash capture.
      val appKey = call.argument<String>("appKey") ?: "YOUR_UMENG_APPKEY"
      val channel = call.argument<String>("channel") ?: "Official"
      val enableLog = call.argument<Boolean>("enableLog") ?: false
      val enableCrashReport = call.argument<Boolean>("enableCrashReport") ?: true

      Log.d(TAG, "用户已同意隐私政策，开始正式初始化友盟SDK")
      Log.d(TAG, "渠道: $channel, 日志: $enableLog")

      // 设置是否开启友盟日志
      UMConfigure.setLogEnabled(enableLog)

      // 以 appKey、渠道名称和设备类型（手机）初始化，pushSecret 传 null
      UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)

      Log.d(TAG, "友盟SDK正式初始化完成")

      // 设置页面收集模式为手动模式
      // PageMode.MANUAL: 手动模式，需手动调用 onPageStart / onPageEnd
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
      Log.d(TAG, "统计模式设置为MANUAL")

      // 开启崩溃收集
      if (enableCrashReport) {
        MobclickAgent.setCatchUncaughtExceptions(true)
        Log.d(TAG, "崩溃收集已开启")
      }

      // Set only after all SDK calls have returned; if any of them throws, the catch replies
      // INIT_ERROR, the flag stays false and later calls keep failing with NOT_INITIALIZED.
      initialized = true
      Log.d(TAG, "友盟SDK初始化完成，开始正常采集数据")

      result.success(true)
    } catch (e: Exception) {
      Log.e(TAG, "友盟SDK初始化异常: ${e.message}")
      result.error("INIT_ERROR", "初始化失败: ${e.message}", null)
    }
  }

  /**
   * 检查是否已初始化，未初始化时返回错误
   */
  private fun checkInitialized(result: Result): Boolean {
    // Sends the error reply itself, so every caller must return at once when this gives false, or
    // result would be answered twice.
    if (!initialized) {
      Log.w(TAG, "友盟SDK未初始化")
      result.error("NOT_INITIALIZED", "友盟SDK未初始化，请先调用init方法", null)
      return false
    }
    return true
  }

  /**
   * 页面开始统计
   */
  private fun onPageStart(call: MethodCall, result: Result) {
    if (!checkInitialized(result)) return

    try {
      val pageName = call.argument<String>("pageName")
      // A missing pageName and an empty string are both rejected before the SDK sees them.
      if (pageName.isNullOrEmpty()) {
        result.error("INVALID_PAGE_NAME", "页面名称不能为空", null)
        return
      }

      // pageName: 页面名称，用于统计页面访问
      MobclickAgent.onPageStart(pageName)

      Log.d(TAG, "页面开始: $pageName")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "页面开始记录失败: ${e.message}")
      result.error("PAGE_ERROR", "页面记录失败: ${e.message}", null)
    }
  }

  /**
   * 页面结束统计
   */
  private fun onPageEnd(call: MethodCall, result: Result) {
    if (!checkInitialized(result)) return

    try {
      // Uses the same validation and error codes as onPageStart; the two handlers differ only in
      // the SDK call they make.
      val pageName = call.argument<String>("pageName")
      if (pageName.isNullOrEmpty()) {
        result.error("INVALID_PAGE_NAME", "页面名称不能为空", null)
        return
      }

      MobclickAgent.onPageEnd(pageName)

      Log.d(TAG, "页面结束: $pageName")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "页面结束记录失败: ${e.message}")
      result.error("PAGE_ERROR", "页面记录失败: ${e.message}", null)
    }
  }

  /**
   * 自定义事件统计
   */
  private fun trackEvent(call: MethodCall, result: Result) {
    if (!checkInitialized(result)) return

    try {
      val eventId = call.argument<String>("eventId")
      // Checks for a null or empty eventId only; any non-empty string goes to the SDK unchanged.
      if (eventId.isNullOrEmpty()) {
        result.error("INVALID_EVENT_ID", "事件ID不能为空", null)
        return
      }

      // MobclickAgent.onEvent：自定义事件上报
      MobclickAgent.onEvent(context, eventId)

      Log.d(TAG, "事件记录成功: $eventId")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "事件记录失败: ${e.message}")
      result.error("TRACK_ERROR", "事件记录失败: ${e.message}", null)
    }
  }

  /**
   * 带参数事件统计
   */
  private fun trackEventWithParams(call: MethodCall, result: Result) {
    if (!checkInitialized(result)) return

    try {
      val eventId = call.argument<String>("eventId")
      val params = call.argument<Map<String, String>>("params")

      if (eventId.isNullOrEmpty()) {
        result.error("INVALID_EVENT_ID", "事件ID不能为空", null)
        return
      }

      // 有参数时带参数上报，否则按普通事件上报
      if (params != null && params.isNotEmpty()) {
        MobclickAgent.onEvent(context, eventId, params)
      } else {
        MobclickAgent.onEvent(context, eventId)
      }

      Log.d(TAG, "带参数事件记录成功: $eventId, 参数: $params")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "带参数事件记录失败: ${e.message}")
      result.error("TRACK_ERROR", "事件记录失败: ${e.message}", null)
    }
  }

  /**
   * 计数事件统计
   */
  private fun trackCountEvent(call: MethodCall, result: Result) {
    if (!checkInitialized(result)) return

    try {
      val eventId = call.argument<String>("eventId")
      val params = call.argument<Map<String, String>>("params")
      // counter defaults to 1 only when absent; any other value, such as 5, 0 or a negative
      // number, is forwarded without a range check here.
      val counter = call.argument<Int>("counter") ?: 1

      if (eventId.isNullOrEmpty()) {
        result.error("INVALID_EVENT_ID", "事件ID不能为空", null)
        return
      }

      // MobclickAgent.onEventValue：计数事件上报
      // counter: 计数，默认为1
      if (params != null && params.isNotEmpty()) {
        MobclickAgent.onEventValue(context, eventId, params, counter)
      } else {
        // 如果没有参数，传入空Map
        MobclickAgent.onEventValue(context, eventId, LinkedHashMap(), counter)
      }

      Log.d(TAG, "计数事件记录成功: $eventId, 计数: $counter")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "计数事件记录失败: ${e.message}")
      result.error("TRACK_ERROR", "事件记录失败: ${e.message}", null)
    }
  }

  /**
   * 用户登录
   */
  private fun onProfileSignIn(call: MethodCall, result: Result) {
    if (!checkInitialized(result)) return

    try {
      val userId = call.argument<String>("userId")
      // Only userId is required; provider falls back to default, and the SDK call takes provider
      // first and userId second.
      val provider = call.argument<String>("provider") ?: "default"

      if (userId.isNullOrEmpty()) {
        result.error("INVALID_USER_ID", "用户ID不能为空", null)
        return
      }

      // provider: 用户来源，默认为 "default"
      MobclickAgent.onProfileSignIn(provider, userId)

      Log.d(TAG, "用户登录: $userId, 来源: $provider")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "用户登录记录失败: ${e.message}")
      result.error("PROFILE_ERROR", "用户登录记录失败: ${e.message}", null)
    }
  }

  /**
   * 用户登出
   */
  private fun onProfileSignOff(result: Result) {
    // Reads no arguments from the call, so anything sent with onProfileSignOff is ignored.
    if (!checkInitialized(result)) return

    try {
      MobclickAgent.onProfileSignOff()

      Log.d(TAG, "用户登出")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "用户登出记录失败: ${e.message}")
      result.error("PROFILE_ERROR", "用户登出记录失败: ${e.message}", null)
    }
  }

  /**
   * 设置用户属性
   */
  private fun setUserProperties(call: MethodCall, result: Result) {
    if (!checkInitialized(result)) return

    try {
      val properties = call.argument<Map<String, String>>("properties")

      // isNullOrEmpty on the map rejects both a missing properties argument and an empty map.
      if (properties.isNullOrEmpty()) {
        result.error("INVALID_PROPERTIES", "用户属性不能为空", null)
        return
      }

      // 通过自定义事件的参数上报用户属性
      MobclickAgent.onEvent(context, "user_properties_update", properties)

      Log.d(TAG, "用户属性设置: $properties")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "用户属性设置失败: ${e.message}")
      result.error("PROPERTY_ERROR", "用户属性设置失败: ${e.message}", null)
    }
  }

  /**
   * 获取友盟设备ID
   */
  private fun getDeviceId(result: Result) {
    if (!checkInitialized(result)) return

    try {
      // 获取友盟设备ID
      val deviceId = UMConfigure.getUMIDString(context)
      Log.d(TAG, "获取设备ID成功")
      result.success(deviceId)
    } catch (e: Exception) {
      Log.e(TAG, "获取设备ID失败: ${e.message}")
      result.error("DEVICE_ID_ERROR", "获取设备ID失败: ${e.message}", null)
    }
  }

  /**
   * 手动触发数据上报
   */
  private fun flush(result: Result) {
    if (!checkInitialized(result)) return

    try {
      // 通过 onKillProcess 保存并上报数据
      MobclickAgent.onKillProcess(context)
      Log.d(TAG, "手动触发数据上报")
      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "数据上报失败: ${e.message}")
      result.error("FLUSH_ERROR", "数据上报失败: ${e.message}", null)
    }
  }
}
