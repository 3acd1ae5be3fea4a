package com.tormeto.shuxi.download

/**
 * Suspends until the service's drain call returns.
 */
private suspend fun drainAgain(service: DownloadService) = service.drain()
