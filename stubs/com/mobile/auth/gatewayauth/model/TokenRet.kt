// Stand-in for Aliyun's one-click login result (a sign-in service, not served): the fields that the SDK's
// JSON carries, null where absent. Bad JSON throws.
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(val code: String?, val msg: String?, val token: String?, val vendorName: String?) {
    companion object {
        fun fromJson(json: String): TokenRet {
            val o = JSONObject(json)
            fun field(name: String) = if (o.isNull(name)) null else o.getString(name)
            return TokenRet(field("code"), field("msg"), field("token"), field("vendorName"))
        }
    }
}
