package com.tormeto.shuxi.ui

/**
 * Internal, so PlayerDialog.kt can name these routes.
 */
internal enum class PreviewRoute { Direct, Given, Proxy }
