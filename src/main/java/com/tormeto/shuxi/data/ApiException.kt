package com.tormeto.shuxi.data

/** Failure reported by an API call. */
class ApiException(message: String, val unauthorized: Boolean = false) : Exception(message)
