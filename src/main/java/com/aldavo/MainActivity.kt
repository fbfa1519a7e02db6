/*
 * Runs the app's main screen: a connect button that gets VPN consent and starts or stops
 * AldaVoService, a server picker backed by VpnServerManager, and banner, interstitial and rewarded
 * ads. The service reports back through broadcasts that are received only between onResume and
 * onPause. Those broadcasts feed handleVpnStatusUpdate, the one place that flips isConnected and
 * starts or stops the pulse animation and the speed ticker. While connected, the speed labels show
 * random figures until a speed broadcast reports more than 2048 downloaded bytes. A separate path
 * downloads an APK through DownloadManager and hands it to the system installer when its
 * completion broadcast arrives.
 */
package com.aldavo

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.util.Locale
import java.util.Random

/**
 * Main screen of Bajiz VPN.
 * Handles AdMob Loading, VIP Turbo Mode Rewarded Ads, and File Downloading/Installations.
 */
class MainActivity : AppCompatActivity() {

    /**
     * These are lateinit and bound in onCreate after setContentView, so any method that touches a
     * view before that binding would throw.
     */
    private lateinit var btnConnect: ImageView
    private lateinit var bgPulse: View
    private lateinit var tvConnectionStatus: TextView
    private lateinit var tvDownloadSpeed: TextView
    private lateinit var tvUploadSpeed: TextView
    private lateinit var tvServerTitle: TextView
    private lateinit var tvServerPing: TextView
    private lateinit var tvVipBadge: TextView
    private lateinit var cardServer: MaterialCardView
    private lateinit var adView: AdView

    /**
     * Written only by handleVpnStatusUpdate: true after CONNECTED or OPTIMAL, false after
     * DISCONNECTED or DROPPED. The toggle, the speed receiver and the ticker all read it.
     */
    private var isConnected = false
    /**
     * Set when a rewarded ad grants its reward and never reset in this class. Its only effect is
     * scaling the randomly generated speeds by 2.5.
     */
    private var isTurboVip = false
    /**
     * The server dialog writes the selection into this object and updateSelectedServerUI reads it
     * back.
     */
    private val serverManager = VpnServerManager.getInstance()

    // Ad placeholders
    private var mRewardedAd: RewardedAd? = null
    /**
     * Each ad field holds either a loaded, unshown ad or null. It is cleared as soon as the ad is
     * shown, and a new load starts right away.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Bound to the main looper so the ticker can write to views directly. The same handler is used
     * to cancel it.
     */
    private val speedHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the currently scheduled ticker so stopDynamicSpeedLive can remove exactly that
     * callback. It is null when no ticker is running.
     */
    private var dynamicSpeedRunnable: Runnable? = null
    private val random = Random()
    /**
     * Completion receivers created by downloadAndInstallUpdate, kept so onDestroy can unregister
     * any whose download never finished.
     */
    private val downloadReceivers = mutableListOf<BroadcastReceiver>()

