/*
 * Robolectric tests for the address prompt, the page bridge, version checks, download verification
 * and installation. A test that needs a server starts a local one that answers only the
 * download-url endpoint on a free port and saves its address as the base. The After method stops
 * that server. Files are never fetched over the network here: download writes the file itself and
 * sends the completion broadcast.
 */
package com.landerix.agent

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val dm get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Holds 150 000 bytes counting 0 to 255 over and over, long enough to pass the length check
     * that a 99 999-byte copy fails.
     */
    private val apk = ByteArray(150_000) { it.toByte() }
    private var server: HttpServer? = null

    @After fun stop() { server?.stop(0) }

    /** The server's download-url on 127.0.0.1, a free port; returns the base. */
    private fun serve(version: String, url: String = "/files/agent.apk"): String {
        // A test may call serve several times; the old server is stopped first so only the latest
        // version answers.
        server?.stop(0)
        // Port 0 lets the system choose a free port, read back below from address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/agent/download-url") { ex ->
                val b = """{"android":{"version":"$version","url":"$url"}}""".toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}".also { UpdateHelper.saveBase(app, it) }
    }

    /** Queues 2.0.0 as backgroundCheck does, writes the file as DownloadManager would, sends DOWNLOAD_COMPLETE. */
    private fun download(bytes: ByteArray, sha: ByteArray = bytes, id: Long? = null): File {
        // Hashing sha instead of bytes lets a test supply a file whose content does not match the
        // announced hash.
        val hex = MessageDigest.getInstance("SHA-256").digest(sha).joinToString("") { "%02x".format(it) }
        UpdateHelper.enqueueDownload(app, "http://127.0.0.1/files/agent.apk", "2.0.0", hex)
        // downloadId is the id just queued, so its request's destination is where the app will
        // look for the file.
        val f = File(shadowOf(dm.getRequest(UpdateHelper.downloadId(app))).destination.path!!)
        f.writeBytes(bytes)
        // Passing another id sends a completion that is not for the queued download.
        complete(id ?: UpdateHelper.downloadId(app))
        return f
    }

    @Test fun startAsksForAddressAgainWhenEmptyThenLoadsTheSavedOne() {
        // Clearing the prefs removes the base that serve just saved, so the launch must prompt.
        val base = serve("1.0.0").also { UpdateHelper.prefs(app).edit().clear().commit() }
        val first = launch().get()
        // A blank answer trims to empty: nothing is saved and the prompt comes back.
        answer(" ")
        assertNull(UpdateHelper.base(app))
        // The trailing slash is dropped before the base is saved and loaded.
        answer("$base/")
        assertEquals(base, UpdateHelper.base(app))
        assertEquals(base, web(first).lastLoadedUrl)
        ShadowAlertDialog.reset()
        // Resetting the dialog record first makes the null check show that a launch with a saved
        // base asks for nothing.
        assertEquals(base, web(launch().get()).lastLoadedUrl)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun pageBridgeAnswersStateAndOpensSettings() {
        serve("1.0.0")
        val bridge = web(launch().get()).getJavascriptInterface("LandeRixAgent") as MainActivity.Bridge
        // Before any check, nothing is ready and the version is empty.
        assertEquals("""{"ready":false,"version":""}""", bridge.stateJson())
        val usage = { mode: Int -> shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode); bridge.hasUsageAccess() }
        // Usage access counts only when the app-op mode is allowed, not while it is at its
        // default.
        assertFalse(usage(AppOpsManager.MODE_DEFAULT))
        assertTrue(usage(AppOpsManager.MODE_ALLOWED))
        bridge.openUsageAccess()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        bridge.openStartupSettings()
        // Startup settings open a component in another package, checked by that package name.
        assertEquals("com.hihonor.systemmanager", shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test fun checksAtStartAndOnTheAlarmAndQueuesANewerVersion() {
        val base = serve("1.0.1")
        // serve saved the base, so the launch loads the page and starts the first check through
        // open.
        launch(); awaitCheck()
        val req = shadowOf(dm.getRequest(UpdateHelper.downloadId(app)))
        assertEquals("$base/files/agent.apk", req.uri.toString())
        assertEquals("""{"ready":false,"version":"1.0.1"}""", UpdateHelper.stateJson(app))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = am.scheduledAlarms.single()
        // The alarm repeats every six hours; firing it by hand runs a second check, which queues a
        // second request.
        assertEquals(AlarmManager.INTERVAL_HOUR * 6, alarm.intervalMs)
        am.fireAlarm(alarm); awaitCheck()
        assertEquals(2, dm.requestCount)
    }

    @Test fun checkQueuesNothingForSameOrOlderVersionNoUrlOrWhenOneIsReady() {
        // Versions 1.0 and 0.9.9 are expected to queue nothing, being no newer than the installed
        // one.
        for (v in listOf("1.0", "0.9.9")) { serve(v); UpdateHelper.backgroundCheck(app); awaitCheck() }
        // A newer version with an empty url is skipped as well.
        serve("3.0", ""); UpdateHelper.backgroundCheck(app); awaitCheck()
        assertEquals(0, dm.requestCount)
        download(apk)
        // With 2.0.0 already ready, a newer 3.0 still queues nothing; the one request counted is
        // the one download made.
        serve("3.0"); UpdateHelper.backgroundCheck(app); awaitCheck()
        assertEquals(1, dm.requestCount)
    }

    @Test fun verCmpComparesNumericParts() {
        // Parts compare as numbers, so 10 beats 9, and missing parts count as zero, so 2.0 equals
        // 2.0.0.
        assertEquals(1, UpdateHelper.verCmp("1.10", "1.9"))
        assertEquals(-1, UpdateHelper.verCmp("1.0", "1.0.1"))
        assertEquals(0, UpdateHelper.verCmp("2.0", "2.0.0"))
    }

    @Test fun downloadCompleteVerifiesMarksReadyAndNotifies() {
        val f = download(apk)
        assertEquals("""{"ready":true,"version":"2.0.0"}""", UpdateHelper.stateJson(app))
        assertEquals(f.path, UpdateHelper.readyApkPath(app))
        // Tapping the notification opens MainActivity with install_update set, which handle turns
        // into an install.
        val open = shadowOf(nm.getNotification(2001).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("install_update", false))
    }

    @Test fun downloadCompleteIgnoresOtherIdsShortFilesAndWrongHashes() {
        // A completion for another id is ignored and the file is left alone.
        assertTrue(download(apk, id = 12345L).exists())
        // A file of 99 999 bytes is kept but not marked ready.
        assertTrue(download(apk.copyOf(99_999)).exists())
        // A file whose hash does not match is deleted.
        assertFalse(download(apk, sha = apk.copyOf(149_999)).exists())
        assertNull(UpdateHelper.readyApkPath(app))
        // None of the three posts a notification.
        assertEquals(0, nm.size())
    }

    @Test fun notificationInstallsTheReadyUpdateThroughPackageInstaller() {
        download(apk)
        // The notification intent starts an install, which opens one session and commits it; the
        // commit's status intent shows up as the next started activity.
        val controller = launch(shadowOf(nm.getNotification(2001).contentIntent).savedIntent)
        val installer = app.packageManager.packageInstaller
        assertEquals(1, installer.allSessions.size)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status arriving through onNewIntent makes the activity start the
        // confirmation intent it carries.
        controller.newIntent(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm, shadowOf(app).nextStartedActivity)
        (web(controller.get()).getJavascriptInterface("LandeRixAgent") as MainActivity.Bridge).installUpdate()
        // installUpdate posts the install to the UI thread, so idling the looper runs it and opens
        // a second session.
        ShadowLooper.idleMainLooper()
        assertEquals(2, installer.allSessions.size)
    }
}
