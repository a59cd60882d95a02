// Stand-in for the ByteDance attribution SDK (an ad service, not served): it reports nothing and only
// keeps what init was given.
package com.bytedance.ads.convert

import android.app.Application
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
    var application: Application? = null
    var config: BDConvertConfig? = null

    fun init(application: Application, config: BDConvertConfig) {
        this.application = application
        this.config = config
    }
}
