/*
 * Declares four module-internal tab values: Video, Image, Audio and Text.
 */
package com.tormeto.shuxi.ui

internal enum class ResultTab { Video, Image, Audio, Text }
