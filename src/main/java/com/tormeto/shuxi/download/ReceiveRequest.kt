/*
 * Suspends until the next save request arrives on the shared channel.
 */
package com.tormeto.shuxi.download

internal suspend fun receiveRequest(): SaveRequest = DownloadQueue.incoming.receive()
