package com.tormeto.shuxi.data

import java.io.File

/** A binary tool result ready to land on disk. */
data class FilePayload(val file: File, val name: String)
