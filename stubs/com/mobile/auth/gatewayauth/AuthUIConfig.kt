// Stand-in for Aliyun's one-click login page configuration (a sign-in service, not served): each setter
// keeps its value under the setter's name less "set", e.g. "LogBtnWidth".
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable

class AuthUIConfig private constructor(val values: Map<String, Any?>) {

    /**
     * This builder only records values. In Aliyun's SDK, the built config styles the login page
     * that the helper shows.
     */
    class Builder {
        private val values = mutableMapOf<String, Any?>()
        private fun put(name: String, value: Any?) = apply { values[name] = value }

        fun setDialogWidth(width: Int) = put("DialogWidth", width)
        fun setDialogHeight(height: Int) = put("DialogHeight", height)
        fun setDialogBottom(bottom: Boolean) = put("DialogBottom", bottom)
        fun setDialogAlpha(alpha: Float) = put("DialogAlpha", alpha)
        fun setPageBackgroundDrawable(drawable: Drawable) = put("PageBackgroundDrawable", drawable)
        fun setNavHidden(hidden: Boolean) = put("NavHidden", hidden)
        fun setStatusBarColor(color: Int) = put("StatusBarColor", color)
        fun setLightColor(light: Boolean) = put("LightColor", light)
        fun setLogoHidden(hidden: Boolean) = put("LogoHidden", hidden)
        fun setSloganHidden(hidden: Boolean) = put("SloganHidden", hidden)
        fun setNumberColor(color: Int) = put("NumberColor", color)
        fun setNumberSize(size: Int) = put("NumberSize", size)
        fun setNumFieldOffsetY(offset: Int) = put("NumFieldOffsetY", offset)
        fun setLogBtnText(text: String) = put("LogBtnText", text)
        fun setLogBtnTextColor(color: Int) = put("LogBtnTextColor", color)
        fun setLogBtnTextSize(size: Int) = put("LogBtnTextSize", size)
        fun setLogBtnWidth(width: Int) = put("LogBtnWidth", width)
        fun setLogBtnHeight(height: Int) = put("LogBtnHeight", height)
        fun setLogBtnOffsetY(offset: Int) = put("LogBtnOffsetY", offset)
        fun setLogBtnBackgroundDrawable(drawable: Drawable) = put("LogBtnBackgroundDrawable", drawable)
        fun setSwitchAccHidden(hidden: Boolean) = put("SwitchAccHidden", hidden)
        fun setPrivacyState(checked: Boolean) = put("PrivacyState", checked)
        fun setCheckboxHidden(hidden: Boolean) = put("CheckboxHidden", hidden)
        fun setPrivacyTextSize(size: Int) = put("PrivacyTextSize", size)
        fun setAppPrivacyColor(baseColor: Int, color: Int) = put("AppPrivacyColor", listOf(baseColor, color))
        fun setPrivacyOffsetY(offset: Int) = put("PrivacyOffsetY", offset)
        fun setVendorPrivacyPrefix(prefix: String) = put("VendorPrivacyPrefix", prefix)
        fun setVendorPrivacySuffix(suffix: String) = put("VendorPrivacySuffix", suffix)

        fun create() = AuthUIConfig(values.toMap())
    }
}
