/*
 * Gathers helpers used across the app: device and system checks (lock state, focus, TV mode,
 * do-not-disturb, orientation), date parsing and formatting, a small file cache for the last
 * entrance photo, view animations and registration of this device with the backend. Many helpers
 * reach the app through MainApplication.instance instead of a passed Context, so they need the
 * application object to exist. Photo helpers share one private directory and file name, and the
 * last-call time helpers share one preferences file and key. Device registration reads the SIP
 * account and auth user, waits for the Firebase push token, then sends a map to TdApi.
 */
package net.calmelor.intercom.utils

import android.Manifest
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.raltetix.materialbanner.BannerInterface

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.calmelor.intercom.LifecycleMediator
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.Consts
import net.calmelor.intercom.firebase.FirebaseManager
import net.calmelor.voiplib.preferences.VoipPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Kotlin object, so one instance per process; members marked JvmStatic are static for Java
 * callers, while the others need Utils.INSTANCE from Java.
 */
object Utils {

    /**
     * Delegates to the lifecycle mediator singleton; nothing is cached here.
     */
    fun isAppFocused(): Boolean {
        return LifecycleMediator.instance().isAppFocused()
    }

    fun isDeviceLocked(): Boolean {
        val context: Context = MainApplication.instance.getApplicationContext()
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE)
                as KeyguardManager
        val isKeyguardRestricted = keyguardManager.inKeyguardRestrictedInputMode()
        // Result is true when the keyguard restricts input, and also when it does not but the
        // screen is non-interactive, so an unlocked device with the screen off counts as locked.
        return if (!isKeyguardRestricted) {
            // it is not locked, but maybe nobody is looking (by looking at the screen)
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isScreenOn = powerManager.isInteractive()
            !isScreenOn
        } else {
            // it is restricted, so it is locked for sure
            true
        }
    }

    @JvmStatic
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix check is case-sensitive. Example: manufacturer "samsung" and model "SM-G991B"
        // give "Samsung SM-G991B", while manufacturer "Nokia" and model "Nokia 3.4" give "Nokia
        // 3.4" without repeating the brand.
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else capitalize(manufacturer) + " " + model
    }

    @JvmStatic
    fun isMiUi(): Boolean {
        // Any non-empty first output line of the getprop query gives true; a null from an
        // IOException or an empty line gives false.
        val line: String? = getSystemProperty()
        return !TextUtils.isEmpty(line)
    }

    private fun getSystemProperty(): String? {
        var stdInput: BufferedReader? = null
        val propLine: String
        try {
            // Only the first line of the process output is read.
            val propProcess = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name")
            stdInput = BufferedReader(InputStreamReader(propProcess.getInputStream()), 1024)
            propLine = stdInput.readLine()
            stdInput.close()
        } catch (ex: IOException) {
            return null
        } finally {
            if (stdInput != null) {
                try {
                    stdInput.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return propLine
    }

    /**
     * The returned listener closes whichever banner it is attached to.
     */
    fun getBannerDismissListener(): BannerInterface.OnClickListener {
        return object : BannerInterface.OnClickListener {
            override fun onClick(bannerInterface: BannerInterface) {
                bannerInterface.dismiss()
            }
        }
    }

    fun getBannerRechargeListener(): BannerInterface.OnClickListener {
        return object : BannerInterface.OnClickListener {
            override fun onClick(bannerInterface: BannerInterface?) {
            }
        }
    }

    @JvmStatic
    fun saveDeviceInfo() {
        var token: String? = null
        val application=MainApplication.instance
        var sipUri: String? = ""
        var userId: Int = -1
        val auth = application.authUser.getAuth()
        VoipPreferences.sipAccount?.let {
            sipUri = it.uri
        }
        if (auth != null && userId == -1) {
            userId = auth.USER_ID
        }
        // userId starts at -1 as the unknown marker and only the auth record can replace it;
        // without a SIP URI or a user id nothing is sent.
        if (TextUtils.isEmpty(sipUri) || userId == -1) return
            // The coroutine only registers a listener on the push token task; the request is built
            // in onSuccess, which the Task API calls on the main thread when no executor is given.
            CoroutineScope(Dispatchers.IO).launch {
                FirebaseManager.pushTokenTask.addOnSuccessListener(
                    object : OnSuccessListener<InstanceIdResult> {
                        override fun onSuccess(instanceIdResult: InstanceIdResult) {
                            token = instanceIdResult.token
                            // This map goes to addUserDevices as it is, so its keys and values
                            // make up the registration payload.
                            val userDevices = HashMap<String, Any?>()
                            if (token != null) {
                                userDevices["sipUri"] = sipUri
                                userDevices["appId"] = MainApplication.instance
                                    .getApplicationContext().getPackageName()
                                userDevices["userId"] = userId
                                userDevices["pushToken"] = token!!
                                userDevices["platform"] = "android"
                                userDevices["deviceName"] = getDeviceName()
                                userDevices["deviceId"] = getDeviceId(MainApplication.instance.getApplicationContext())
                                TdApi.exec().addUserDevices(userDevices)
                                    .enqueue(object : Callback<String> {
                                        override fun onResponse(
                                            call: Call<String>,
                                            response: Response<String>,
                                        ) {
                                        }

                                        override fun onFailure(call: Call<String>, t: Throwable) {}
                                    })
                            }
                        }
                    })
            }
    }

    @JvmStatic
    fun showToast(message: String, length: Int) {
        Toast.makeText(MainApplication.instance.getApplicationContext(), message, length)
            .show()
    }

    @JvmStatic
    fun getDeviceId(context: Context): String {
        // ANDROID_ID from secure settings; the SuppressLint only silences the lint warning about
        // hardware identifiers.
        @SuppressLint("HardwareIds") val deviceId = Settings.Secure
            .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return deviceId
    }

    @JvmStatic
    fun vibrate(durationInMs: Long) {
        val context: Context = MainApplication.instance.getApplicationContext()
        val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(durationInMs)
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun parseISO8601(date: String): Date {
        // Needs exactly three millisecond digits and a literal trailing Z. Because Z is matched as
        // text, the UTC zone set next is what gives the result its offset, and an input ending in
        // "+02:00" or lacking milliseconds throws ParseException. A new formatter per call avoids
        // sharing SimpleDateFormat across threads.
        val parsedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        parsedDate.timeZone = TimeZone.getTimeZone("UTC")
        return parsedDate.parse(date)
    }

    @JvmStatic
    fun getAppVersion(context: Context): String {
        var version = ""
        // Returns "" when the package lookup throws NameNotFoundException.
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    @JvmStatic
    fun getGoogleAccount(context: Context): String {
        val accountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val accounts = accountManager.getAccountsByType("com.google")
        // Name of the first account of type com.google, or "" when none is registered.
        return if (accounts.size >= 1) {
            accounts[0].name
        } else ""
    }

    @JvmStatic
    private fun capitalize(s: String): String {
        if (TextUtils.isEmpty(s)) {
            return s
        }
        val arr = s.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase.append(c)
        }
        return phrase.toString()
    }

    @JvmStatic
    fun isDndEnabled(context: Context): Boolean {
        return try {
            // Any mode but 0 (priority only, total silence, alarms only) counts as enabled. A
            // missing setting returns false.
            val mode = android.provider.Settings.Global.getInt(
                context.getContentResolver(),
                   "zen_mode"
            )
            (mode != Consts.DeviceKeys.DND_OFF)
        } catch (e: Settings.SettingNotFoundException) {
            Timber.e(e,"DND error ")
            false
        }
    }

    /**
     * Only the television UI mode gives true; normal, car, watch and others give false.
     */
    fun isGoogleTV(): Boolean {
        val context: Context = MainApplication.instance
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    private fun getDefaultEntranceNoPhoto(context: Context): Bitmap {
        val bm = BitmapFactory.decodeResource(context.resources, R.drawable.no_photo)
        val bitmap = bm.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint()
        paint.color = Color.BLACK
        paint.textSize = 32f
        paint.textAlign = Paint.Align.CENTER
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        val text = context.resources.getString(R.string.cant_load)
        val canvas = Canvas(bitmap)
        canvas.drawText(text, (canvas.width / 2).toFloat(), 20f, paint)
        return bitmap
    }

    @JvmStatic
    fun isPhotoLoaded(context: Context, photo: Bitmap): Boolean {
        // Rebuilds the placeholder on each call and compares with sameAs, which needs equal size,
        // config and pixels; any difference, even only in config, counts as a loaded photo.
        return !getDefaultEntranceNoPhoto(context).sameAs(photo)
    }

    @JvmStatic
    fun saveBitmapToInternal(context: Context, bitmap: Bitmap?) {
        var bitmap = bitmap
        // A null bitmap stores the placeholder instead, so a later getBitmapFromInternal finds a
        // decodable file.
        if (null == bitmap) bitmap = getDefaultEntranceNoPhoto(context)
        val cw = ContextWrapper(context.applicationContext)
        // getDir creates the app-private directory when absent; each save overwrites the same
        // file.
        val directory = cw.getDir(IMAGE_DIRECTORY, Context.MODE_PRIVATE)
        val mypath = File(directory, PHOTO_NAME)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            // PNG ignores the quality value; exceptions are printed and swallowed, so callers get
            // no failure signal.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Closed in finally so the stream is released even when compress throws.
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun getBitmapFromInternal(context: Context): Bitmap? {
        var b: Bitmap? = null
        val cw = ContextWrapper(context.applicationContext)
        val directory = cw.getDir(IMAGE_DIRECTORY, Context.MODE_PRIVATE)
        val f = File(directory, PHOTO_NAME)
        try {
            // Returns null when the file does not exist, and decodeStream also returns null for
            // undecodable content; use closes the stream either way.
            b = FileInputStream(f).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return b
    }

    @JvmStatic
    fun setTimeToSharedPreferences(context: Context, date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val strDate: String = dateToString(
            date,
            DATE_PATTERN
        )
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes asynchronously; the stored text follows DATE_PATTERN, so readers must parse
        // it with that same pattern.
        pref.edit().putString(LAST_CALL_TIME, strDate).apply()
    }

    @JvmStatic
    fun getTimeFromSharedPreferences(context: Context): String? {
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns "" when no time has been saved yet.
        return pref.getString(LAST_CALL_TIME, "")
    }

    @JvmStatic
    fun parseToDate(strDate: String?, pattern: String): Calendar? {
        if (strDate == null) {
            return null
        }
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        cal.time = try {
            sdf.parse(strDate)
        } catch (e: ParseException) {
            return null
        }
        return cal
    }

    @JvmStatic
    fun dateToString(date: Date, pattern: String): String {
        val dateFormat: DateFormat = SimpleDateFormat(pattern, Locale.US)
        return dateFormat.format(date)
    }

    @JvmStatic
    fun getExpiredDate(strDate: String): Calendar {
        var cal = parseToDate(strDate, ISAPI_DATE_PATTERN)
        // Seven days before the parsed timestamp; the lenient Calendar normalizes negative days,
        // so day 3 minus 7 gives -4, meaning four days before the last day of the previous month
        // (the 26th after a 30-day month). A string not matching ISAPI_DATE_PATTERN makes
        // parseToDate return null and the !! throws NullPointerException.
        val date: Int = cal!!.get(Calendar.DATE) - 7
        cal.set(Calendar.DATE, date)
            return cal
        }

    @JvmStatic
    fun tryParseInt(value: String): Boolean {
        // "42" and "-7" give true; "4.2", " 42" and "3000000000", which is beyond Int range, give
        // false.
        return try {
            value.toInt()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    fun changeScreenOrientation(activity: FragmentActivity) {
        // Toggles by the current configuration, not the requested orientation: landscape requests
        // portrait, and anything else, including undefined, requests landscape.
        if (!isLandscapeEnable(activity)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @JvmStatic
    fun isLandscapeEnable(context: Context): Boolean {
        val orientation: Int = context.resources.configuration.orientation
        return (orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    fun slideUpAnimation(view: View) {
        // Made visible first so the view is drawn while it slides up from one own height below its
        // place; fillAfter keeps the end position. A view not yet laid out has height 0 and does
        // not move.
        view.visibility = View.VISIBLE
        val animate = TranslateAnimation(
            0F,  // fromXDelta
            0F,  // toXDelta
            view.height.toFloat(),  // fromYDelta
            0F
        ) // toYDelta
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    fun slideDownAnimation(view: View) {
        // Moves the view down by its own height over 500 ms; the visibility becomes GONE right
        // after the animation starts.
        val animate = TranslateAnimation(
            0F,  // fromXDelta
            0F,  // toXDelta
            0F,  // fromYDelta
            view.height.toFloat()
        ) // toYDelta
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)
        view.visibility = View.GONE
    }

    @JvmStatic
    fun getString(@StringRes id: Int): String {
        // Resolves the resource against the application, so the application configuration applies
        // rather than an activity's.
        return MainApplication.instance.getString(id)
    }

    @JvmStatic
    fun getHorizontalMargin(cardView: CardView): Int {
        val cornerRadius = cardView.radius
        val elevation: Float = cardView.maxCardElevation
        // (1 - cos 45°) ≈ 0.293 of the corner radius is the inset a rounded corner needs; max
        // elevation is added and the sum truncated. Example: radius 10 and max elevation 4 give 4
        // + 2.93 = 6.93, returned as 6.
        val cornerMargin = (1 - Math.cos(Math.toRadians(45.0))) * cornerRadius
        return (elevation + cornerMargin).toInt()
    }

    fun stringToDate(stringTime: String?): Calendar {
        // Parses with ISAPI_DATE_PATTERN; text that fails to parse gives the current time instead
        // of an error.
        val sdf = SimpleDateFormat(ISAPI_DATE_PATTERN, Locale.getDefault())
        var time = Calendar.getInstance()
        try {
            time.time = sdf.parse(stringTime)
        } catch (e: ParseException) {
            time = Calendar.getInstance()
        }
        return time
    }

    fun showRequestPermission(activity: Activity){
        // Requests phone-state and record-audio together through Dexter. When a rationale would be
        // shown the request is cancelled, and onSameThread delivers the callbacks on the calling
        // thread.
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    token.cancelPermissionRequest()
                }
            }).onSameThread()
            .check()
    }

    fun getVersionCode(): Int = 2021040915


    /**
     * Pattern for call archive timestamps: day first, 24-hour clock.
     */
    const val CALL_ARCH_PATTERN: String = "dd.MM.yyyy HH:mm"
    const val ENTRANCE_UID_KEY: String = "entrance_uid_key"
    /**
     * HTTP success and not-found status codes.
     */
    const val STATUS_OK: Int = 200
    const val STATUS_NOT_FOUND: Int = 404
    private val TAG = Utils::class.java.getSimpleName()
    /**
     * Directory and file name shared by saveBitmapToInternal and getBitmapFromInternal; changing
     * either leaves an earlier saved photo unreachable.
     */
    val IMAGE_DIRECTORY = "imageDir"
    val PHOTO_NAME = "last_photo.jpg"
    /**
     * Preferences file and key shared by the last-call time setter and getter.
     */
    val PREFS_NAME = "app_prefs"
    val LAST_CALL_TIME = "last_call_time"
    val DATE_PATTERN: String = "dd:MM:yyyy-HH:mm"
    /**
     * Pattern used by getExpiredDate and stringToDate to parse timestamps.
     */
    val ISAPI_DATE_PATTERN: String = "yyyy-MM-dd HH:mm:ss"
    /**
     * Mutable process-wide flag starting at true; readers see whatever was last assigned anywhere
     * in the app.
     */
    var isNeededAuthByIp: Boolean = true

}
