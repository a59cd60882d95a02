// Stand-in for the ByteDance attribution SDK's configuration (an ad service, not served).
package com.bytedance.ads.convert.config

class BDConvertConfig