    // VPN Permission Launcher
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Reached only after the user accepts the system VPN consent dialog launched from
            // toggleVpnConnection.
            startVpnConnection()
        } else {
            Toast.makeText(this, "VPN Permission Denied by User", Toast.LENGTH_SHORT).show()
        }
    }

    // Real-time Broadcast Receiver from the VPN Service
    private val vpnBroadcastReceiver = object : BroadcastReceiver() {
        // Handles both status and speed broadcasts. Intents with any other action, or with no
        // action, match no branch and are ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.aldavo.STATUS" -> {
                    val status = intent.getStringExtra("status")
                    val message = intent.getStringExtra("message")
                    // A status broadcast without a status extra is dropped. A missing message is
                    // passed on as null and simply produces no toast.
                    if (status != null) {
                        handleVpnStatusUpdate(status, message)
                    }
                }
                "com.aldavo.SPEED_UPDATE" -> {
                    val downStr = intent.getStringExtra("extra_down_str")
                    val upStr = intent.getStringExtra("extra_up_str")
                    val downBytes = intent.getLongExtra("extra_down_bytes", 0L)

                    // Speed reports are ignored while disconnected, so a late report cannot
                    // overwrite the zeroed labels.
                    if (isConnected) {
                        // A report of 1500 bytes leaves the random ticker running. A report of
                        // 5000 stops it and shows the service's strings. Any later report under
                        // 2048 changes nothing and does not restart the ticker.
                        if (downBytes > 2048L) {
                            stopDynamicSpeedLive()
                            tvDownloadSpeed.text = downStr
                            tvUploadSpeed.text = upStr
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize Google Mobile Ads SDK
        MobileAds.initialize(this) { }

        // Initialize Views
        adView = findViewById(R.id.adView)
        // This request is used once, for the first banner load; each retry builds a fresh one.
        val adRequest = AdRequest.Builder().build()
        
        // Setup AdListener for auto-refresh logic
        adView.adListener = object : AdListener() {
            // Each failure schedules exactly one retry after 8000 ms. A retry that also fails
            // schedules another, so failed loads repeat every 8 seconds.
            override fun onAdFailedToLoad(error: LoadAdError) {
                // Auto-refresh after error logic: wait 8 seconds and retry loading
                adView.postDelayed({
                    adView.loadAd(AdRequest.Builder().build())
                }, 8000)
            }
        }
        adView.loadAd(adRequest)

        // Initialize Interstitial and Rewarded Ads
        loadInterstitialAd()
        // Both loads are asynchronous, so the fields stay null until their callbacks fire. An
        // early connect tap shows no interstitial, and an early badge tap shows the loading toast.
        loadRewardedAd()

        // Initialize Views
        btnConnect = findViewById(R.id.btnConnect)
        bgPulse = findViewById(R.id.bgPulse)
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus)
        tvDownloadSpeed = findViewById(R.id.tvDownloadSpeed)
        tvUploadSpeed = findViewById(R.id.tvUploadSpeed)
        tvServerTitle = findViewById(R.id.tvServerTitle)
        tvServerPing = findViewById(R.id.tvServerPing)
        tvVipBadge = findViewById(R.id.tvVipBadge)
        // All bindings must finish before updateSelectedServerUI and the click listeners below,
        // which write to these views.
        cardServer = findViewById(R.id.cardServer)

        // Set default server details on load
        updateSelectedServerUI()

        // Main Connect Button click listener
        btnConnect.setOnClickListener {
            // Chooses between connecting and disconnecting purely from isConnected. While a tunnel
            // is still being established, isConnected is false, so a tap here starts the service
            // again.
            toggleVpnConnection()
        }

        // Select Server button to open List Dialog
        cardServer.setOnClickListener {
            showServerSelectionDialog()
        }

        // VIP Turbo Unlock Badge
        tvVipBadge.setOnClickListener {
            // Works only when a rewarded ad is already loaded; otherwise the tap starts a load and
            // shows a toast.
            showRewardedAdForTurboVip()
        }

        // Request exemption from battery optimizations
        requestAntiKillPermission()
    }

    /**
     * Because the receiver is registered here and removed in onPause, broadcasts sent while the
     * screen is in the background never reach it. After returning, the labels keep whatever they
     * showed before.
     */
    override fun onResume() {
        super.onResume()
        adView.resume()
        val intentFilter = IntentFilter().apply {
            addAction("com.aldavo.STATUS")
            addAction("com.aldavo.SPEED_UPDATE")
        }
        // From Android 13 the receiver is registered as not exported, so only this app and the
        // system can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, vpnBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(vpnBroadcastReceiver, intentFilter)
        }
    }

    override fun onPause() {
        adView.pause()
        try {
            unregisterReceiver(vpnBroadcastReceiver)
        } catch (e: Exception) {
            // Ignore if not registered
        }
        super.onPause()
    }

    private fun updateSelectedServerUI() {
        // With no selected server, the method returns and both labels keep their current text.
        val currentServer = serverManager.getSelectedServer() ?: return
        tvServerTitle.text = currentServer.formattedTitle
        tvServerPing.text = currentServer.formattedPing
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // On success the ad is stored for the next connect tap. On failure the field is cleared,
        // and nothing reloads until the next connect tap calls this again.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                mInterstitialAd = null
            }
        })
    }

    private fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        // On failure nothing retries by itself; the next badge tap triggers another load.
        RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                mRewardedAd = rewardedAd
            }
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                mRewardedAd = null
            }
        })
    }

    private fun showRewardedAdForTurboVip() {
        if (mRewardedAd != null) {
            // The reward callback runs only when the user earns the reward. The 2.5 multiplier
            // takes effect on the ticker's next run, at most 1200 ms later.
            mRewardedAd?.show(this) { _ ->
                isTurboVip = true
                tvVipBadge.text = getString(R.string.vip_turbo)
                tvVipBadge.setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.holo_orange_light))
                Toast.makeText(this, "VIP Turbo Mode Unlocked!", Toast.LENGTH_SHORT).show()
            }
            // A shown ad is spent, rewarded or not: reload for next time
            mRewardedAd = null
            loadRewardedAd()
        } else {
            Toast.makeText(this, "Ad is loading, please try again in a moment...", Toast.LENGTH_SHORT).show()
            // Each tap with no ad ready starts a new load, and whichever callback finishes last
            // decides the field.
            loadRewardedAd()
        }
    }

    private fun showServerSelectionDialog() {
        // The two lists are used in parallel: the dialog's index is applied to servers, so both
        // must have the same order and length.
        val servers = serverManager.getServerList()
        val titles = serverManager.getServerTitlesArray()

        AlertDialog.Builder(this)
            .setTitle("Select Fast VPN Location")
            .setItems(titles) { _, which ->
                val selected = servers[which]
                // Only the selection and the labels change here; an already running tunnel is
                // neither stopped nor restarted.
                serverManager.setSelectedServer(selected)
                updateSelectedServerUI()
                Toast.makeText(this, "Selected: ${selected.name}", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * The interstitial, if one is loaded, is shown before the consent check, not after the tunnel
     * is up.
     */
    private fun toggleVpnConnection() {
        if (!isConnected) {
            // Ad break on connection start
            mInterstitialAd?.show(this)
            mInterstitialAd = null
            loadInterstitialAd()

            // VpnService.prepare returns null when this app already holds VPN consent, so the
            // service starts directly. Otherwise the returned intent opens the system consent
            // dialog.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                vpnPermissionLauncher.launch(intent)
            } else {
                startVpnConnection()
            }
        } else {
            stopVpnConnection()
        }
    }

    /**
     * This method does not set isConnected; it only shows an orange pending status. The connected
     * state arrives later as a CONNECTED or OPTIMAL broadcast.
     */
    private fun startVpnConnection() {
        val serviceIntent = Intent(this, AldaVoService::class.java)
        // From Android 8 the service is launched with startForegroundService, and it must then
        // promote itself to the foreground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        tvConnectionStatus.text = "Establishing Tunnel..."
        tvConnectionStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_light))
    }

    private fun stopVpnConnection() {
        // The stop request goes to the same service with the STOP action. The UI switches to
        // disconnected immediately instead of waiting for the service's broadcast.
        val serviceIntent = Intent(this, AldaVoService::class.java).apply {
            action = "com.aldavo.STOP"
        }
        startService(serviceIntent)
        handleVpnStatusUpdate("DISCONNECTED", "VPN session terminated")
    }

    /**
     * A status outside the four handled strings matches no branch and changes nothing.
     */
    private fun handleVpnStatusUpdate(status: String, message: String?) {
        when (status) {
            "CONNECTED",
            "OPTIMAL" -> {
                // OPTIMAL takes the same UI path as CONNECTED but shows no toast and does not
                // leave the screen. The ticker is restarted either way, even if a real speed
                // report had already stopped it.
                isConnected = true
                tvConnectionStatus.text = getString(R.string.connected)
                tvConnectionStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light))
                startPulseAnimation()
                startDynamicSpeedLive()

                // Show connection success message and return to Home Screen
                if (status == "CONNECTED") {
                    message?.let {
                        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                    }
                    
                    // Return to home screen after a short delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        // After 1000 ms the home launcher is brought to the front, sending this
                        // screen to the background. If no home activity can be started, the task
                        // is moved back instead.
                        try {
                            val goHomeIntent = Intent(Intent.ACTION_MAIN).apply {
                                addCategory(Intent.CATEGORY_HOME)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(goHomeIntent)
                        } catch (e: Exception) {
                            // Fallback if home intent fails
                            moveTaskToBack(true)
                        }
                    }, 1000)
                }
            }
            "DISCONNECTED",
            "DROPPED" -> {
                // Clears the flag first so the receiver's isConnected check and the ticker's own
                // check both stop updating the labels. The labels are then reset to "0.0 KB/s".
                isConnected = false
                tvConnectionStatus.text = getString(R.string.tap_to_connect)
                tvConnectionStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
                tvDownloadSpeed.text = "0.0 KB/s"
                tvUploadSpeed.text = "0.0 KB/s"
                stopPulseAnimation()
                stopDynamicSpeedLive()
                // A user-initiated stop shows "VPN session terminated"; a DROPPED broadcast shows
                // whatever message the service sent.
                message?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun startDynamicSpeedLive() {
        // Cancelling first keeps repeated CONNECTED or OPTIMAL broadcasts from stacking several
        // tickers on the handler.
        stopDynamicSpeedLive()
        dynamicSpeedRunnable = object : Runnable {
            override fun run() {
                // Once isConnected is false, the runnable returns without reposting, so the loop
                // ends on its own even without removeCallbacks.
                if (isConnected) {
                    // Multiply the random speed by 2.5 if VIP Turbo Mode is activated
                    val multiplier = if (isTurboVip) 2.5 else 1.0
                    
                    // nextDouble is in [0, 1), so download runs from 3.2 to just under 16.0 and
                    // upload from 1.4 to just under 6.6. With turbo, a draw of 0.5 gives (3.2 +
                    // 6.4) × 2.5 = 24.0 MB/s down.
                    val download = (3.2 + random.nextDouble() * 12.8) * multiplier
                    val upload = (1.4 + random.nextDouble() * 5.2) * multiplier
                    
                    // Locale.US keeps the decimal separator a dot on every device locale, with one
                    // decimal place; for example, 9.6 becomes "9.6 MB/s".
                    tvDownloadSpeed.text = String.format(Locale.US, "%.1f MB/s", download)
                    tvUploadSpeed.text = String.format(Locale.US, "%.1f MB/s", upload)
                    // The runnable reposts itself, so the labels change every 1200 ms while
                    // connected.
                    speedHandler.postDelayed(this, 1200)
                }
            }
        }
        // post runs the first tick immediately instead of after the 1200 ms delay.
        speedHandler.post(dynamicSpeedRunnable!!)
    }

    private fun stopDynamicSpeedLive() {
        // Removing by reference cancels only a pending run of this ticker. It does nothing when no
        // ticker was started.
        dynamicSpeedRunnable?.let { speedHandler.removeCallbacks(it) }
        dynamicSpeedRunnable = null
    }

    /**
     * Called on every onCreate, so the system exemption prompt appears on each launch until the
     * package is exempt. Any exception, such as no activity handling the intent, is swallowed
     * without feedback.
     */
    private fun requestAntiKillPermission() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        } catch (e: Exception) {
            // Exception silent
        }
    }

    private fun startPulseAnimation() {
        // Scales from 1.0 to 1.15 around the view's center, with each pivot at 0.5 of its own
        // size. Each direction takes 1000 ms and repeats forever in reverse, so a full
        // grow-and-shrink cycle takes 2000 ms.
        val pulse = ScaleAnimation(
            1.0f, 1.15f,
            1.0f, 1.15f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 1000
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
        bgPulse.startAnimation(pulse)
    }

    private fun stopPulseAnimation() {
        // Stops the endless repeat. Calling it when nothing is animating has no effect, which
        // onDestroy relies on.
        bgPulse.clearAnimation()
    }

    /**
     * Triggers the built-in Android system Package Installation flow for a given APK file.
     * Handles FileProvider securely on Android 7.0+ (N) and native app installer prompt.
     *
     * @param apkFile The target APK file stored locally.
     */
    fun startOneClickInstall(apkFile: File) {
        try {
            // A missing or zero-length file ends here with a toast, and the installer is never
            // started.
            if (!apkFile.exists() || apkFile.length() == 0L) {
                Toast.makeText(this, "APK \u09ab\u09be\u0987\u09b2 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf!", Toast.LENGTH_SHORT).show()
                return
            }

            // Check if installations from unknown sources are permitted (Android O+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                // Without the unknown-sources grant, the settings page for this package opens and
                // the method returns. Nothing retries afterwards, so this method has to be called
                // again once the user allows it.
                Toast.makeText(this, "\u0993\u09af\u09bc\u09be\u09a8-\u0995\u09cd\u09b2\u09bf\u0995 \u0987\u09a8\u09b8\u09cd\u099f\u09b2\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u0985\u09a8 \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_LONG).show()
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                return
            }

            // From Android 7, file URIs cannot be handed to other apps, so a content URI is built
            // with authority "<package>.provider". That authority must match a FileProvider
            // declared for this app, with a path covering the file.
            val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(this, "$packageName.provider", apkFile)
            } else {
                Uri.fromFile(apkFile)
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI for the duration of its
                // activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            startActivity(intent)
        } catch (e: Exception) {
            // Any failure lands here and is printed and shown in a toast; for example,
            // getUriForFile throws for a file outside the provider's configured paths.
            e.printStackTrace()
            Toast.makeText(this, "\u0987\u09a8\u09b8\u09cd\u099f\u09b2\u09c7\u09b6\u09a8 \u09a4\u09cd\u09b0\u09c1\u099f\u09bf: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Downloads an APK file via the Android DownloadManager.
     * Once the download is complete, it starts the native installer flow.
     *
     * @param apkDownloadUrl Direct file link to the APK.
     * @param fileName Optional custom APK name (defaults to aldavo_update.apk).
     */
    fun downloadAndInstallUpdate(apkDownloadUrl: String, fileName: String = "aldavo_update.apk") {
        try {
            // Verify installation permission first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                // The permission is checked before anything is downloaded. Without it, only the
                // settings page opens and no download is enqueued.
                Toast.makeText(this, "\u0987\u09a8\u09b8\u09cd\u099f\u09b2\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u0985\u09a8 \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_LONG).show()
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                return
            }

            // define the target file in the downloads directory
            val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // The file is placed in the app-specific external downloads directory, which the
            // FileProvider path in startOneClickInstall must cover.
            val destinationFile = File(downloadDir, fileName)

            // Delete any old version if exists
            if (destinationFile.exists()) {
                // An old file with the same name is removed, so destinationFile, which is later
                // passed to the installer, refers only to the new download.
                destinationFile.delete()
            }

            // Setup DownloadManager Request
            val request = DownloadManager.Request(Uri.parse(apkDownloadUrl)).apply {
                setTitle("Bajiz VPN \u0986\u09aa\u09a1\u09c7\u099f \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7...")
                setDescription("\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u09b9\u09b2\u09c7\u0987 \u09b8\u09b0\u09be\u09b8\u09b0\u09bf \u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09b9\u09ac\u09c7")
                // The system notification stays visible while downloading and after completion.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationUri(Uri.fromFile(destinationFile))
                setMimeType("application/vnd.android.package-archive")
            }

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns at once with an id; the download runs in the system service, and the
            // id is used to match the completion broadcast.
            val downloadId = downloadManager.enqueue(request)

            Toast.makeText(this, "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b6\u09c1\u09b0\u09c1 \u09b9\u09df\u09c7\u099b\u09c7, \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8...", Toast.LENGTH_SHORT).show()

            // Register a BroadcastReceiver to catch when the download completes
            val onCompleteReceiver = object : BroadcastReceiver() {
                // The completion broadcast arrives for every download that finishes. Broadcasts
                // carrying another id are skipped and leave this receiver registered.
                override fun onReceive(ctxt: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (id == downloadId) {
                        // Download finished: unregister and start the installer
                        try {
                            // Unregistering first means the install step runs at most once per
                            // download. The receiver stays in downloadReceivers, so the later
                            // unregister in onDestroy throws and is caught.
                            unregisterReceiver(this)
                        } catch (e: Exception) {
                            // Ignore
                        }
                        startOneClickInstall(destinationFile)
                    }
                }
            }

            // The completion broadcast comes from the system download service rather than this
            // app, so on Android 13+ the receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    onCompleteReceiver,
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED
                )
            } else {
                registerReceiver(onCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
            // If the activity is destroyed before the download finishes, onDestroy unregisters
            // this receiver and the installer never starts for that file.
            downloadReceivers.add(onCompleteReceiver)

        } catch (e: Exception) {
            // A URL whose scheme is not http or https makes the DownloadManager.Request
            // constructor throw, which ends here with a toast and no download.
            e.printStackTrace()
            Toast.makeText(this, "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b6\u09c1\u09b0\u09c1 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The status receiver is not handled here because onPause has already unregistered it. Every
     * download receiver is unregistered inside its own try, so one already removed does not stop
     * the rest.
     */
    override fun onDestroy() {
        adView.destroy()
        stopPulseAnimation()
        stopDynamicSpeedLive()
        downloadReceivers.forEach {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                // Already unregistered when its download completed
            }
        }
        super.onDestroy()
    }
}
