/*
 * Bridges a Flutter method channel to two native Android operations: starting the BDConvert
 * attribution SDK and reading the device's Android ID. Attaching to the engine stores the
 * application context and registers this object as the channel's handler. The activity callbacks
 * keep the current Activity in step with the host. onMethodCall dispatches by method name. initSdk
 * needs an attached Activity, so Dart must call it only after one exists.
 */
package bytedance.attribution

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.Log

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ByteDanceAttributionPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  
  companion object {
    const val TAG = "ByteDancePlugin"
    const val CHANNEL_NAME = "com.render.ai/bytedance_attribution"
  }

  /**
   * Set in onAttachedToEngine; reading it or context before then throws
   * UninitializedPropertyAccessException.
   */
  lateinit var channel: MethodChannel
  lateinit var context: Context
  /**
   * Null between detach and reattach, including during configuration changes; initSdk answers
   * NO_ACTIVITY in that window.
   */
  var activity: Activity? = null
  /**
   * Set only after BDConvert.init returns without throwing, so a failed init can be retried while
   * a successful one becomes a no-op that still reports true.
   */
  var sdkInitialized = false

  // MARK: - FlutterPlugin implementation

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onAttachedToEngine - 巨量归因插件开始初始化")
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onDetachedFromEngine - 巨量归因插件已解绑")
    // Clearing the handler stops calls from reaching this detached instance.
    channel.setMethodCallHandler(null)
  }

  // MARK: - ActivityAware implementation

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d(TAG, "onAttachedToActivity")
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    Log.d(TAG, "onDetachedFromActivity")
    activity = null
  }

  // MARK: - MethodCallHandler implementation

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d(TAG, "onMethodCall - 接收到方法调用: ${call.method}")
    
    when (call.method) {
      "initSDK" -> initSdk(call, result)
      "getAndroidId" -> getAndroidId(result)
      else -> {
        Log.w(TAG, "未知方法: ${call.method}")
        // Unknown names reach Dart as a MissingPluginException.
        result.notImplemented()
      }
    }
  }

  // MARK: - SDK Methods

  /**
   * 初始化巨量归因SDK
   */
  fun initSdk(call: MethodCall, result: Result) {
    if (sdkInitialized) {
      Log.d(TAG, "SDK已初始化，跳过重复初始化")
      result.success(true)
      return
    }

    try {
      // A local copy lets the null check smart-cast the value used below.
      val activity = this.activity
      if (activity == null) {
        Log.e(TAG, "Activity为空，无法初始化SDK")
        result.error("NO_ACTIVITY", "Activity不可用，无法初始化SDK", null)
        return
      }

      // 初始化巨量归因SDK
      Log.d(TAG, "开始初始化巨量归因SDK")
      val config = BDConvertConfig()
      // Uses the Activity's Application with a default config; the call's arguments are ignored.
      BDConvert.init(activity.application, config)
      sdkInitialized = true
      Log.d(TAG, "巨量归因SDK初始化完成")
      result.success(true)
      
    } catch (e: Exception) {
      Log.e(TAG, "巨量归因SDK初始化异常: ${e.message}")
      result.error("INIT_ERROR", "初始化失败: ${e.message}", null)
    }
  }

  /**
   * 安卓的device id获取
   */
  fun getAndroidId(result: Result) {
    try {
      // A null lookup becomes "" so Dart always receives a String; the log records only empty or
      // present, never the value.
      val androidId = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
      ) ?: ""
      
      Log.d(TAG, "获取AndroidID: ${if (androidId.isEmpty()) "空" else "有值"}")
      result.success(androidId)
      
    } catch (e: Exception) {
      Log.e(TAG, "获取AndroidID失败: ${e.message}")
      result.error("ANDROID_ID_ERROR", "获取AndroidID失败: ${e.message}", null)
    }
  }

}
