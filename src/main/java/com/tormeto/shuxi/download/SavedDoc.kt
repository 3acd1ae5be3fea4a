/*
 * Pairs a text label with an Android Uri, and equality and hashing use both.
 */
package com.tormeto.shuxi.download

import android.net.Uri

data class SavedDoc(val label: String, val uri: Uri)
