/*
 * Runs the app's self-update cycle and a few settings shortcuts, keeping all update state in one
 * private SharedPreferences file. backgroundCheck reads the saved base, fetches release metadata,
 * compares versions with verCmp and passes a newer release to enqueueDownload, which records id,
 * version, hash and path with the ready flag cleared. After the download completes, markReady
 * verifies the file and sets the flag that readyApkPath relies on, so saveBase must run before
 * checks and enqueueDownload before markReady.
 */
package com.landerix.agent

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateHelper {
    private const val PREFS = "landerix_agent"
    /**
     * These keys are shared by every function here; each new download overwrites id, version, hash
     * and path together and resets the ready flag to false.
     */
    private const val K_BASE = "last_base"
    private const val K_DLID = "update_dl_id"
    private const val K_VER = "update_ver"
    private const val K_PATH = "update_path"
    private const val K_SHA = "update_sha"
    private const val K_READY = "update_ready"
    const val CH_ID = "landerix_update"

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 记住当前服务器地址，供后台检查使用 */
    fun saveBase(c: Context, base: String) { prefs(c).edit().putString(K_BASE, base).apply() }
    /**
     * Null until saveBase has run, which makes backgroundCheck return without starting its thread.
     */
    fun base(c: Context): String? = prefs(c).getString(K_BASE, null)
    fun version(c: Context): String = prefs(c).getString(K_VER, "") ?: ""
    /**
     * -1 when nothing has been enqueued; the receiver compares broadcast ids against this value.
     */
    fun downloadId(c: Context): Long = prefs(c).getLong(K_DLID, -1L)

    /** 当前更新状态（JSON） */
    fun stateJson(c: Context): String {
        val p = prefs(c)
        // Reports the flag without checking that the file still exists, unlike readyApkPath.
        return JSONObject().apply {
            put("ready", p.getBoolean(K_READY, false))
            put("version", p.getString(K_VER, "") ?: "")
        }.toString()
    }

    /** 若已下载好且文件存在，返回 apk 路径，否则 null */
    fun readyApkPath(c: Context): String? {
        val p = prefs(c)
        if (!p.getBoolean(K_READY, false)) return null
        val path = p.getString(K_PATH, null) ?: return null
        // A verified file that was later removed yields null, which lets backgroundCheck enqueue
        // the download again.
        return if (File(path).exists()) path else null
    }

    /** 用系统 DownloadManager 在后台下载（不显示通知），完成后由 Receiver 校验 */
    fun enqueueDownload(c: Context, url: String, version: String, sha: String) {
        val dm = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // An empty version gives a name ending in _new.apk; an old file of that name is removed
        // first so the saved path refers to the new download.
        val fname = "LandeRixAgent_update_${version.ifEmpty { "new" }}.apk"
        val file = File(c.getExternalFilesDir(null), fname)
        if (file.exists()) file.delete()
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle("天空1号 Agent 升级包")
            .setDescription("正在后台下载更新")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setDestinationInExternalFilesDir(c, null, fname)
        // Saving ready as false alongside the new id means a previously verified package stops
        // being offered until this one passes markReady.
        val id = dm.enqueue(req)
        prefs(c).edit()
            .putLong(K_DLID, id)
            .putString(K_VER, version)
            .putString(K_SHA, sha)
            .putString(K_PATH, file.absolutePath)
            .putBoolean(K_READY, false).apply()
    }

    /** 下载完成后校验：存在 + 大小合理 + 可选 sha256（读取出错视为不匹配并删除），置 READY */
    fun markReady(c: Context): String? {
        val p = prefs(c)
        val path = p.getString(K_PATH, null) ?: return null
        val f = File(path)
        // Files under 100,000 bytes are rejected but not deleted, and the ready flag stays false.
        if (!f.exists() || f.length() < 100_000) return null
        val want = p.getString(K_SHA, "") ?: ""
        if (want.isNotEmpty()) {
            val got = try {
                val md = MessageDigest.getInstance("SHA-256")
                // Reads in 64 KiB chunks and hex-encodes each byte as two lowercase digits, giving
                // 64 characters; a read error yields an empty string, which never matches a
                // non-empty expected hash.
                f.inputStream().use { ins -> val buf = ByteArray(65536); var n: Int
                    while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n) }
                md.digest().joinToString("") { "%02x".format(it) }
            } catch (e: Exception) { "" }
            // On mismatch the file is deleted, so readyApkPath returns null until another download
            // verifies.
            if (!got.equals(want, ignoreCase = true)) { f.delete(); return null }
        }
        p.edit().putBoolean(K_READY, true).apply()
        return path
    }

    /** 下载好后弹一条通知，点它拉起安装流程 */
    fun notifyReady(c: Context, version: String) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val nch = NotificationChannel(CH_ID, "升级提醒", NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(nch)
            // Request code 1001 with FLAG_UPDATE_CURRENT means repeated notifications reuse one
            // PendingIntent carrying the install_update extra.
            val intent = Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("install_update", true)
            val pi = PendingIntent.getActivity(
                c, 1001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(c, CH_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("天空1号 Agent 新版本已就绪")
                .setContentText("点一下即可完成升级" + if (version.isEmpty()) "" else " (v$version)")
                .setContentIntent(pi).setAutoCancel(true).build()
            nm.notify(2001, n)
        } catch (e: Exception) {}
    }

    /* ================= 权限 / 白名单引导 ================= */

    /** 是否已授予“查看使用情况”(UsageStats) */
    fun hasUsageAccess(c: Context): Boolean {
        return try {
            val appOps = c.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // unsafeCheckOpNoThrow is used from Q onward and the deprecated call before it; any
            // mode other than MODE_ALLOWED, or an exception, returns false.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.packageName)
            else @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.packageName)
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) { false }
    }

    fun openUsageAccess(c: Context) {
        try {
            c.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // Falls back to the general settings screen; a second failure is ignored.
            try { c.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e2: Exception) {}
        }
    }

    /** 打开厂商“自启动/后台管理”白名单页（逐个尝试，失败落到应用详情） */
    fun openStartupSettings(c: Context) {
        val comps = listOf(
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        )
        // Tries each vendor startup-manager activity in order and returns after the first that
        // starts; a component missing on the device throws and the loop moves on.
        for ((pkg, cls) in comps) {
            try {
                val i = Intent().setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                c.startActivity(i); return
            } catch (e: Exception) {}
        }
        // Reached only when every entry failed, opening this app's details page instead.
        try {
            c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", c.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {}
    }

    /* ================= 静默后台检查 ================= */

    /** 版本号 a > b ? 1 : (a<b ? -1 : 0) */
    fun verCmp(a: String, b: String): Int {
        // Non-numeric parts count as 0 and the shorter list is padded with 0, so "1.0" equals "1"
        // and "1.10" against "1.9.3" returns 1 because 10 > 9 at the second part.
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    /**
     * 后台检查新版本：比对 latest 与当前版本，有更新且未下载则在线程里入队 DownloadManager 静默下载。
     * 任何失败都静默忽略（不打扰）。
     */
    fun backgroundCheck(c: Context) {
        val base = base(c) ?: return
        // The caller returns at once; network, HTTP and JSON errors inside the thread are all
        // dropped.
        thread(name = "update-check") {
            try {
                val client = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).build()
                val resp = client.newCall(Request.Builder().url("$base/api/agent/download-url").build()).execute()
                val body = resp.body?.string() ?: return@thread
                val meta = JSONObject(body).optJSONObject("android") ?: return@thread
                val latest = meta.optString("version", "")
                if (latest.isEmpty()) return@thread
                // 当前 versionName（来自 PackageManager）
                val current = try {
                    // An unreadable versionName becomes "", which verCmp treats as 0, so any
                    // positive latest version counts as newer.
                    c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
                } catch (e: Exception) { "" }
                if (verCmp(latest, current) <= 0) return@thread   // 已是最新
                if (readyApkPath(c) != null) return@thread        // 已下载好，等用户安装
                val rel = meta.optString("url", "")
                // A url starting with http is used as is; anything else is appended to the saved
                // base by plain concatenation.
                val full = if (rel.startsWith("http")) rel else "$base$rel"
                if (rel.isEmpty()) return@thread
                val sha = meta.optString("sha256", "")
                enqueueDownload(c, full, latest, sha)
            } catch (e: Exception) { /* 静默 */ }
        }
    }

    /** 每 6 小时检查一次 */
    fun schedulePeriodicCheck(c: Context) {
        try {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val i = Intent(c, UpdateCheckReceiver::class.java)
            // Request code 1002 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each
            // call, so rescheduling replaces the existing alarm rather than adding another.
            val pi = PendingIntent.getBroadcast(c, 1002, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val interval = 6 * 60 * 60 * 1000L
            // 开机计时触发：10 分钟后首次，之后每 6 小时（非精确、不唤醒设备）
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10 * 60 * 1000L, interval, pi)
        } catch (e: Exception) {}
    }
}
