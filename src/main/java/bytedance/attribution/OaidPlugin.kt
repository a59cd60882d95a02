/*
 * Exposes the device identifiers OAID, VAID and AAID to Flutter over a method channel, using an
 * identifier SDK and two native libraries that are loaded once when the class is first used.
 * onAttachedToEngine stores the application context and registers this object as the handler, and
 * onMethodCall sends each method name to a handler that answers with a map holding a "success"
 * flag. "init" has to run first: it reads a certificate from assets, starts the SDK and, in the
 * listener callback, caches the three ids in fields. The getters only read those cached fields,
 * and the failures they and init catch come back as replies with "success" false and a message,
 * not as channel errors.
 */
package bytedance.attribution

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * OAID Flutter Plugin
 * 提供设备标识获取功能
 */
class OaidPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "com.render.ai/oaid"
        const val CERT_ASSET_NAME = "com.render.ai.cert.pem"
        const val TAG = "OaidPlugin"

        /**
         * Lives in the companion, so its value is shared by every plugin instance; it becomes true
         * only when both libraries below load, and handleInit refuses to start the SDK while it is
         * false.
         */
        private var nativeLoaded = false

        // 静态初始化时加载原生库
        init {
            // The second library is loaded only if the first succeeds, because a throw from the
            // first skips straight to a catch that leaves the flag false.
            try {
                System.loadLibrary("msaoaidsec")
                Log.d(TAG, "静态初始化 - libmsaoaidsec.so 加载成功")
                System.loadLibrary("msaoaidauth")
                Log.d(TAG, "静态初始化 - libmsaoaidauth.so 加载成功")
                nativeLoaded = true
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "静态初始化 - 原生库加载失败: ${e.message}")
                nativeLoaded = false
            } catch (e: Exception) {
                Log.e(TAG, "静态初始化 - 原生库加载异常: ${e.message}")
                nativeLoaded = false
            }
        }
    }
    
    /**
     * Both lateinit fields are set in onAttachedToEngine; any handler run before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    
    /**
     * Becomes true only inside the listener when a non-null supplier arrives; it gates every
     * getter and makes a repeat init return the cache.
     */
    private var sdkInitialized = false
    /**
     * Kept apart from sdkInitialized so that a retry after a later SDK failure does not pass the
     * certificate to InitCert again.
     */
    private var certLoaded = false
    /**
     * The ids stay null until the first successful callback, then hold strings that may be empty,
     * because null values from the supplier become "".
     */
    private var oaid: String? = null
    private var vaid: String? = null
    private var aaid: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine - OAID插件开始初始化")
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        Log.d(TAG, "onAttachedToEngine - OAID插件初始化完成")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onDetachedFromEngine - OAID插件已解绑")
        // Only the handler is removed; the cached ids and flags on this instance are left as they
        // are.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "onMethodCall - 收到方法调用: ${call.method}")
        when (call.method) {
            "init" -> handleInit(result)
            "getOaid" -> handleGetOaid(result)
            "getVaid" -> handleGetVaid(result)
            "getAaid" -> handleGetAaid(result)
            "getAllIds" -> handleGetAllIds(result)
            "isSupported" -> handleIsSupported(result)
            else -> result.notImplemented()
        }
    }

    /**
     * 初始化SDK
     */
    private fun handleInit(result: MethodChannel.Result) {
        Log.d(TAG, "initOaidSdk - 开始初始化")

        if (!nativeLoaded) {
            Log.e(TAG, "initOaidSdk - 原生库未加载，无法初始化SDK")
            result.success(mapOf(
                "success" to false,
                "message" to "原生库加载失败，设备可能不支持OAID"
            ))
            return
        }

        // A second init does not call the SDK again and answers with the ids cached by the first
        // success.
        if (sdkInitialized) {
            Log.d(TAG, "initOaidSdk - SDK已初始化，直接返回成功")
            result.success(mapOf(
                "success" to true,
                "message" to "SDK已初始化",
                "oaid" to oaid,
                "vaid" to vaid,
                "aaid" to aaid
            ))
            return
        }
        
        try {
            // 加载证书
            if (!certLoaded) {
                val certContent = loadCertFromAssets()
                // An empty result also covers a read failure, since loadCertFromAssets returns ""
                // whenever opening or reading the asset throws.
                if (certContent.isEmpty()) {
                    Log.e(TAG, "initOaidSdk - 证书内容为空")
                    result.success(mapOf(
                        "success" to false,
                        "message" to "证书文件读取失败"
                    ))
                    return
                }

                try {
                    // Only Error is caught here, so Exceptions go to the outer catch; if InitCert
                    // throws, certLoaded stays false and the check below replies with a failure.
                    certLoaded = MdidSdkHelper.InitCert(context, certContent)
                    Log.d(TAG, "initOaidSdk - 证书初始化结果: $certLoaded")
                } catch (e: Error) {
                    Log.e(TAG, "initOaidSdk - 证书初始化异常: ${e.message}")
                    e.printStackTrace()
                }

                if (!certLoaded) {
                    result.success(mapOf(
                        "success" to false,
                        "message" to "证书初始化失败，请检查证书文件是否正确"
                    ))
                    return
                }
            }

            // 设置超时时间
            try {
                // A throw here is only logged, and initialization goes on without the timeout.
                MdidSdkHelper.setGlobalTimeout(5000)
            } catch (e: Error) {
                Log.e(TAG, "initOaidSdk - 设置超时异常: ${e.message}")
            }

            // 创建监听器
            val listener = object : IIdentifierListener {
                // This listener is the only place that answers a successful init. Failure codes
                // below also call it, with no supplier, so the pending Flutter call still gets a
                // failure reply.
                override fun onSupport(idSupplier: IdSupplier?) {
                    if (idSupplier != null) {
                        // 保存OAID、VAID和AAID
                        oaid = idSupplier.oaid ?: ""
                        vaid = idSupplier.vaid ?: ""
                        aaid = idSupplier.aaid ?: ""
                        sdkInitialized = true

                        Log.d(TAG, "initOaidSdk - 获取设备标识成功")
                        // take(8) limits each log line to the first eight characters of the id.
                        Log.d(TAG, "OAID: ${oaid?.take(8)}...")
                        Log.d(TAG, "VAID: ${vaid?.take(8)}...")
                        Log.d(TAG, "AAID: ${aaid?.take(8)}...")
                        Log.d(TAG, "isSupported: ${idSupplier.isSupported}")
                        Log.d(TAG, "isLimited: ${idSupplier.isLimited}")

                        // The reply is posted to the main looper so that Flutter receives the
                        // result on the main thread, where channel results must be sent, whatever
                        // thread runs onSupport.
                        Handler(Looper.getMainLooper()).post {
                            result.success(mapOf(
                                "success" to true,
                                "message" to "SDK初始化成功",
                                "oaid" to oaid,
                                "vaid" to vaid,
                                "aaid" to aaid,
                                "isSupported" to idSupplier.isSupported,
                                "isLimited" to idSupplier.isLimited
                            ))
                        }
                    } else {
                        Log.e(TAG, "initOaidSdk - IdSupplier为空")
                        // This path is also reached on purpose by the failure return codes handled
                        // after InitSdk.
                        Handler(Looper.getMainLooper()).post {
                            result.success(mapOf(
                                "success" to false,
                                "message" to "设备不支持获取OAID"
                            ))
                        }
                    }
                }
            }

            // 调用SDK初始化
            val returnCode = try {
                // Errors thrown by InitSdk are answered here at once; Exceptions fall through to
                // the outer catch, which sends the same kind of failure reply.
                MdidSdkHelper.InitSdk(
                    context,
                    true,
                    true,
                    true,
                    true,
                    listener
                )
            } catch (e: Error) {
                Log.e(TAG, "initOaidSdk - SDK调用异常: ${e.message}")
                e.printStackTrace()
                result.success(mapOf(
                    "success" to false,
                    "message" to "SDK调用异常: ${e.message}"
                ))
                return
            }

            Log.d(TAG, "initOaidSdk - SDK返回码: $returnCode")

            // 处理返回码
            // For 1008610 and 1008614 the reply is left to the listener callback. The codes that
            // the logs mark as failures reply at once through the listener.
            when (returnCode) {
                1008610 -> {
                    Log.d(TAG, "initOaidSdk - 同步获取成功")
                }
                1008611 -> {
                    Log.e(TAG, "initOaidSdk - 厂商不支持")
                    listener.onSupport(null)
                }
                1008612 -> {
                    Log.e(TAG, "initOaidSdk - 设备不支持")
                    listener.onSupport(null)
                }
                1008613 -> {
                    Log.e(TAG, "initOaidSdk - 加载配置文件失败")
                    listener.onSupport(null)
                }
                1008614 -> {
                    Log.d(TAG, "initOaidSdk - 异步获取，等待回调")
                }
                1008615 -> {
                    Log.e(TAG, "initOaidSdk - SDK调用错误")
                    listener.onSupport(null)
                }
                1008616 -> {
                    Log.e(TAG, "initOaidSdk - 证书错误")
                    listener.onSupport(null)
                }
                else -> {
                    Log.w(TAG, "initOaidSdk - 未知返回码: $returnCode")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "initOaidSdk - 初始化异常: ${e.message}")
            e.printStackTrace()
            // Catches Exceptions from any step above that did not already return, including
            // building the listener and reading the return code.
            result.success(mapOf(
                "success" to false,
                "message" to "初始化异常: ${e.message}"
            ))
        }
    }
    
    /**
     * 从Assets读取证书内容
     */
    private fun loadCertFromAssets(): String {
        // Reads the asset one line at a time and appends '\n' after every line, so the result
        // always ends in a newline; for example, a file holding "A\nB" without a final newline
        // comes back as "A\nB\n".
        return try {
            val inputStream = context.assets.open(CERT_ASSET_NAME)
            val reader = BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line).append('\n')
            }
            
            reader.close()
            stringBuilder.toString()
        } catch (e: Exception) {
            Log.e(TAG, "loadCertFromAssets - 读取证书文件失败: ${e.message}")
            ""
        }
    }
    
    /**
     * 获取OAID
     */
    private fun handleGetOaid(result: MethodChannel.Result) {
        // All three single getters share this guard; after a successful init the elvis fallback
        // only matters if a field were still null.
        if (!sdkInitialized) {
            result.success(mapOf(
                "success" to false,
                "message" to "SDK未初始化，请先调用init方法"
            ))
            return
        }
        
        result.success(mapOf(
            "success" to true,
            "oaid" to (oaid ?: "")
        ))
    }

    /**
     * 获取VAID
     */
    private fun handleGetVaid(result: MethodChannel.Result) {
        if (!sdkInitialized) {
            result.success(mapOf(
                "success" to false,
                "message" to "SDK未初始化，请先调用init方法"
            ))
            return
        }

        result.success(mapOf(
            "success" to true,
            "vaid" to (vaid ?: "")
        ))
    }
    
    /**
     * 获取AAID
     */
    private fun handleGetAaid(result: MethodChannel.Result) {
        if (!sdkInitialized) {
            result.success(mapOf(
                "success" to false,
                "message" to "SDK未初始化，请先调用init方法"
            ))
            return
        }
        
        result.success(mapOf(
            "success" to true,
            "aaid" to (aaid ?: "")
        ))
    }
    
    /**
     * 获取所有标识
     */
    private fun handleGetAllIds(result: MethodChannel.Result) {
        if (!sdkInitialized) {
            result.success(mapOf(
                "success" to false,
                "message" to "SDK未初始化，请先调用init方法"
            ))
            return
        }
        
        // Returns the three cached ids together, each falling back to "" like the single getters.
        result.success(mapOf(
            "success" to true,
            "oaid" to (oaid ?: ""),
            "vaid" to (vaid ?: ""),
            "aaid" to (aaid ?: "")
        ))
    }
    
    /**
     * 检查SDK是否支持
     */
    private fun handleIsSupported(result: MethodChannel.Result) {
        // Needs no prior init: isSupported reports whether an init has succeeded, not the
        // supplier's own isSupported value, and hasOaid is false both before init and when the
        // cached OAID is empty.
        result.success(mapOf(
            "success" to true,
            "isSupported" to sdkInitialized,
            "hasOaid" to !oaid.isNullOrEmpty()
        ))
    }
}
