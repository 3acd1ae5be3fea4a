package com.tormeto.shuxi.ui

import com.tormeto.shuxi.model.PayCatalog
import com.tormeto.shuxi.model.PayOrder

/** 充值页状态。 */
data class PayUi(
    val loading: Boolean = true,
    val catalog: PayCatalog? = null,
    val hint: String = "",
    val error: String = "",
    val info: String = "",
    val paying: String = "",
    val parserProductId: String = "",
    val usageProductId: String = "",
    val aiProductId: String = "",
    val parserChannelId: String = "",
    val aiChannelId: String = "",
    val order: PayOrder? = null,
    val remain: String = "",
    val openFailed: Boolean = false,
    val payNote: String = "")
