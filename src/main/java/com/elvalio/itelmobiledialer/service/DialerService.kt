/*
 * Runs the dialer's long-lived background engine as a foreground service. It owns the SIP
 * provider, account settings kept in the "MobileDialer" shared preferences, and a background
 * handler thread that runs most posted work in order. onCreate registers receivers for GUI
 * requests, native outgoing calls, screen on/off, connectivity and shutdown, plus a contacts
 * observer and wake/Wi-Fi locks, and starts the startup, contact-loading and message-database
 * threads; onDestroy undoes these registrations. Screens send requests as local broadcasts that
 * dialerGuiReceiver turns into SIP operations, and the service answers with local broadcasts to
 * the dialpad, dialer, messaging, signup and splash receivers. When the screen turns off, an exact
 * alarm restarts the service with a pause extra that unregisters and stops it; screen-on or a push
 * cancels the alarm and resumes or restarts SIP, and static state shared with other classes sits
 * in the companion object behind instance.
 */
package com.elvalio.itelmobiledialer.service

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.ContactsContract
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Display
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elvalio.itelmobiledialer.database.CallRecord
import com.elvalio.itelmobiledialer.database.DataHelper
import com.elvalio.itelmobiledialer.database.MessageEntry
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity
import com.elvalio.itelmobiledialer.dialer.RootActivity
import com.elvalio.itelmobiledialer.dialogues.DialogActivity
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue
import com.elvalio.itelmobiledialer.newMessaging.Message
import com.elvalio.itelmobiledialer.signalling.SIPProvider
import com.elvalio.itelmobiledialer.signup.SignupActivity
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS
import com.elvalio.itelmobiledialer.sms.NewSMSActivity
import com.elvalio.itelmobiledialer.util.ByteArray
import com.elvalio.itelmobiledialer.util.CallState
import com.elvalio.itelmobiledialer.util.ContactMap
import com.elvalio.itelmobiledialer.util.ContactHelper
import com.elvalio.itelmobiledialer.util.CountryList
import com.elvalio.itelmobiledialer.util.NotificationHelper
import com.elvalio.itelmobiledialer.util.CallThroughNumber
import com.elvalio.itelmobiledialer.util.NetworkUtil
import com.elvalio.itelmobiledialer.util.ServiceUtil
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R
import database.CallThroughState
import database.MessageDatabase
import helper.IntentFactory
import helper.PushRunnable
import logging.Logger
import monitor.ConnectionMonitor
import sim.SimUtil
import tasks.DelayedAction
import video.VideoSupport
import java.io.IOException
import java.io.ObjectInputStream
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lifecycle runs onCreate (set everything up), onStartCommand (pause and push extras, then re-arm
 * the screen-off pause), onDestroy (tear down). Declared open, and sipProvider is protected, so
 * subclasses can reach the provider.
 */
open class DialerService : Service() {

    /**
     * Kept so broadcastSplashInfo can resend the last name given to setOperatorName.
     */
    private var operatorName: String? = null
    /**
     * Reassigned from NotificationHelper.getInstance before most uses, so this field only caches
     * the latest result.
     */
    private var callNotifier: NotificationHelper? = null

    /**
     * Stays null until SipStarter first runs; some paths test for null, others dereference with !!
     * and rely on the outer try/catch.
     */
    protected var sipProvider: SIPProvider? = null

    /**
     * Set in onCreate; initialize and loadCache run on a separate thread started near the end of
     * onCreate, and nothing here waits for them to finish.
     */
    var messageDatabase: MessageDatabase? = null
    /**
     * Assigned in onCreate only after the startup thread has already started; getOperatorCode
     * fills it lazily, while the other getters use !! and throw while it is still null.
     */
    private var prefs: SharedPreferences? = null
    private var connectionMonitor: ConnectionMonitor? = null

    /**
     * Partial wake lock acquired in onCreate without a timeout, so the CPU stays awake until
     * onDestroy releases it.
     */
    private var cpuWakeLock: PowerManager.WakeLock? = null
    /**
     * Full-mode Wi-Fi lock held for the same span as the CPU wake lock.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Four-thread pool for register and subscription tasks; onDestroy shuts it down.
     */
    private var executor: ExecutorService? = null
    /**
     * Handler bound to the "ServiceStartArguments" background thread; work posted here runs one
     * item at a time in posting order, which keeps registration, pause and notification steps from
     * overlapping.
     */
    private var handler: ServiceHandler? = null

    /**
     * LocalBinder adds no members, so a bound client receives only a plain IBinder.
     */
    private val binder = LocalBinder()

    /**
     * Volatile so threads other than the writer see updates; onCreate resets it to false.
     */
    @Volatile
    @JvmField
    var ready: Boolean = false

    /**
     * Kept as a field so onDestroy can unregister the very listener object passed to
     * TelephonyManager.listen in onCreate.
     */
    private val callStateListener: CallStateListener = CallStateListener()
    /**
     * One Runnable reused by every restart; each restart runs it on a new Thread.
     */
    private val sipStarter: SipStarter = SipStarter()

    inner class LocalBinder : Binder()

    private var alarmManager: AlarmManager? = null
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException, so
     * only code that runs after onCreate touches it.
     */
    private lateinit var pauseIntent: PendingIntent

    /**
     * Timestamp used by the 500 ms restart check in restartSipProvider.
     */
    var lastRestartTime: Long = 0

    /**
     * Does nothing unless the dialer config enables CALLTHROUGH. Otherwise it records the number,
     * the current time and type 3 in callThroughState, then after 300 ms on the handler thread
     * dials the number built by CallThroughNumber through the native phone app and logs the call
     * with duration "0". If CALL_PHONE is not granted when the delayed block runs, it returns
     * without dialing or logging.
     */
    private fun startCallThrough(number: String?) {
        if (!SIPProvider.getDialerConfig()!!.CALLTHROUGH) {
            return
        }

        callThroughState.number = number
        callThroughState.time = System.currentTimeMillis()
        callThroughState.type = 3

        // Cleared so newOutgoingCallReceiver lets the native call below through: that receiver
        // sees the flag false, sets it back to true and returns without intercepting.
        allowOutgoingCall = false
        val intent = Intent(Intent.ACTION_CALL)
        // The dial string comes from CallThroughNumber.build with the stored preferences, not from
        // the raw number.
        intent.data = Uri.parse("tel:" + CallThroughNumber.build(number, prefs))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // The permission check happens inside the delayed block, so it reflects the permission
        // state 300 ms later rather than at request time.
        handler!!.postDelayed({
            if (ContextCompat.checkSelfPermission(this@DialerService, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return@postDelayed
            }

            startActivity(intent)
            // The log entry copies callThroughState as it stands when the delayed block runs.
            val record = CallRecord()
            record.number = callThroughState.number
            record.type = callThroughState.type
            record.date = callThroughState.time
            record.duration = "0"
            DataHelper.getInstance(this@DialerService).insertLog(record)
        }, 300)
    }

    /**
     * Synchronized on the service so concurrent triggers from the screen receiver, push handling
     * and GUI requests pass through these checks one at a time.
     */
    protected fun restartSipProvider() {
        synchronized(this) {
            // With the service not marked running and no network, it tells the splash screen and
            // starts nothing; the action string is sent as spelled.
            if (!running && !NetworkUtil.isNetworkAvailable(this)) {
                broadcastSplash("newtork_unavialble")
                return
            } else if (System.currentTimeMillis() - lastRestartTime < 500) {
                lastRestartTime = System.currentTimeMillis()
                return
            } else if (getOperatorCode().length < 2) {
                broadcastSplash("get_operator")
            } else {
                // SIP startup runs on a fresh thread so the receiver or handler that called here
                // is not blocked.
                val starter = Thread(sipStarter)
                starter.start()
            }
        }
    }

    /**
     * Order matters: the startup check thread starts first, the foreground notification is raised
     * before instance is published, and prefs and handler are assigned only after that, so code
     * reached from the early threads may still find them null.
     */
    override fun onCreate() {
        ready = false

        // StartupCheck is wrapped in StartupTask and run on its own thread, before the handler and
        // prefs exist.
        val startupTask = StartupCheck(this)
        val startupWrapper = StartupTask(this, startupTask)
        val starter = Thread(startupWrapper)
        starter.start()

        connectionMonitor = ConnectionMonitor(this)

        // Reset per service creation so onStunProcessed can launch signup again once in this
        // lifetime.
        autoProvisioned = false
        callNotifier = NotificationHelper.getInstance(this)
        // Raised early in onCreate so the service is in the foreground before the slower setup
        // below.
        callNotifier!!.startForegroundNotification(this)

        // Published here; ServiceHandler and the companion helpers reach the service through this
        // static field.
        instance = this

        executor = Executors.newFixedThreadPool(4)
        try {
            // On NameNotFoundException, appVersion keeps whatever value it had before.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            appVersion = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        messageDatabase = MessageDatabase.getInstance(instance)

        // Background-priority looper for handler; onDestroy ends it with quitSafely.
        val handlerThread = HandlerThread(
            "ServiceStartArguments",
            Process.THREAD_PRIORITY_BACKGROUND
        )
        handlerThread.start()
        handler = ServiceHandler(handlerThread.looper)

        // Private preferences file named "MobileDialer", shared by every getter and saver below.
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)

        // Loads device contacts into contactMap and reads lastContacts off the main thread, then
        // wakes one waiter on contactsLock.
        ContactLoader().execute()

        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Pending intent that restarts this service with the pause key; onStartCommand only checks
        // that the key is present.
        val pauseIntent = Intent(this, DialerService::class.java)
        pauseIntent.putExtra("stop_registration_and_unpublish", "")
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // alarmManager.cancel(pauseIntent) matches the one scheduled last; FLAG_IMMUTABLE is added
        // from API 23 on.
        this.pauseIntent = PendingIntent.getService(
            this,
            9478,
            pauseIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_CANCEL_CURRENT
        )

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Tracks native call state into inCall and the provider's GSM-active flag; onDestroy stops
        // it with LISTEN_NONE.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        // Local (in-process) receiver for all GUI requests dispatched by dialerGuiReceiver.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(dialerGuiReceiver, IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"))
        // Lets the service intercept numbers dialed in the native phone app.
        registerReceiver(newOutgoingCallReceiver, IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL))
        // From API 33 a runtime receiver for a non-system action must declare its export state;
        // this one is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(outgoingCallReceiver, IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"), Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(outgoingCallReceiver, IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"))

        registerReceiver(shutdownReceiver, IntentFilter(Intent.ACTION_SHUTDOWN))

        // Screen on/off broadcasts reach only receivers registered at runtime, which is why they
        // are registered here rather than in the manifest.
        val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenReceiver, intentFilter)

