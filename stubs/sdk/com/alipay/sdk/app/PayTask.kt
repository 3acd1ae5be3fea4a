// Stand-in for the Alipay Android SDK's PayTask (the SDK is not served by any registry here).
// A billing stand-in: it never pays. Every call answers an unpaid result ("4000", payment not made),
// so orders opened through the app path stay unpaid, as the billing rules here require.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("unused") private val activity: Activity) {
    /** Answers as the SDK does when the payment was not completed; no order is ever paid. */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "4000", "memo" to "支付宝不可用（替身，未支付）", "result" to "")
}
