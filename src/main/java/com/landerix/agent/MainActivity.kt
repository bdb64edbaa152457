/*
 * Hosts the server's web page in a WebView and gives the page a JavaScript bridge to read update
 * state, check and open permission settings, and start an install. The first launch asks for the
 * server base address and saves it; later launches load the saved one, and every page load also
 * starts a background update check. Every intent that reaches the activity goes through handle.
 * That intent either installs a ready package from the update notification, or starts the
 * confirmation screen the installer returns.
 */
package com.landerix.agent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import java.io.File

/** WebView 壳：打开服务器的 Agent 页面，页面通过 JS 接口查询更新状态、权限并触发安装 */
class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.webView)!!
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        // The page's script and the tests find the bridge under this name.
        web.addJavascriptInterface(Bridge(), "LandeRixAgent")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            // Asked only on Android 13 and later, where posting notifications needs a runtime
            // grant; startup goes on without waiting for the answer.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        UpdateHelper.schedulePeriodicCheck(this)
        val base = UpdateHelper.base(this)
        if (base == null) askBase() else open(base)
        // Runs on every creation, so an intent that cold-starts the activity is acted on too, even
        // while the address prompt is still showing.
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** 首次启动询问服务器地址，空则再问 */
    private fun askBase() {
        val input = EditText(this)
        AlertDialog.Builder(this).setTitle("服务器地址").setView(input).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val base = input.text.toString().trim().trimEnd('/')
                if (base.isEmpty()) askBase() else { UpdateHelper.saveBase(this, base); open(base) }
            }.show()
    }

    private fun open(base: String) {
        web.loadUrl(base)
        UpdateHelper.backgroundCheck(applicationContext)
    }

    /** 通知点进来则安装；安装需用户确认时，系统把确认页交回这里 */
    private fun handle(i: Intent) {
        if (i.getBooleanExtra("install_update", false)) install()
        if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION)
            // The installer's status intent carries the system confirmation screen in
            // EXTRA_INTENT; other statuses, and the default 0 when the extra is absent, are
            // ignored.
            @Suppress("DEPRECATION") startActivity(i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
    }

    /** 用系统 PackageInstaller 安装已就绪的升级包 */
    private fun install() {
        // Nothing happens when no package is ready.
        val path = UpdateHelper.readyApkPath(this) ?: return
        try {
            val pi = packageManager.packageInstaller
            val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            pi.openSession(id).use { s ->
                File(path).inputStream().use { ins -> s.openWrite("update.apk", 0, -1).use { out -> ins.copyTo(out); s.fsync(out) } }
                val status = PendingIntent.getActivity(this, 1003, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                s.commit(status.intentSender)
            }
        } catch (e: Exception) {}
    }

    /** 服务器页面调用的 JS 接口 */
    inner class Bridge {
        @JavascriptInterface fun stateJson(): String = UpdateHelper.stateJson(this@MainActivity)
        @JavascriptInterface fun hasUsageAccess(): Boolean = UpdateHelper.hasUsageAccess(this@MainActivity)
        @JavascriptInterface fun openUsageAccess() = UpdateHelper.openUsageAccess(this@MainActivity)
        @JavascriptInterface fun openStartupSettings() = UpdateHelper.openStartupSettings(this@MainActivity)
        /**
         * Bridge methods are called off the main thread, so the install is posted to the UI
         * thread.
         */
        @JavascriptInterface fun installUpdate() = runOnUiThread { install() }
    }
}
