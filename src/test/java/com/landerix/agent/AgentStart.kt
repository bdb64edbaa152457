/*
 * Holds helpers shared by the tests, plus a manual runner that drives the app under Robolectric
 * against a given server address and prints what happened. The helpers launch the activity, answer
 * the address prompt, wait for the background check and send the download-complete broadcast. The
 * runner uses them in the app's own order: launch, answer, wait, then read the queued request,
 * fetch its file itself and announce completion.
 */
package com.landerix.agent

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

internal val app get() = RuntimeEnvironment.getApplication()

/**
 * Defaults to the launcher intent, so the activity starts as it would from the home screen; setup
 * takes it through create, start and resume.
 */
internal fun launch(i: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
    Robolectric.buildActivity(MainActivity::class.java, i).setup()

internal fun web(a: MainActivity) = shadowOf(a.findViewById<WebView>(R.id.webView))

internal fun answer(text: String) {
    // Works on the most recently shown dialog, which must be the address prompt.
    val d = ShadowAlertDialog.getLatestAlertDialog()
    (shadowOf(d).view as EditText).setText(text)
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs whatever the click posted to the main thread before the caller asserts.
    ShadowLooper.idleMainLooper()
}

internal fun awaitCheck() {
    ShadowLooper.idleMainLooper()
    // Joins every thread named update-check, for at most ten seconds each, and returns at once if
    // none was started.
    Thread.getAllStackTraces().keys.filter { it.name == "update-check" }.forEach { it.join(10_000) }
}

/** What the system sends when download [id] is finished. */
internal fun complete(id: Long) {
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    ShadowLooper.idleMainLooper()
}

/**
 * The start, not a test: `mvn -B test -Dtest=AgentStart -Dagent.base=http://127.0.0.1:8000` opens the app
 * under Robolectric as the launcher does, answers the address prompt and prints what the first update check did.
 * It plays the system DownloadManager's part: fetches a queued download and sends DOWNLOAD_COMPLETE.
 */
@RunWith(RobolectricTestRunner::class)
class AgentStart {
    @Test fun start() {
        val a = launch().get()
        answer(System.getProperty("agent.base"))
        awaitCheck()
        println("loaded: " + web(a).lastLoadedUrl)
        val id = UpdateHelper.downloadId(app)
        // A negative id means the check queued nothing.
        val req = if (id < 0) null else shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        println("queued: " + (req?.let { "${it.uri} -> ${it.destination}" } ?: "nothing"))
        println("state: " + UpdateHelper.stateJson(app))
        if (req == null) return
        // Does the system's part of the download: the fetched bytes go to the request's
        // destination before completion is announced.
        URL(req.uri.toString()).openStream().use { ins -> File(req.destination.path!!).outputStream().use { ins.copyTo(it) } }
        complete(id)
        println("state: " + UpdateHelper.stateJson(app))
        // 2001 is the id under which the tests also read the update notification.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001)
        println("notification: " + n?.extras?.let { "${it.getString(Notification.EXTRA_TITLE)} | ${it.getString(Notification.EXTRA_TEXT)}" })
    }
}
