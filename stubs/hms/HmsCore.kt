// Stand-in for Huawei Mobile Services' availability check and task types (see HmsLocationKit.kt).
// HMS counts as available only when the HMS Core package is installed on the device.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileServicesAvailable(context: Context): Int =
        if (runCatching { context.packageManager.getPackageInfo(HMS_CORE_PACKAGE, 0) }.isSuccess) SUCCESS else SERVICE_MISSING

    companion object {
        const val HMS_CORE_PACKAGE = "com.huawei.hwid"
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1

        @JvmStatic
        fun getInstance() = HuaweiApiAvailability()
    }
}
