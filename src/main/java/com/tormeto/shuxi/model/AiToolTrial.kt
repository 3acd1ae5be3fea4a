/*
 * Holds a tool's trial quota; only toolCode is required, while the name, limit and remaining count
 * default to empty or zero.
 */
package com.tormeto.shuxi.model

data class AiToolTrial(
    val toolCode: String,
    val toolName: String = "",
    val trialLimit: Int = 0,
    val trialRemaining: Int = 0,
)
