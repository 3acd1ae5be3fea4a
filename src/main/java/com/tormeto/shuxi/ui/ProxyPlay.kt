/*
 * Holds a URL with its bearer string as one module-internal value.
 */
package com.tormeto.shuxi.ui

internal data class ProxyPlay(val url: String, val bearer: String)
