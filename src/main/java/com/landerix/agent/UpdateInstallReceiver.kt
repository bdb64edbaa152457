/*
 * Handles download-complete broadcasts: ids other than the one saved by enqueueDownload are
 * ignored, and the ready notification is posted only when markReady returns a verified path.
 */
package com.landerix.agent

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 监听系统 DownloadManager 的下载完成广播：
 * - 仅处理我们自己入队的下载
 * - 校验文件（大小 + 可选 sha256）通过才置“已就绪”
 * - 弹“新版本已就绪”通知，由用户点击进入安装流程
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (id != UpdateHelper.downloadId(context)) return
            if (UpdateHelper.markReady(context) != null) {
                UpdateHelper.notifyReady(context, UpdateHelper.version(context))
            }
        } catch (e: Exception) {}
    }
}
