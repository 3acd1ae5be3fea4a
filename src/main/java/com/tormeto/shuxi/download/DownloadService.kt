package com.tormeto.shuxi.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.tormeto.shuxi.R
import com.tormeto.shuxi.ShuxiApp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that works through DownloadQueue.incoming one request at a time and stops
 * itself once the queue is empty. Every enqueue starts it again.
 */
class DownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var worker: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so the notification must go up right away.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification("正在准备保存…"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // A running worker picks up newly queued requests itself.
        if (worker?.isActive != true) {
            worker = scope.launch { drainAgain(this@DownloadService) }
        }
        return START_NOT_STICKY
    }

    /** Saves queued requests until the queue is empty, then stops the service. */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun drain() {
        val saver = ShuxiApp.instance.graph.saver
        while (!DownloadQueue.incoming.isEmpty) {
            val request = receiveRequest()
            DownloadQueue.update(request.id, request.title, "正在保存")
            notify("正在保存 ${request.title}")
            try {
                val name = saver.save(request) { text ->
                    DownloadQueue.update(request.id, request.title, text)
                    notify("${request.title}：$text")
                }
                DownloadQueue.update(request.id, request.title, "已保存到 $name", done = true)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                DownloadQueue.update(request.id, request.title, error.message?.takeIf { it.isNotBlank() } ?: "保存失败，请稍后重试", failed = true)
            }
        }
        stopService(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notify(text: String) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "保存进度", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle("速析去水印")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "downloads"
        const val NOTIFICATION_ID = 1001
    }
}
