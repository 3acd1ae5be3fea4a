/*
 * Suspending wrapper that lets package code call the service's drain.
 */
package com.tormeto.shuxi.download

internal suspend fun drainAgain(service: DownloadService) = service.drain()