        // true means changes to any URI under the contacts URI also notify the observer.
        applicationContext.contentResolver.registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI,
            true,
            contactsObserver
        )

        val networkChangeFilter = IntentFilter()
        networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkChangeReceiver, networkChangeFilter)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        try {
            // Acquisition failure is only logged; the service then runs without the CPU lock.
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "service:")
            cpuWakeLock!!.acquire()
        } catch (e: Exception) {
            Logger.error(e, "CpuLock: ")
        }

        try {
            val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Acquisition failure is logged the same way, and the service continues without the
            // Wi-Fi lock.
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer")
            wifiLock!!.acquire()
        } catch (e: Exception) {
            Logger.error(e, "WifiLock: ")
        }

        // initialize must finish before loadCache, so both run in sequence on one thread.
        Thread(Runnable {
            messageDatabase!!.initialize()
            messageDatabase!!.loadCache()
        }).start()

        // With video unsupported, the enabled flag is cleared and the user is told once per
        // service creation.
        if (VideoSupport.isSupported()) {
            VideoSupport.enabled = true
            VideoSupport.init(prefs)
        } else {
            VideoSupport.enabled = false
            Toast.makeText(
                this,
                R.string.video_calling_is_not_supported,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Tears down in a fixed order: flags and notifications first, then instance is cleared, every
     * receiver and observer registered in onCreate is unregistered, locks are released, cleanUp
     * runs, and finally the pool and handler thread are stopped.
     */
    override fun onDestroy() {
        // Marked before anything else is released.
        RootActivity.serviceDestroyed = true
        running = false

        callNotifier = NotificationHelper.getInstance(this)
        if (callNotifier != null) {
            callNotifier!!.cancelIncomingCallNotification()
            callNotifier!!.cancelRunningCallNotification()
        }

        stopForeground(true)
        // After this line, ServiceHandler and companion code that dereference instance with !!
        // throw instead of reaching this service.
        instance = null
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE)

        // Each unregister matches a registration in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerGuiReceiver)
        unregisterReceiver(networkChangeReceiver)
        unregisterReceiver(newOutgoingCallReceiver)
        unregisterReceiver(shutdownReceiver)
        unregisterReceiver(outgoingCallReceiver)
        unregisterReceiver(screenReceiver)

        applicationContext.contentResolver.unregisterContentObserver(contactsObserver)

        // Released only when held, because releasing a reference-counted lock that is not held
        // throws.
        if (wifiLock != null) {
            if (wifiLock!!.isHeld) {
                wifiLock!!.release()
            }
        }
        if (cpuWakeLock != null) {
            if (cpuWakeLock!!.isHeld) {
                cpuWakeLock!!.release()
            }
        }

        // cleanUp can run again here after onTaskRemoved or the shutdown receiver has already run
        // it.
        cleanUp()
        // shutdown lets already queued register and subscription tasks finish but rejects new
        // ones.
        executor!!.shutdown()
        // quitSafely runs messages already due and drops delayed ones, such as a pending
        // call-through dial.
        handler!!.looper.quitSafely()

        super.onDestroy()
    }

    /**
     * Handles two extras by posting work to the handler thread, then re-checks the screen and
     * schedules the pause alarm whenever every display is off, so each start with the screen off
     * restarts the three-minute countdown. START_STICKY lets the system recreate the service with
     * a null intent, which the null check covers.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.extras != null) {
            // Set only by pauseIntent, i.e. when the screen-off alarm fires.
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                handler!!.post {
                    try {
                        Logger.info("PauseRegistration pausing registration now...")

                        // pauseRegistration may call stopSelf, and the alarm is cancelled
                        // afterwards so it cannot fire a second time.
                        pauseRegistration(this@DialerService)

                        if (alarmManager != null) {
                            alarmManager!!.cancel(pauseIntent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            if (intent.hasExtra("got_push")) {
                // Posted after any pause work from the same intent, so on the handler thread it
                // runs after the pause.
                val newRegistration = PushRunnable(this, 1)
                handler!!.post(newRegistration)
            }
        }

        var isScreenOn = false
        // From API 20, the screen counts as on if any display is in a state other than STATE_OFF;
        // for example, a display in STATE_DOZE counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
            val displays = dm.displays
            for (display in displays) {
                if (display.state != Display.STATE_OFF) {
                    isScreenOn = true
                    break
                }
            }
        } else {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Older devices fall back to the deprecated PowerManager.isScreenOn.
            @Suppress("DEPRECATION")
            if (pm.isScreenOn) {
                isScreenOn = true
            }
        }

        if (!isScreenOn) {
            Logger.debug("Screen is off. scheduling PauseRegistration")
            schedulePauseRegistration()
        }

        return Service.START_STICKY
    }

    /**
     * Returns the same binder for every bind intent.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Callers fill what and obj with the codes ServiceHandler understands, then hand the message
     * to sendHandlerMessage.
     */
    fun obtainHandlerMessage(): android.os.Message = handler!!.obtainMessage()

    fun sendHandlerMessage(msg: android.os.Message) {
        handler!!.sendMessage(msg)
    }

    /**
     * Runs DelayedAction for the packet on the handler thread after a fixed one second.
     */
    fun postDelayedAction(packet: String) {
        val delay: Long = 1000
        val action = DelayedAction(this, packet)
        handler!!.postDelayed(action, delay)
    }

    /**
     * Toast needs a Looper thread; the handler thread has one, so background callers can use this.
     */
    fun showToast(text: String) {
        handler!!.post(Runnable {
            Toast.makeText(this@DialerService, text, Toast.LENGTH_LONG)
                .show()
        })
    }

    /**
     * Reads the same key as getUsername; the "" default keeps !! from failing once prefs is set.
     */
    fun getAccountUsername(): String {
        return prefs!!.getString("username", "")!!
    }

    fun getSwitchIp(): String {
        return prefs!!.getString("switch_ip", "0.0.0.0")!!
    }

    /**
     * Parsed with toInt, so a stored non-numeric value throws NumberFormatException; nothing
     * stored gives 0.
     */
    fun getSwitchPort(): Int {
        return prefs!!.getString("switch_port", "0")!!.toInt()
    }

    /**
     * Kotlin's toByteArray encodes the stored string as UTF-8.
     */
    fun getIvrBytes(): kotlin.ByteArray {
        return prefs!!.getString("ivr", "")!!.toByteArray()
    }

    fun getPassword(): String {
        return prefs!!.getString("password", "")!!
    }

    fun getUsername(): String {
        return prefs!!.getString("username", "")!!
    }

    /**
     * Nullable because a stored null is passed back as is.
     */
    fun getGcmRegistrationId(): String? {
        return prefs!!.getString("gcm_registration_id", "")
    }

    fun getVersionCode(): Int {
        return prefs!!.getInt("version_code", 0)
    }

    /**
     * Fills prefs itself because restartSipProvider and startup code can call it before onCreate
     * assigns the field.
     */
    fun getOperatorCode(): String {
        if (prefs == null)
            prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)

        return prefs!!.getString("op_code", "")!!
    }

    fun getSignallingSolution(): Int {
        return prefs!!.getInt("sig_sol", 0)
    }

    /**
     * Side effect first: copies the stored MX flag into SIPProvider.sigDomainDnsTypeMx. The domain
     * defaults to the first configured signalling domain, or "" if none; any exception falls back
     * to the same first domain, else to fallback.
     */
    fun getSignallingDomain(): String? {
        val fallback = ""
        try {
            SIPProvider.sigDomainDnsTypeMx = prefs!!.getBoolean("sig_domain_dns_type_mx", false)
            return prefs!!.getString(
                "sig_domain",
                if (SIPProvider.getDialerConfig()!!.duSignallingDomain.size > 0)
                    SIPProvider.getDialerConfig()!!.duSignallingDomain[0]
                else
                    ""
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return if (SIPProvider.getDialerConfig()!!.duSignallingDomain.size > 0)
                SIPProvider.getDialerConfig()!!.duSignallingDomain[0]
            else
                fallback
        }
    }

    /**
     * Stores the code only while none is saved, so the first value received is kept; commit writes
     * synchronously.
     */
    fun saveAccessCode(access: String?) {
        if ("" == prefs!!.getString("access", "")) {
            prefs!!.edit().putString("access", access).commit()
        }
    }

    fun saveSignallingSolution(solution: Int) {
        prefs!!.edit().putInt("sig_sol", solution).commit()
    }

    /**
     * Domain and MX flag are saved together so getSignallingDomain restores both as a pair.
     */
    fun saveSigDomain(signallingDomain: String) {
        prefs!!.edit()
            .putString("sig_domain", signallingDomain)
            .putBoolean(
                "sig_domain_dns_type_mx",
                SIPProvider.sigDomainDnsTypeMx
            ).commit()
    }

    /**
     * Stores a fixed constant, not the installed package's version.
     */
    fun saveVersionCode() {
        prefs!!.edit().putInt("version_code", 4030039).commit()
    }

    /**
     * Non-empty text without "Balance" gets the localized balance prefix and, if set, the
     * currency; for example "12.50" with currency "USD" becomes the prefix + "12.50 USD". Empty
     * text is passed through unchanged, which is how callers blank the balance.
     */
    fun updateBalance(balance: String) {
        var balance = balance
        if (balance.isNotEmpty() && !balance.contains("Balance")) {
            balance = getString(R.string.balance_colon) + balance
            if (!TextUtils.isEmpty(SIPProvider.currency)) {
                balance = StringBuilder(balance).append(" ").append(SIPProvider.currency).toString()
            }
        }
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_balance", balance)
        Logger.debug("called update blance:  %s", balance)
    }

    /**
     * Sends the status to the dialer, and refreshes the running-call notification only when the
     * text equals the localized call_progressing or connected string, so callers must pass text
     * from the same resources, as getStatusText produces.
     */
    fun updateDisplayStatus(number: String?, displayStatus: String) {
        broadcastToDialer("display_status", displayStatus)

        if (displayStatus == getString(R.string.call_progressing)
            || displayStatus == getString(R.string.connected)
        ) {
            callNotifier = NotificationHelper.getInstance(this)
            callNotifier!!.cancelRunningCallNotification()
            callNotifier!!.showRunningCallNotification(number)
        }
    }

    /**
     * Writes the status to the message database, then asks messaging screens to reload with a
     * changestatus extra.
     */
    fun updateGroupStatus(id: String, status: Int, defaultStatus: String) {
        messageDatabase!!.setGroupStatus(id, status, defaultStatus)

        val groupIntent = Intent("com.elvalio.itelmobiledialer.messageintent")

        groupIntent.putExtra("changestatus", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(groupIntent)
    }

    /**
     * Stores calledNumber as the message content with codes (type 0, notification 1, status -1)
     * that differ from onMessageReceived's; a non-empty groupId routes it to the group table,
     * otherwise to direct messages.
     */
    fun onOfflineMessageReceived(message: Message, calledNumber: String) {
        val offlineMessage = MessageEntry()
        offlineMessage.messageContent = calledNumber
        offlineMessage.number = message.user
        offlineMessage.date = message.timeStamp
        offlineMessage.messageType = 0
        offlineMessage.notification = 1
        offlineMessage.deliveryStatus = -1
        offlineMessage.callerId = message.callID
        offlineMessage.groupId = message.groupId

        if (message.groupId.isNotEmpty()) {
            DataHelper.getInstance(this).insertGroupMessage(offlineMessage)
        } else {
            DataHelper.getInstance(this).insertMessage(offlineMessage)
        }
    }

    /**
     * The GUI broadcast is sent before the database update.
     */
    fun onGroupInfoUpdated(
        nameOrMember: String, changedBy: String,
        groupId: String, type: Int, toSelf: Int
    ) {
        val intent = IntentFactory.createIntent(
            "com.elvalio.itelmobiledialer.messageintent",
            "update_group_info", nameOrMember
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        messageDatabase!!.updateGroupInfo(nameOrMember, changedBy, groupId, type, toSelf)
    }

    /**
     * Broadcasts the creation, stores the group, then writes a system message. If the current user
     * created it, the plain "created" text is used; otherwise the creator's contact name, or the
     * raw number when none is found, is formatted into both the system message and the
     * notification with the group name.
     */
    fun onGroupCreated(
        creator: String,
        initiator: String,
        id: String,
        name: String,
        members: String,
        action: Int
    ) {
        val notificationIntent = IntentFactory.createIntent(
            "com.elvalio.itelmobiledialer.messageintent",
            "com.elvalio.itelmobiledialer.message.group_created", id
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent)
        DataHelper.getInstance(this).addGroup(id, name, members, action)

        var who = creator
        var notification: String

        if (creator == getAccountUsername()) {
            DataHelper.getInstance(this).insertSystemMessage(initiator, id, getString(R.string.a_group_has_been_created))
            notification = getString(R.string.a_group_has_been_created)
        } else {
            who = ContactHelper.getContactName(this, creator) ?: creator
            val message = String.format(getString(R.string.someone_has_added_you_to_this_group), who)
            DataHelper.getInstance(this).insertSystemMessage(initiator, id, message)
            notification = getString(R.string.someone_has_added_you_to_the_group)
            notification = String.format(notification, who, name)
        }
        notifyGroupEvent(who, notification)
    }

    /**
     * A message for a group not yet stored creates the group with action 0 and asks the provider
     * for its details; sipProvider must be set here. The message is then stored, the splash tab
     * badge is triggered and the notification is posted to the handler thread.
     */
    fun onMessageReceived(message: Message, calledNumber: String?) {

        if (message.groupId.isNotEmpty()) {
            if (!DataHelper.getInstance(this).groupExists(message.groupId)) {
                DataHelper.getInstance(this).addGroup(
                    message.groupId,
                    message.groupName, message.groupMembers, 0
                )
                sipProvider!!.requestGroupInfo(message.groupId)
            }
        }

        val receivedMessage = MessageEntry()

        receivedMessage.messageContent = message.msgContent.toString()
        receivedMessage.number = message.fromUser.toString()
        receivedMessage.deliveryStatus = 200
        receivedMessage.date = message.timeStamp
        receivedMessage.messageType = 1
        receivedMessage.groupId = message.groupId
        receivedMessage.notification = 0
        receivedMessage.callerId = calledNumber

        if (message.groupId.isEmpty()) {
            DataHelper.getInstance(this).insertMessage(receivedMessage)
        } else {
            DataHelper.getInstance(this).insertGroupMessage(receivedMessage)
        }

        broadcastSplash("show_tab_notification")

        val messageNotifier = MessageNotifier()
        messageNotifier.sender = receivedMessage.number
        messageNotifier.content = receivedMessage.messageContent
        handler!!.post(messageNotifier)
    }

    fun broadcastResetText() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.reset_text", "")
    }

    fun broadcastInfoUpdate() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_info", "")
    }

    fun broadcastDisplayStatus(status: String) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_display_status", status)
    }

    /**
     * Number updates and clears share one action; broadcastNumberCleared just sends "".
     */
    fun broadcastNumberUpdate(number: String?) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", number)
    }

    fun broadcastNumberCleared() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", "")
    }

    fun broadcastDisplayDuration(duration: String) {
        broadcastToDialer("display_duration", duration)
    }

    fun broadcastRateDuration(rate: String) {
        broadcastDialpad("rate_duration", rate)
    }

    /**
     * Sent directly rather than through IntentFactory because the extra is a Boolean.
     */
    fun broadcastRegistrationState(state: Boolean) {
        val intent = Intent("com.elvalio.dialer.dialpad_intent_filter")
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", state)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun broadcastGroupJoined(groupId: String) {
        broadcastToMessaging("group_joined", groupId)
    }

    fun broadcastGroupLeft(groupId: String) {
        broadcastToMessaging("group_left", groupId)
    }

    fun broadcastGroupMembersUpdated(groupId: String) {
        broadcastToMessaging("update_group_members", groupId)
    }

    fun broadcastGroupNameUpdated(groupId: String) {
        broadcastToMessaging("update_group_name", groupId)
    }

    fun broadcastSmsAck() {
        broadcastToSignup("requesttype", "sms_ack")
    }

    /**
     * Always sends operator_website as null alongside the last operator name.
     */
    fun broadcastSplashInfo() {
        val intent = Intent("splash_intent")
        intent.putExtra("operator_name", operatorName)
        intent.putExtra("operator_website", null as String?)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun broadcastOperatorWebsite() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_operator_website", "")
    }

    fun broadcastStopDialogue() {
        broadcastToDialer("stop_dialogue", "")
    }

    /**
     * Updates the dialpad and then the splash screen, which reads the field set just above.
     */
    fun setOperatorName(operatorName: String?) {
        this.operatorName = operatorName
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_operator_name", operatorName)
        broadcastSplashInfo()
    }

    /**
     * Dialpad, dialer, messaging, signup and splash broadcasts each target one action string;
     * receivers dispatch on which extra key is present, as dialerGuiReceiver does.
     */
    private fun broadcastDialpad(action: String, extra: String?) {
        val intent = IntentFactory.createIntent("com.elvalio.dialer.dialpad_intent_filter", action, extra)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun broadcastToDialer(action: String, extra: String) {
        val intent = IntentFactory.createIntent("com.elvalio.dialer.broadcastfromdialer", action, extra)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun broadcastToMessaging(action: String, extra: String) {
        val intent = IntentFactory.createIntent("com.elvalio.itelmobiledialer.messageintent", action, extra)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun broadcastToSignup(action: String, extra: String) {
        val intent = IntentFactory.createIntent("com.elvalio.itelmobiledialer.signupintent", action, extra)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun broadcastSplash(action: String) {
        val intent = IntentFactory.createIntent("splash_intent", action, "")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * True when SimUtil reports at least one SIM; any exception is logged and counts as none.
     */
    fun hasSavedAccounts(): Boolean {
        try {
            if (SimUtil.getSimInfoList(this).size > 0) {
                return true
            }
        } catch (e: java.lang.Exception) {
            Logger.logException(e)
        }
        return false
    }

    /**
     * Fills verified_number_o from the SIM line number only when the stored value has no digits;
     * its default is the account username, so a username with digits already blocks this. The SIM
     * number is read if either phone permission is granted. The number is converted with
     * toInternationalNumber, reduced to digits and saved, and registered is cleared so
     * registration happens again.
     */
    fun handleNumberVerification() {
        try {
            val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simNumber: String?
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) !=
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                simNumber = ""
            } else {
                simNumber = manager.line1Number
            }
            Logger.trace("in handleNumberVerification(): simNumber:  %s", simNumber)
            if (TextUtils.isEmpty(
                    prefs!!.getString("verified_number_o", getAccountUsername())!!
                        .replace("\\D".toRegex(), "")
                ) && !TextUtils.isEmpty(simNumber)
            ) {
                Logger.verbose("in handleNumberVerification(): SimCountryISO :  %s", SimUtil.getSimCountryIso(this))
                val verifiedNumber = toInternationalNumber(simNumber!!, SimUtil.getSimCountryIso(this))
                Logger.verbose("in handleNumberVerification(): setVerifiedNUmber:  %s", verifiedNumber)
                val digits = verifiedNumber.replace("\\D".toRegex(), "")
                prefs!!.edit().putString("verified_number_o", digits).apply()
                SIPProvider.registered = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Username and phone are saved only with a non-empty user; the PIN is always stored as
     * TEMP_PIN for onSignupSuccess and pinVerificationRunnable.
     */
    fun onSignupPinReceived(user: String?, phone: String?, pin: String?) {
        Logger.debug("onSignupPinReceived: USER: $user PHONE: $phone")
        if (user != null && user.isNotEmpty()) {
            prefs!!.edit().putString("username", user).commit()
            prefs!!.edit().putString("phone", phone).commit()
        }
        prefs!!.edit().putString("TEMP_PIN", pin).commit()
    }

    /**
     * Broadcasts the result first, then on the handler thread shows a toast and, when valid and
     * the username differs, saves the new username and password together.
     */
    fun onPinValidityChecked(newUser: String, newPass: String, validPin: Boolean) {
        val pinCheckIntent = Intent("com.elvalio.itelmobiledialer.recharge")
        pinCheckIntent.putExtra("CHECK_PIN_VALIDITY", validPin)
        LocalBroadcastManager.getInstance(this).sendBroadcast(pinCheckIntent)

        handler!!.post {
            if (validPin) {
                if (getAccountUsername() != newUser) {
                    Toast.makeText(
                        this@DialerService, "Your pin is successfully changed.",
                        Toast.LENGTH_LONG
                    ).show()

                    prefs!!.edit().putString("username", newUser)
                        .putString("password", newPass).commit()
                }
            } else {
                Toast.makeText(
                    this@DialerService, "Pin information is not valid. Please check.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Promotes the pending TEMP_PIN to the account password before telling signup screens it
     * succeeded.
     */
    fun onSignupSuccess() {
        val pin = prefs!!.getString("TEMP_PIN", "")
        prefs!!.edit().putString("password", pin).commit()
        broadcastToSignup("requesttype", "success")
    }

    fun onSignupUnsuccessful() {
        broadcastToSignup("requesttype", "unsuccessful")
    }

    fun onSignupFailed(packet: String) {
        broadcastToSignup("failed", packet)
    }

    /**
     * Also used for chat message notifications through MessageNotifier.
     */
    fun notifyGroupEvent(who: String?, text: String?) {
        callNotifier = NotificationHelper.getInstance(this)
        callNotifier!!.showMessageNotification(who, text)
    }

    /**
     * Empty numbers and the user's own number are not added to recent numbers.
     */
    fun notifyNumberChanged(number: String) {
        if (number.length > 0) {
            if (number != getAccountUsername()) {
                messageDatabase!!.addRecentNumber(number)
            }
        }
    }

    /**
     * Maps provider status codes 1 to 29 to localized text; any other code gives "". For example
     * pauseRegistration passes 2 to get the unregistered text.
     */
    fun getStatusText(status: Int): String {
        return when (status) {
            1 -> getString(R.string.registering)
            2 -> getString(R.string.unregistered)
            3 -> getString(R.string.registered)
            4 -> getString(R.string.connected)
            5 -> getString(R.string.invalid_code)
            6 -> getString(R.string.incoming_call)
            7 -> getString(R.string.invalid_login)
            8 -> getString(R.string.call_progressing)
            9 -> getString(R.string.group_has_been_created)
            10 -> getString(R.string.someone_has_added_you_to_this_group)
            11 -> getString(R.string.you_have_left_the_group)
            12 -> getString(R.string.someone_has_added_someone_to_group)
            13 -> getString(R.string.you_have_changed_group_name)
            14 -> getString(R.string.someone_has_changed_group_name)
            15 -> getString(R.string.you_have_added_someone_to_this_group)
            16 -> getString(R.string.someone_has_removed_you_from_the_group)
            17 -> getString(R.string.you_left_the_group)
            18 -> getString(R.string.someone_left_group)
            19 -> getString(R.string.you_have_removed_someone_from_group)
            20 -> getString(R.string.someone_has_removed_someone_from_the_group)
            21 -> getString(R.string.balance_colon)
            22 -> getString(R.string.opcode)
            23 -> getString(R.string.someone_has_added_someone_to_group_notification)
            24 -> getString(R.string.someone_has_removed_you_from_the_group_notification)
            25 -> getString(R.string.someone_left_group_notification)
            26 -> getString(R.string.someone_has_removed_someone_from_the_group_notification)
            27 -> getString(R.string.initializing)
            28 -> getString(R.string.sim_not_present)
            29 -> getString(R.string.restricted)
            else -> ""
        }
    }

    /**
     * Looks for "Reason: " first and then takes the value after "text="; otherwise takes the value
     * after "RSN=", at most 300 bytes into a 400-byte buffer. One leading and one trailing quote
     * are removed, so "\"Account expired\"" becomes Account expired, and the text is shown in a
     * dialog. Nothing is shown while msg stays empty.
     */
    fun showRegistrationError(packet: ByteArray) {
        val msg = ByteArray(400)
        val keyword = "RSN="

        if (packet.iTelStrstr("Reason: ") > 0) {
            packet.getStrValueUptoSlashR("text=", msg, 300)
        } else if (packet.iTelStrstr(keyword) > 0) {
            packet.getStrValueUptoSlashR(keyword, msg, 300)
        }

        if (!msg.isEmpty()) {
            var errorMsg = msg.toString()
            if (errorMsg.startsWith("\"")) {
                errorMsg = errorMsg.substring(1)
            }
            if (errorMsg.length > 1) {
                if (errorMsg.endsWith("\"")) {
                    errorMsg = errorMsg.substring(0, errorMsg.lastIndexOf("\""))
                }
            }
            val intent = Intent()
            intent.setClass(this, DialogActivity::class.java)
            // make sure it does NOT open in the stack of your activity
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SIP_REGISTRATION_ERROR_MSG)
            intent.putExtra("KEY_DIALOG_MESSAGE", errorMsg)
            startActivity(intent)
        }
    }

    fun showSimNotPresentDialog() {
        val intent = Intent()
        intent.setClass(this, DialogActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SIM_NOT_PRESENT)
        intent.putExtra("KEY_DIALOG_MESSAGE", getString(R.string.sim_not_present_dialog_message))
        startActivity(intent)
    }

    /**
     * Clears the homekeyexit flag before opening the call screen. "incoming" mode shows the
     * incoming-call notification; any other mode replaces the running-call notification.
     */
    fun showCallFrame(callMode: String, callee: String?) {
        val intent = Intent(this, CallFrameGUIActivity::class.java)
        intent.putExtra("from_dialer", callMode)
        intent.putExtra("number", callee)
        intent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        prefs!!.edit().putBoolean("homekeyexit", false).commit()

        startActivity(intent)

        if (callMode == "incoming") {
            callNotifier = NotificationHelper.getInstance(this)
            callNotifier!!.showIncomingCallNotification(callee)
        } else {
            callNotifier = NotificationHelper.getInstance(this)
            callNotifier!!.cancelRunningCallNotification()
            callNotifier!!.showRunningCallNotification(callee)
        }
    }

    fun acceptVideoCall(connId: Int) {
        // The connection id is sent as its decimal string.
        broadcastToDialer("video_accept", "" + connId)
    }

    /**
     * Removes both call notifications before telling the dialer the call ended.
     */
    fun onCallEnded() {
        callNotifier = NotificationHelper.getInstance(this)
        if (callNotifier != null) {
            callNotifier!!.cancelIncomingCallNotification()
            callNotifier!!.cancelRunningCallNotification()
        }
        broadcastToDialer("call_finish", "Call End")
    }

    /**
     * Skipped while SIPProvider.rateQueryEnabled is false; otherwise the query runs on the handler
     * thread.
     */
    fun requestRateDuration(calledNumber: String) {
        if (!SIPProvider.rateQueryEnabled) {
            return
        }
        handler!!.post(Runnable {
            sipProvider!!.queryRateDuration(calledNumber)
        })
    }

    /**
     * Extracts the reason text the same way as showRegistrationError, but from a String packet,
     * and opens the dialog only when the text contains "call limit" in any case.
     */
    fun handleCallLimitError(packet: String) {
        val array = ByteArray(packet)
        val msg = ByteArray(300)
        val keyword = "RSN="

        if (array.iTelStrstr("Reason: ") > 0) {
            array.getStrValueUptoSlashR("text=", msg, 300)
        } else if (array.iTelStrstr(keyword) > 0) {
            array.getStrValueUptoSlashR(keyword, msg, 300)
        }

        if (msg.toString().lowercase(Locale.getDefault()).contains("call limit")) {
            val intent = Intent()
            intent.setClass(this, DialogActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED)
            intent.putExtra("KEY_DIALOG_MESSAGE", msg.toString())
            startActivity(intent)
        }
    }

    fun setMonitoringEnabled(enable: Boolean) {
        connectionMonitor!!.setEnabled(enable)
    }

    fun stopConnectionMonitoring() {
        connectionMonitor!!.stop()
    }

    /**
     * Runs when the app's task is removed from recents: prepares the stop, cleans up and stops;
     * onDestroy then runs cleanUp a second time.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        ServiceUtil.prepareStop()
        println("onTaskRemoved called")
        super.onTaskRemoved(rootIntent)
        cleanUp()
        stopSelf()
    }

    /**
     * Returns "" when asked to and the username is blank. Otherwise builds username, verified
     * digits (defaulting to the username), "ANDROID", SDK level, model-brand and manufacturer,
     * then carrier, country ISO and number per SIM, all comma-separated. For username "1001" on
     * SDK 33 with no SIM: "1001,1001,ANDROID,33,<model>-<brand>,<manufacturer>,"; with SIMs the
     * final comma is removed.
     */
    fun getDeviceInfo(nullWhenEmptyNumber: Boolean): String {
        if (nullWhenEmptyNumber && TextUtils.isEmpty(getAccountUsername().trim())) {
            return ""
        }

        val platform = "ANDROID"
        var simsAppended = 0

        val delimiter = ","
        val carrierDelimiter = "-"
        val dataDelimiter = ","

        val data: StringBuilder = StringBuilder(getAccountUsername())
        data.append(delimiter)
        data.append(
            prefs!!.getString("verified_number_o", getAccountUsername())!!
                .replace("\\D".toRegex(), "")
        )
        data.append(delimiter)
        data.append(platform)
        data.append(delimiter)
        data.append(Build.VERSION.SDK_INT)
        data.append(delimiter)
        data.append(Build.MODEL)
        data.append(carrierDelimiter)
        data.append(Build.BRAND)
        data.append(delimiter)
        data.append(Build.MANUFACTURER)
        data.append(dataDelimiter)

        try {
            val accounts = SimUtil.getSimInfoList(this)

            for (account in accounts) {
                data.append(account.getCarrierName())
                data.append(dataDelimiter)
                data.append(account.getCountryIso())
                data.append(dataDelimiter)
                data.append(account.getNumber())
                data.append(dataDelimiter)
                // Only marks that at least one SIM was written, so the final delimiter can be
                // removed.
                simsAppended = 1
            }

            if (simsAppended != 0) {
                data.deleteCharAt(data.length - 1)
            }
        } catch (e: java.lang.Exception) {
            Logger.logException(e)
        }

        return data.toString()
    }

    /**
     * With username or password missing and signup not yet triggered in this service lifetime, it
     * opens signup (the SMS variant when signup numbers are configured) only if AUTO_PROVISION and
     * VOIP are both on, marks autoProvisioned either way and stops registration. It always
     * refreshes the splash screen, notifies the dialer and sets stunProcessed, which makes later
     * GET_REGISTRATION_STATUS requests call this again.
     */
    fun onStunProcessed() {
        val username: String = getAccountUsername()
        val pass: String = getPassword()
        prefs!!.getString("access", "")

        val accountMissing: Boolean = username.isEmpty() || pass.isEmpty()
        val proceed: Boolean = !autoProvisioned
        var signupStarted = false

        if (accountMissing && proceed) {
            if (SIPProvider.getDialerConfig()!!.AUTO_PROVISION
                && SIPProvider.getDialerConfig()!!.VOIP
            ) {
                val intent = if (SIPProvider.getDialerConfig()!!.signupNumbers.size > 0) {
                    Intent(this, SignupActivityWithSMS::class.java)
                } else {
                    Intent(this, SignupActivity::class.java)
                }
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            autoProvisioned = true
            signupStarted = true
        }
        if (signupStarted) {
            sipProvider!!.stopRegistration()
        }

        broadcastSplashInfo()
        broadcastToDialer("broadcast_message_stun_processed", "")
        stunProcessed = true
    }

    /**
     * Sends signup request 101 with the stored TEMP_PIN; posted to the handler thread by the
     * pinverification request.
     */
    var pinVerificationRunnable: Runnable = Runnable {
        sipProvider!!.sendSignupRequest(101, prefs!!.getString("TEMP_PIN", ""))
    }

    /**
     * makeCall runs on its own thread; the call screen is opened right away on the calling thread
     * if a provider exists, without waiting for the call to start.
     */
    private fun dialDirect(number: String?) {
        Logger.info(number)
        object : Thread() {
            override fun run() {
                val sip = sipProvider
                if (sip != null) {
                    sip.makeCall(ByteArray(number))
                }
            }
        }.start()
        if (sipProvider != null) {
            showCallFrame("outgoing", number)
        }
    }

    /**
     * Calls directly when the network is up, VOIP is on and CALLTHROUGH is off. Otherwise, with
     * CALLTHROUGH off it does nothing; with no network, or an unregistered provider, it uses
     * call-through. Then connected Wi-Fi follows the "wifion" preference (VOIP dials directly,
     * call-through uses it), and connected mobile data follows "gon" the same way; other cases
     * drop the call. Example: CALLTHROUGH on, registered, Wi-Fi connected, default preference
     * gives a direct call.
     */
    private fun placeCall(number: String?) {
        if (!NetworkUtil.isNetworkAvailable(this)
            || SIPProvider.getDialerConfig()!!.CALLTHROUGH
            || !SIPProvider.getDialerConfig()!!.VOIP
        ) {
            if (!SIPProvider.getDialerConfig()!!.CALLTHROUGH) {
                return
            }
            // && binds tighter than ||, so no network alone picks call-through, and a null
            // provider skips the registration test.
            if (sipProvider != null && !SIPProvider.registered || !NetworkUtil.isNetworkAvailable(this)) {
                startCallThrough(number)
                return
            }
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            // Missing or unconnected Wi-Fi, or a Wi-Fi preference other than VOIP, moves on to the
            // call-through and mobile-data checks; otherwise control falls to dialDirect.
            if (!(networkInfoWifi != null && networkInfoWifi.isConnected)
                || prefs!!.getInt("wifion", R.id.wifi_on_voip) != R.id.wifi_on_voip
            ) {
                val cm1 = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfoWifi1 = cm1.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                if (networkInfoWifi1 != null && networkInfoWifi1.isConnected
                    && prefs!!.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through
                ) {
                    startCallThrough(number)
                    return
                }
                // Mobile data with the "gon" preference set to VOIP falls through to dialDirect;
                // otherwise only the call-through setting places a call.
                if (!NetworkUtil.isMobileDataConnected(this)
                    || prefs!!.getInt("gon", R.id.g_on_voip) != R.id.g_on_voip
                ) {
                    if (!NetworkUtil.isMobileDataConnected(this)
                        || prefs!!.getInt("gon", R.id.g_on_voip) != R.id.g_on_call_through
                    ) {
                        return
                    }
                    startCallThrough(number)
                    return
                }
            }
        }
        dialDirect(number)
    }

    /**
     * LocalBroadcastManager delivers on the main thread. A requesttype extra is handled alone;
     * otherwise the first matching key in the chain below wins, and any exception, including a
     * null provider hit by !!, is logged and the request dropped.
     */
    private val dialerGuiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {

                val bnd = intent.extras ?: return

                val requestType: String?
                if (bnd.containsKey("requesttype")) {
                    requestType = bnd.getString("requesttype")
                    if (requestType == null) {
                        return
                    }
                    // Matching is case-insensitive; unknown request types are ignored.
                    if (requestType.equals("signup", ignoreCase = true)) {
                        handler!!.post(signupRunnable)
                    } else if (requestType.equals("voicecall", ignoreCase = true)) {
                        handler!!.post(voiceCallRunnable)
                    } else if (requestType.equals("pinverification", ignoreCase = true)) {
                        handler!!.post(pinVerificationRunnable)
                    }
                    return
                }

                if (bnd.containsKey("shownumber")) {
                    broadcastNumberUpdate(bnd.getString("shownumber"))
                } else if (bnd.containsKey("startcall")) {
                    startCall(
                        this@DialerService, bnd.getString("startcall"),
                        0
                    )
                } else if (bnd.containsKey("startvideocall")) {
                    startCall(
                        this@DialerService, bnd.getString("startvideocall"),
                        1
                    )
                } else if (bnd.containsKey("callivr")) {
                    // An empty configured extension means the shortcut places no call; the same
                    // holds for voicemail and support below.
                    if (SIPProvider.getDialerConfig()!!.IVR_EXTENSION.length == 0) {
                        return
                    }

                    startCall(
                        this@DialerService,
                        SIPProvider.getDialerConfig()!!.IVR_EXTENSION.toString(), 0
                    )
                } else if (bnd.containsKey("callvoicemail")) {
                    if (SIPProvider.getDialerConfig()!!.VOICE_MAIL_EXTENSION.length == 0) {
                        return
                    }

                    startCall(
                        this@DialerService,
                        SIPProvider.getDialerConfig()!!.VOICE_MAIL_EXTENSION.toString(), 0
                    )
                } else if (bnd.containsKey("callsupport")) {
                    if (SIPProvider.getDialerConfig()!!.SUPPORT_EXTENSION.length == 0) {
                        return
                    }

                    startCall(
                        this@DialerService,
                        SIPProvider.getDialerConfig()!!.SUPPORT_EXTENSION.toString(), 0
                    )
                } else if (bnd.containsKey("acceptcall")) {
                    // Passes "" with the provider's current call type; startCall then takes its
                    // accept path when a call is ringing.
                    startCall(this@DialerService, "", sipProvider!!.callType)
                } else if (bnd.containsKey("rejectcall")) {
                    rejectCall(this@DialerService)
                } else if (bnd.containsKey("sendsms")) {
                    // Sent only while a provider exists and is registered; otherwise the request
                    // is silently dropped. Each recipient is formatted against the user's own
                    // number before sending.
                    val numbers = bnd.getStringArray("to1")
                    val compose = bnd.getString("compose")
                    if (sipProvider != null && SIPProvider.registered) {
                        if (numbers == null) {
                            return
                        }

                        for (i in numbers.indices) {
                            val recipient = NetworkUtil.formatRecipient(numbers[i], getAccountUsername())
                            sipProvider!!.sendSms(recipient, compose)
                        }
                    }
                } else if (bnd.containsKey("startsms")) {
                    val sendTo = bnd.getString("startsms")
                    startSms(this@DialerService, sendTo)
                } else if (bnd.containsKey("creategroup")) {
                    val data = bnd.getStringArray("creategroup")
                    // The array must hold at least two entries; a null array throws and is logged.
                    sipProvider!!.createGroup(data!![0], data[1])
                } else if (bnd.containsKey("startims")) {
                    bnd.getString("startims")
                    // Always answers with a toast; no IM session is opened.
                    showImNotAvailable(this@DialerService)
                } else if (bnd.containsKey("outgoingmessage")) {
                    // The first entry must be non-empty; the second is passed as is, and the final
                    // flag marks group messages.
                    val data = bnd.getStringArray("outgoingmessage") ?: return
                    if (data[0] == null || data[0].isEmpty()) {
                        return
                    }
                    sipProvider!!.sendMessage(data[0], data[1], false)
                } else if (bnd.containsKey("outgoinggroupmessage")) {
                    val data = bnd.getStringArray("outgoinggroupmessage") ?: return
                    if (data[0] == null || data[0].isEmpty()) {
                        return
                    }
                    sipProvider!!.sendMessage(data[0], data[1], true)
                } else if (bnd.containsKey("changegroupname")) {
                    val data = bnd.getStringArray("changegroupname") ?: return
                    if (data[0] == null || data[0].isEmpty()) {
                        return
                    }
                    sipProvider!!.changeGroupName(data[0], data[1])
                } else if (bnd.containsKey("addgroupmember")) {
                    val data = bnd.getStringArray("addgroupmember") ?: return
                    if (data[0] == null || data[0].isEmpty()) {
                        return
                    }
                    sipProvider!!.addGroupMember(data[0], data[1])
                } else if (bnd.containsKey("removegroupmember")) {
                    val data = bnd.getStringArray("removegroupmember") ?: return
                    if (data[0] == null || data[0].isEmpty()) {
                        return
                    }
                    sipProvider!!.removeGroupMember(data[0], data[1])
                } else if (bnd.containsKey("leavegroup")) {
                    val groupId = bnd.getString("leavegroup")
                    // Leaving a group is sent as removing the user's own number.
                    sipProvider!!.removeGroupMember(groupId, getAccountUsername())
                } else if (bnd.containsKey("changestatus")) {
                    // Presence is published only while registered, on the handler thread.
                    if (sipProvider == null || !SIPProvider.registered) {
                        return
                    }
                    handler!!.post(presenceRunnable)
                } else if (bnd.containsKey("get_rate_duration")) {
                    val calledNumber = bnd.getString("get_rate_duration")
                    if (calledNumber != null) {
                        requestRateDuration(calledNumber)
                    }
                } else if (bnd.containsKey("from_call")) {
                    val option = bnd.getString("from_call")
                    if (option === "accept") {
                        startCall(this@DialerService, "", sipProvider!!.callType)
                    } else if (option === "reject") {
                        rejectCall(this@DialerService)
                    } else if (option === "start_bluetooth") {
                        sipProvider!!.audioRouter.startBluetooth()
                    } else if (option === "stop_bluetooth") {
                        sipProvider!!.audioRouter.stopBluetooth()
                    } else if (option === "start_speaker") {
                        sipProvider!!.audioRouter.startSpeaker()
                    } else if (option === "stop_speaker") {
                        sipProvider!!.audioRouter.stopSpeaker()
                    } else if (option === "start_mute") {
                        sipProvider!!.callAudio.mute()
                    } else if (option === "stop_mute") {
                        sipProvider!!.callAudio.unmute()
                    }
                } else if (bnd.containsKey("send_dtmf")) {
                    val digits = bnd.getString("send_dtmf")
                    // Only the first character is sent; an empty string throws and is caught by
                    // the outer handler.
                    sipProvider!!.callAudio.sendDtmf(digits!![0])
                    Logger.debug("digit Service:  %s", digits[0])
                } else if (bnd.containsKey("restart_sip_provider")) {
                    restartSipProvider()
                } else if (bnd.containsKey("start_registration")) {
                    // Blanks the balance before registering again.
                    updateBalance("")
                    if (sipProvider != null) {
                        sipProvider!!.startRegistration()
                    }
                } else if (bnd.containsKey("pauseRegistrationAndSendStunRequest")) {
                    // STUN request and registration run off the main thread (a new thread and the
                    // pool); unregister runs inline on the main thread; the subscription task
                    // receives the whole bundle.
                    Thread(StunRequestTask(this@DialerService)).start()
                } else if (bnd.containsKey("send_register")) {
                    executor!!.execute(RegisterTask(this@DialerService))
                } else if (bnd.containsKey("send_unregister")) {
                    UnregisterTask(this@DialerService).run()
                } else if (bnd.containsKey("send_subscription")) {
                    executor!!.execute(SubscriptionTask(this@DialerService, bnd))
                } else if (bnd.containsKey("GET_REGISTRATION_STATUS")) {
                    // Replays balance, registration image and status to a screen that asks, and
                    // repeats onStunProcessed once STUN has already been processed.
                    val balance = if (SIPProvider.registered) {
                        (getString(R.string.balance_colon) + SIPProvider.balance
                                + " " + SIPProvider.currency)
                    } else {
                        ""
                    }
                    updateBalance(balance)
                    broadcastRegistrationState(SIPProvider.registered)
                    broadcastDisplayStatus(
                        if (SIPProvider.registered)
                            getString(R.string.registered)
                        else
                            getString(R.string.registering)
                    )
                    if (stunProcessed) {
                        onStunProcessed()
                    }
                } else if (bnd.containsKey("CHECK_PIN_VALIDITY")) {
                    val number = bnd.getString("PIN")
                    val password = bnd.getString("pass")
                    if (sipProvider != null) {
                        sipProvider!!.checkPinValidity(number, password)
                    }
                } else if (bnd.containsKey("exit")) {
                    // Same stop sequence as ServiceHandler code 7.
                    ServiceUtil.prepareStop()
                    stopSelf()
                    Logger.info("service stopped")
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Holds the pending call-through number, time and type between startCallThrough and its
     * delayed log write.
     */
    private var callThroughState = CallThroughState()
    /**
     * Contact-change throttle: a change is synced only if more than contactSyncIntervalMs has
     * passed since the last sync, so changes at 0, 1500 and 2500 ms sync at 0 and 2500; skipped
     * changes are dropped, not queued.
     */
    var contactChangeTime = 0L
    var lastContactSyncTime = 0L
    var contactSyncIntervalMs = 2000L

    /**
     * A null Handler means onChange is called on whichever thread delivers the notification, not
     * the handler thread, so the actual sync is posted to handler.
     */
    private val contactsObserver: ContentObserver = object : ContentObserver(null) {
        override fun deliverSelfNotifications(): Boolean = true

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            val providerData = SIPProvider.getDialerConfig()
            // A null config does not stop the sync; only a config with IM off does.
            if (providerData != null && !providerData.IM) {
                return
            }
            if (sipProvider == null || !SIPProvider.registered) {
                return
            }
            contactChangeTime = System.currentTimeMillis()
            if (contactChangeTime - lastContactSyncTime > contactSyncIntervalMs) {
                handler!!.post(ContactChangeTask(this@DialerService))
                lastContactSyncTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * When native dialer integration is on (the default), it takes over numbers dialed in the
     * phone app: setting resultData to null cancels the native call, then OutgoingCallDialogue
     * opens with the number. A pending skip flag or allowOutgoingCall == false lets that one call
     * through and resets both flags.
     */
    private var newOutgoingCallReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (prefs!!.getInt(
                        "integratewithdialer",
                        R.id.integrate_native_yes
                    ) != R.id.integrate_native_yes
                ) {
                    return
                }
                if (skipOutgoingCall || !allowOutgoingCall) {
                    skipOutgoingCall = false
                    allowOutgoingCall = true
                    return
                }
                val number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
                resultData = null
                val newCallIntent = Intent(context, OutgoingCallDialogue::class.java)
                newCallIntent.putExtra("phonenumber", number)
                broadcastNumberUpdate(number)
                newCallIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(newCallIntent)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Screen on cancels the pending pause alarm, then resumes a paused registration or restarts a
     * missing or inactive provider; screen off re-arms the pause alarm.
     */
    private var screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action == Intent.ACTION_SCREEN_ON) {
                    Logger.debug("Screen is ON:  %s", Intent.ACTION_SCREEN_ON)
                    if (alarmManager != null) {
                        alarmManager!!.cancel(pauseIntent)
                    }
                    if (sipProvider != null && sipProvider!!.isInitialized() && sipProvider!!.isRegistrationPaused()) {
                        Logger.info("screenOnOffReceiver resuming registration")
                        sipProvider!!.resumeRegistration()
                    } else if (sipProvider == null || !sipProvider!!.isActive()) {
                        Logger.info("screenOnOffReceiver restarting SIPProvider")
                        restartSipProvider()
                    }
                } else if (intent.action == Intent.ACTION_SCREEN_OFF) {
                    Logger.debug("Screen is OFF:  %s", Intent.ACTION_SCREEN_OFF)
                    schedulePauseRegistration()
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Cancels any pending pause, then sets an exact wake-up alarm 3 * 60 * 1000 = 180000 ms ahead,
     * so each call restarts the countdown. When it fires, pauseIntent reaches onStartCommand,
     * which runs pauseRegistration on the handler thread.
     */
    fun schedulePauseRegistration() {
        try {
            if (alarmManager != null) {
                alarmManager!!.cancel(pauseIntent)
                Logger.debug("Registration cancelled")
            }
            val delay = 3 * 60 * 1000.toLong()
            if (alarmManager != null) {
                alarmManager!!.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                    pauseIntent
                )
                Logger.debug("PauseRegistration scheduled")
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private var shutdownReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            cleanUp()
        }
    }

    /**
     * Flushes messages and closes the data helper on the calling thread, then stops the provider
     * on a new thread; it runs from onDestroy, shutdown and onTaskRemoved, so it can run more than
     * once.
     */
    private fun cleanUp() {
        try {
            ServiceUtil.prepareStop()
            MessageDatabase.getInstance(this).flush()
            DataHelper.getInstance(this).close()
            object : Thread() {
                override fun run() {
                    val sip = sipProvider
                    if (sip != null) {
                        sip.stop(false)
                    }
                }
            }.start()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    var outgoingCallReceiver: BroadcastReceiver = OutgoingCallReceiver()

    /**
     * Restarts networking when the local IP differs from the provider's and is not loopback,
     * unless registrationState is -1. The reconnect goes through StartupTask on one thread and the
     * refresh runs on another, with no ordering between them.
     */
    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    val newIP = ByteArray(NetworkUtil.getLocalIpAddress())
                    Logger.trace("networkChangeReceiver: oldIP: " + SIPProvider.localIp + " newIP: " + newIP)
                    if (newIP != SIPProvider.localIp
                        && newIP.toString() != "127.0.0.1"
                    ) {
                        if (registrationState == -1) {
                            return
                        }
                        val reconnectTask = NetworkReconnectTask(this@DialerService)
                        val startupWrapper = StartupTask(this@DialerService, reconnectTask)
                        Thread(startupWrapper).start()
                        Thread(NetworkRefreshTask(this@DialerService)).start()
                    }
                }
            } catch (e: java.lang.Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Set by onStunProcessed; lets GET_REGISTRATION_STATUS replay STUN handling for screens opened
     * later.
     */
    var stunProcessed: Boolean = false

    /**
     * Carries sender and content so the message notification can be posted to the handler thread.
     */
    inner class MessageNotifier : Runnable {
        var sender: String? = null
        var content: String? = null

        override fun run() {
            notifyGroupEvent(sender, content)
        }
    }

    /**
     * Reads every phone entry, keeps digits only ("+1 (555) 010-2000" becomes "15550102000") and
     * skips entries with no digits. It then loads lastContacts from the serialized
     * LAST_CONTACT.txt, using an empty list on any failure, and wakes a waiter on contactsLock.
     */
    private inner class ContactLoader : AsyncTask<Void, Void, Void>() {
        protected override fun onPreExecute() {
            super.onPreExecute()
        }

        protected override fun doInBackground(vararg voids: Void?): Void? {
            val contactMap = ContactMap<String, String>()

            try {
                val resolver = contentResolver
                if (null != resolver) {
                    val cursor = resolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, null, null, null
                    )

                    if (cursor != null) {
                        val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                        var number: String

                        while (cursor.moveToNext()) {
                            number = if (cursor.getString(numberIndex) != null) {
                                cursor.getString(numberIndex).replace("\\D".toRegex(), "")
                            } else {
                                ""
                            }
                            if (number.isNotEmpty()) {
                                contactMap.add(number, cursor.getString(nameIndex))
                            }
                        }
                        cursor.close()
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }

            // The whole map is swapped in at once, so readers see either the old map or the full
            // new one.
            DialerService.contactMap = contactMap
            try {
                val `in` = ObjectInputStream(
                    openFileInput("LAST_CONTACT.txt")
                )
                @Suppress("UNCHECKED_CAST")
                lastContacts = `in`.readObject() as List<String>
                `in`.close()
            } catch (e: IOException) {
                lastContacts = ArrayList()
            } catch (e: Exception) {
                lastContacts = ArrayList()
            }

            try {
                // notify must be called while holding the monitor, otherwise it throws
                // IllegalMonitorStateException; it wakes at most one waiting thread.
                synchronized(contactsLock) { contactsLock.notify() }
            } catch (e: Exception) {
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
        }
    }

    /**
     * Nested rather than inner, so it reaches the service through instance, and every code except
     * 7 throws if the service is gone. Codes 1, 2, 13, 14 and 15 need a String in obj; 1 and 15
     * start voice and video calls, 13 dials directly, 14 uses call-through, 10 rejects, 11
     * re-registers, and 12 does nothing.
     */
    private class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: android.os.Message) {
            when (msg.what) {
                1 -> startCall(instance!!, msg.obj as String, 0)
                2 -> startSms(instance!!, msg.obj as String)
                3 -> showImNotAvailable(instance!!)
                13 -> {
                    val number = msg.obj as String
                    instance!!.dialDirect(number)
                }
                14 -> {
                    val number = msg.obj as String
                    instance!!.startCallThrough(number)
                }
                15 -> startCall(instance!!, msg.obj as String, 1)
                7 -> if (instance != null) {
                    ServiceUtil.prepareStop()
                    instance!!.stopSelf()
                    Logger.info("service stopped")
                }
                10 -> rejectCall(instance!!)
                11 -> {
                    instance!!.updateBalance("")
                    if (instance!!.sipProvider != null) {
                        instance!!.sipProvider!!.startRegistration()
                    }
                }
                12 -> {
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Used here only as the default of the companion's dialer field.
     */
    enum class Dialer {
        EXPRESS, LITE, PLUS, SILVER
    }

    /**
     * Used here only as the default of the companion's dialerType field.
     */
    enum class DialerType {
        EXPRESS_GOLD, EXPRESS_PLATINUM, LITE_GOLD, LITE_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, SILVER_GOLD, TEST, AIRTEL
    }

    /**
     * Signup request 100 and voice-call request 102 are sent on the handler thread when posted by
     * dialerGuiReceiver.
     */
    var signupRunnable: Runnable = Runnable { sipProvider!!.sendSignupRequest(100, null) }

    var voiceCallRunnable: Runnable = Runnable { sipProvider!!.sendSignupRequest(102, null) }

    /**
     * Reads status and note from preferences; an empty note becomes the capitalized status for
     * available, busy or away, and stays empty for other values.
     */
    var presenceRunnable: Runnable = Runnable {
        // GET Preferences
        val presence = prefs!!.getString("presence_status", "available")
        var note = prefs!!.getString("presence_note", "")
        if (note!!.isEmpty()) {
            when (presence) {
                "available" -> note = "Available"
                "busy" -> note = "Busy"
                "away" -> note = "Away"
            }
        }
        sipProvider!!.publishPresence(presence, note)
    }

    /**
     * Creates the provider on first use and reuses it afterwards, calling start on each restart.
     */
    inner class SipStarter : Runnable {
        override fun run() {
            if (sipProvider == null) {
                sipProvider = SIPProvider(this@DialerService)
            }
            sipProvider!!.start()
        }
    }

    /**
     * inCall is true in any non-idle state; the provider's GSM-active flag changes only on
     * off-hook and idle while the SIP call is in the _200_OK state, and ringing leaves it
     * unchanged.
     */
    private inner class CallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            inCall = state != TelephonyManager.CALL_STATE_IDLE
            if (state == TelephonyManager.CALL_STATE_OFFHOOK
                && sipProvider != null && SIPProvider.callState == CallState._200_OK
            ) {
                sipProvider!!.isGsmCallActive = true
            } else if (state == TelephonyManager.CALL_STATE_IDLE
                && sipProvider != null && SIPProvider.callState == CallState._200_OK
            ) {
                sipProvider!!.isGsmCallActive = false
            }
        }
    }

    /**
     * Static state shared with other classes, outliving any single service instance.
     */
    companion object {
        /**
         * Volatile so a write on one thread is visible to readers on others; onDestroy clears it.
         */
        @Volatile
        @JvmField
        var running: Boolean = false

        /**
         * One-shot gate: false lets the next native outgoing call pass unintercepted, after which
         * newOutgoingCallReceiver sets it back to true.
         */
        var allowOutgoingCall: Boolean = true
        var appVersion: String? = null
        @JvmField
        var instance: DialerService? = null
        @Volatile
        var contactMap: ContactMap<String, String>? = null
        @JvmField
        var dialer: Dialer = Dialer.EXPRESS
        @JvmField
        var dialerType: DialerType = DialerType.EXPRESS_PLATINUM
        @Volatile
        var lastContacts: List<String> = ArrayList()
        /**
         * Prevents onStunProcessed from launching signup more than once per service creation.
         */
        var autoProvisioned: Boolean = false
        /**
         * Monitor that ContactLoader notifies once contacts are loaded.
         */
        @JvmField
        var contactsLock: Object = Object()
        @Volatile
        @JvmField
        var registrationState: Int = 0
        /**
         * One-shot flag that newOutgoingCallReceiver resets after letting a native call through.
         */
        @JvmField
        var skipOutgoingCall: Boolean = false
        var inCall: Boolean = false
        @JvmField
        var networkType: Int = 0
        @JvmField
        var signalingExtension: Int = 0

        /**
         * Does nothing when there is no provider or registration is locked. Otherwise it stops and
         * unregisters, unpublishes presence, updates the GUI, waits 500 ms, clears the flags,
         * tells splash and messaging screens to exit, waits 250 ms and stops the service. It runs
         * on the handler thread, so the sleeps block only that thread.
         */
        fun pauseRegistration(service: DialerService) {
            if (service.sipProvider != null && !SIPProvider.registrationLocked) {
                ServiceUtil.prepareStop()
                Logger.debug("Pausing registration...")
                service.sipProvider!!.stopRegistration()
                service.sipProvider!!.sendRegister(0)
                service.sipProvider!!.unpublish()
                service.broadcastRegistrationState(false)
                service.broadcastDisplayStatus(service.getStatusText(2))
                service.updateBalance("")
                try {
                    Thread.sleep(500)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                SIPProvider.registered = false
                SIPProvider.published = false
                val intent = IntentFactory.createIntent("splash_intent", "exit", "exit")
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent)
                val messageIntent = Intent("com.elvalio.itelmobiledialer.messageintent")
                messageIntent.putExtra("exit", "exit")
                LocalBroadcastManager.getInstance(service).sendBroadcast(messageIntent)
                try {
                    Thread.sleep(250)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                service.stopSelf()
            }
        }

        @JvmStatic
        fun onPushReceived(service: DialerService) {
            try {
                @Suppress("DEPRECATION")
                val lock = (service.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:")
                lock.acquire()
                if (service.sipProvider != null
                    && !SIPProvider.getDialerConfig()!!.isSwitchIpIntAndPortInvalid()
                ) {
                    Logger.info("GOT_PUSH sending registration")
                    service.sipProvider!!.sendRegister(60)
                }
                if (service.sipProvider != null && service.sipProvider!!.isInitialized()
                    && service.sipProvider!!.isRegistrationPaused()
                ) {
                    Logger.info("GOT_PUSH resuming registration")
                    service.sipProvider!!.resumeRegistration()
                } else if (service.sipProvider == null || !service.sipProvider!!.isActive()) {
                    Logger.info("GOT_PUSH restarting SIPProvider")
                    service.restartSipProvider()
                }
                lock.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Always shows one toast: IM disabled or registered both give the unavailable text, and
         * unregistered gives the not-registered text.
         */
        fun showImNotAvailable(service: DialerService) {
            if (!SIPProvider.getDialerConfig()!!.IM) {
                Toast.makeText(service, R.string.im_not_available, Toast.LENGTH_LONG).show()
                return
            }
            (if (!SIPProvider.registered)
                Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG)
            else
                Toast.makeText(service, R.string.im_not_available, Toast.LENGTH_LONG)).show()
        }

        /**
         * Unregistered shows a toast; a missing provider or SMS server does nothing; a non-zero
         * server port opens the SMS composer; port 0 shows the missing-SMS prompt.
         */
        fun startSms(service: DialerService, sendTo: String?) {
            val toast: Toast
            if (!SIPProvider.registered) {
                toast = Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG)
            } else {
                if (service.sipProvider == null || SIPProvider.smsServerAddress == null) {
                    return
                }
                if (SIPProvider.smsServerAddress.port != 0) {
                    val intent = Intent(service, NewSMSActivity::class.java)
                    intent.putExtra("to1", sendTo)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    service.startActivity(intent)
                    return
                }
                toast = Toast.makeText(
                    service,
                    service.getText(R.string.sms_missing_prompt),
                    Toast.LENGTH_LONG
                )
            }
            toast.show()
        }

        /**
         * "+441234" becomes "441234" and "00441234" becomes "441234". Other numbers are formatted
         * with the dial code of the SIM country (ISO code in lower case); if formatting left the
         * number unchanged and it lacks that dial code, the dial code is prefixed. An unknown
         * country or a parse failure returns the number unchanged.
         */
        fun toInternationalNumber(number: String, countryIso: String): String {
            val prefixLength: Int
            if (number.startsWith("+")) {
                prefixLength = 1
            } else {
                if (!number.startsWith("00")) {
                    val country = CountryList.countriesByIsoCode[countryIso.lowercase(Locale.getDefault())]
                    try {
                        val formatted = NetworkUtil.formatWithCountryCode(Integer.parseInt(country!!.dialCode), number)
                        return if (number == formatted && !formatted.startsWith(country.dialCode))
                            country.dialCode + number
                        else
                            formatted
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return number
                    }
                }
                prefixLength = 2
            }
            return number.substring(prefixLength)
        }

        @JvmStatic
        fun startCall(service: DialerService, number: String?, callType: Int) {
            var callStatus = 0
            try {
                val sip = service.sipProvider
                if (sip != null) {
                    callStatus = sip.getCallStatus()
                    service.sipProvider!!.callType = callType
                }
                if (callStatus != 0) {
                    if (callStatus == 1) {
                        AcceptCallThread(service).start()
                    }
                } else {
                    service.placeCall(number)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Rejection runs on its own thread so the caller is not blocked.
         */
        fun rejectCall(service: DialerService) {
            RejectCallThread(service).start()
        }
    }
}
