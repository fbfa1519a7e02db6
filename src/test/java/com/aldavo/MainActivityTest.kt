/*
 * Checks MainActivity on its own under Robolectric: the server card and picker, the ad flows, the
 * VPN permission round trip and the update download and install path. Each test selects the first
 * server, clears FileProvider's path cache and launches a fresh activity, taking its first started
 * activity, the battery optimisation request. The ad classes answer each load and show a second
 * later on the main looper and log under "Ads". So idle() with its 1000 ms default is what turns a
 * requested ad into a ready one, and adLogs counts those log lines.
 */
package com.aldavo

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val manager = VpnServerManager.getInstance()
    private lateinit var activity: MainActivity
    private lateinit var batteryRequest: Intent

    @Before
    fun launch() {
        manager.setSelectedServer(manager.getServerList()[0])
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Taken here so later nextStartedActivity calls see only what each test itself triggers.
        batteryRequest = shadowOf(activity).nextStartedActivity
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Counts exact message matches among the lines logged so far in this test.
     */
    private fun adLogs(message: String) = ShadowLog.getLogsForTag("Ads").count { it.msg == message }

    private fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun mainScreenOpensWithAutoServerAndAds() {
        // Lets the banner, interstitial and rewarded loads made at launch answer.
        idle()
        assertTrue(activity.findViewById<View>(R.id.cardServer) is MaterialCardView)
        assertEquals("⚡ Auto (Fastest Server)", text(R.id.tvServerTitle))
        assertEquals("12 ms", text(R.id.tvServerPing))
        // Each ad kind is loaded exactly once at launch.
        assertEquals(listOf(1, 1, 1), listOf("banner loads", "interstitial loads", "rewarded ad loads").map(::adLogs))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batteryRequest.action)
        assertEquals("package:com.aldavo", batteryRequest.dataString)
    }

    @Test
    fun pickingServerMakesItTheSelection() {
        tap(R.id.cardServer)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Select Fast VPN Location", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        val items = dialog.listView.adapter
        // The rows are the manager's titles in list order, so row 3 below is server 3 of the list.
        assertEquals(manager.getServerTitlesArray().toList(), (0 until items.count).map { items.getItem(it).toString() })

        shadowOf(dialog.listView).performItemClick(3)
        assertEquals(manager.getServerList()[3], manager.getSelectedServer())
        // The title is the flag, a space and the name; the ping is the number followed by " ms".
        assertEquals("🇺🇸 United States (New York)", text(R.id.tvServerTitle))
        assertEquals("28 ms", text(R.id.tvServerPing))
        assertEquals("Selected: United States (New York)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectShowsInterstitialAndStartsServiceOncePermitted() {
        idle()
        tap(R.id.btnConnect)
        // The interstitial shows only because idle() let its load answer first.
        assertEquals(1, adLogs("interstitial shown"))
        // Answers the VPN consent request with RESULT_OK, which is expected to start AldaVoService
        // and set the establishing status.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(AldaVoService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
        assertEquals("Establishing Tunnel...", text(R.id.tvConnectionStatus))
    }

    @Test
    fun refusedVpnPermissionStartsNoService() {
        // No idle here, so no interstitial is ready; a refused consent still has to give its toast
        // and start no service.
        tap(R.id.btnConnect)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN Permission Denied by User", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun rewardUnlocksVipTurbo() {
        idle()
        tap(R.id.tvVipBadge)
        // The reward comes a second after the show; by then a second rewarded load has been made,
        // so two loads are logged.
        idle()
        assertEquals(activity.getString(R.string.vip_turbo), text(R.id.tvVipBadge))
        assertEquals(ContextCompat.getColor(activity, android.R.color.holo_orange_light),
            activity.findViewById<TextView>(R.id.tvVipBadge).currentTextColor)
        assertEquals("VIP Turbo Mode Unlocked!", ShadowToast.getTextOfLatestToast())
        assertEquals(2, adLogs("rewarded ad loads"))
    }

    @Test
    fun shownRewardedAdIsSpentAndAnotherLoads() {
        idle()
        tap(R.id.tvVipBadge)
        tap(R.id.tvVipBadge) // before the reward comes, as when the ad is closed early
        // The second tap shows nothing, because the shown ad is spent and its replacement has not
        // answered yet.
        assertEquals(1, adLogs("rewarded ad shown"))
        // The reload made at the first show answers within this second, so the third tap shows
        // again.
        idle()
        tap(R.id.tvVipBadge)
        assertEquals(2, adLogs("rewarded ad shown"))
    }

    @Test
    fun vipBadgeBeforeRewardedAdLoadsAsksToWait() {
        // Before the first load answers, a tap only toasts and asks for one more load: two loads
        // and no show.
        tap(R.id.tvVipBadge)
        assertEquals("Ad is loading, please try again in a moment...", ShadowToast.getTextOfLatestToast())
        assertEquals(2, adLogs("rewarded ad loads"))
        assertEquals(0, adLogs("rewarded ad shown"))
    }

    @Test
    fun bannerLoadsAgainEightSecondsAfterFailing() {
        // The failure is fired by hand; the reload is expected 8000 ms later, so there is still
        // one load at 7900 ms and a second by 8100 ms.
        activity.findViewById<AdView>(R.id.adView).adListener!!.onAdFailedToLoad(LoadAdError())
        idle(7900)
        assertEquals(1, adLogs("banner loads"))
        idle(200)
        assertEquals(2, adLogs("banner loads"))
    }

    /**
     * A null content leaves no file at all; an empty string writes an empty file.
     */
    private fun apk(name: String, content: String?) = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
        .apply { content?.let(::writeText) }

    private fun assertInstallerOpened(apk: File) {
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.aldavo.provider", install.data!!.authority)
        // Reading the APK back through the content URI proves the provider serves that same file.
        assertEquals(apk.readText(), activity.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    @Test
    fun downloadIsEnqueuedAndInstalledWhenComplete() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val apk = apk("update.apk", "old")
        activity.downloadAndInstallUpdate("https://updates.example.com/update.apk", "update.apk")
        // The old file at the destination is deleted before the request is queued.
        assertFalse(apk.exists())
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The shadow's first download id is not fixed, so the request is searched for among ids 0
        // to 2.
        val id = (0L..2L).first { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        assertEquals("https://updates.example.com/update.apk", request.uri.toString())
        assertEquals(apk.path, request.destination.path)
        assertNotNull(ShadowToast.getTextOfLatestToast())

        apk.writeText("new")
        // A completion for another id comes first and must be ignored; only the queued id opens
        // the installer, and nothing is started after it.
        for (completed in listOf(id + 1, id)) {
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, completed))
            idle()
        }
        assertInstallerOpened(apk)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun installOpensPackageInstallerThroughFileProvider() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val apk = apk("app.apk", "apk")
        activity.startOneClickInstall(apk)
        assertInstallerOpened(apk)
    }

    @Test
    fun missingOrEmptyApkIsNotInstalled() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Toasts are reset for each case, so both the missing file and the empty one must each
        // produce their own toast and start no installer.
        for (apk in listOf(apk("none.apk", null), apk("empty.apk", ""))) {
            ShadowToast.reset()
            activity.startOneClickInstall(apk)
            assertNotNull(ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun withoutInstallPermissionItsSettingsScreenOpens() {
        // Without install permission, both entry points open the unknown-sources screen for this
        // package: two settings intents, the APK left in place and no download queued.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val apk = apk("app.apk", "apk")
        activity.startOneClickInstall(apk)
        activity.downloadAndInstallUpdate("https://updates.example.com/app.apk", "app.apk")
        for (i in 1..2) {
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.aldavo", settings.dataString)
        }
        assertTrue(apk.exists())
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun nullSelectionIsIgnored() {
        // The selection made in launch(), the first server, stays in place.
        manager.setSelectedServer(null)
        assertEquals(manager.getServerList()[0], manager.getSelectedServer())
    }
}
