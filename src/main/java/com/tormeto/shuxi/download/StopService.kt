/*
 * Drops the foreground notification, then asks the service to stop itself.
 */
package com.tormeto.shuxi.download

import android.app.Service.STOP_FOREGROUND_REMOVE

internal fun stopService(service: DownloadService) {
    service.stopForeground(STOP_FOREGROUND_REMOVE)
    service.stopSelf()
}
