// Stand-in for the MSA OAID SDK's interfaces (a device service, not served).
package com.bun.miitmdid.interfaces

fun interface IIdentifierListener {
    fun onSupport(idSupplier: IdSupplier?)
}

interface IdSupplier {
    val oaid: String?
    val vaid: String?
    val aaid: String?
    val isSupported: Boolean
    val isLimited: Boolean
}
