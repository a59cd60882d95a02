// Stand-in for the MSA OAID SDK (a device service, not served). The app's MSA certificate is a licence
// with an expiry, and this stand-in cannot verify its issuer, so InitCert refuses every certificate;
// InitSdk answers as a device without a maker's OAID service.
package com.bun.miitmdid.core

import android.content.Context
import com.bun.miitmdid.interfaces.IIdentifierListener

object MdidSdkHelper {
    /** InitSdk's code for a device that does not support OAID. */
    const val DEVICE_NOT_SUPPORTED = 1008612

    fun InitCert(context: Context, cert: String): Boolean = false

    /**
     * The timeout is ignored here, while the MSA SDK uses it to bound the wait for identifiers.
     */
    fun setGlobalTimeout(timeoutMs: Long) {}

    fun InitSdk(
        context: Context,
        isLogOn: Boolean,
        isGetOaid: Boolean,
        isGetVaid: Boolean,
        isGetAaid: Boolean,
        listener: IIdentifierListener
    ): Int = DEVICE_NOT_SUPPORTED
}
