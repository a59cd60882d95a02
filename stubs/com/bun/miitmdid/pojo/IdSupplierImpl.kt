// Stand-in for the MSA OAID SDK's empty supplier (a device service, not served): no identifiers.
package com.bun.miitmdid.pojo

import com.bun.miitmdid.interfaces.IdSupplier

class IdSupplierImpl : IdSupplier {
    override val oaid = ""
    override val vaid = ""
    override val aaid = ""
    override val isSupported = false
    override val isLimited = false
}
