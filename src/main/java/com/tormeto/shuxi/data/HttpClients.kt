/*
 * Builds two OkHttp clients: an API client with a three-minute call limit, and a media client with
 * a fifteen-minute limit whose interceptor fills User-Agent and Referer from the target URL.
 */
package com.tormeto.shuxi.data

import com.tormeto.shuxi.logic.mediaHeaders

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

// JSON 请求体的统一 Content-Type。
val jsonMedia = "application/json; charset=utf-8".toMediaType()

// API 客户端。
fun apiClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

// 媒体客户端：按目标 URL 补上所需请求头（请求已带的不覆盖）。
fun mediaClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.MINUTES)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .addInterceptor { chain ->
            val request = chain.request()
            // Values come from each request's full URL, so different targets can get different
            // headers.
            val headers = mediaHeaders(request.url.toString())
            val builder = request.newBuilder()
            // A header the caller already set wins, and a null looked-up value adds nothing.
            headers.userAgent?.let { if (request.header("User-Agent") == null) builder.header("User-Agent", it) }
            headers.referer?.let { if (request.header("Referer") == null) builder.header("Referer", it) }
            chain.proceed(builder.build())
        }
        .build()
