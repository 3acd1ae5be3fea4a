/*
 * Holds quota counts, balances and trials.
 */
package com.tormeto.shuxi.model

/**
 * Only quotaLimit, remaining and expiresAt may be null; others default to zero, empty or false.
 */
data class QuotaInfo(
    val billingType: String = "",
    val quotaLimit: Int? = null,
    val usedCount: Int = 0,
    val remaining: Int? = null,
    val expiresAt: String? = null,
    val addonBalance: Int = 0,
    val status: String = "",
    val downloadEnabled: Boolean = false,
    val name: String = "",
    val aiCreditBalance: Int = 0,
    val trials: List<AiToolTrial> = emptyList()
)
