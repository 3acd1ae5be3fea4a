/*
 * Declares five tab values; declaration order fixes each ordinal.
 */
package com.tormeto.shuxi.ui

enum class Tab { Parse, Tools, History, Platforms, Account }
