package com.tormeto.shuxi.ui

import java.io.File

/** A locally saved file with its display name, MIME type and size. */
data class LocalDoc(val file: File, val name: String, val mime: String, val size: Long)
