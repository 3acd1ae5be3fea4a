package com.tormeto.shuxi.ui

/**
 * Private top-level, so only code inside this file can name these routes.
 */
private enum class PreviewRoute { Direct, Given, Proxy }
