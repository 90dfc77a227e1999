/*
 * Sets up shared services when the app process starts and hands them out to the rest of the app.
 * onCreate works in a fixed order: it publishes the singleton, prepares preferences, creates the
 * auth user and stores the application context, registers the notification channel, builds the
 * Room database with its migrations, sets HTTP header values, then initializes OAuth and VoipLib.
 * The database and auth manager getters read lateinit fields, so they work only after onCreate.
 * Analytics and the tracker are created lazily on first access. Companion fields are static and
 * shared by every caller of instance.
 */
package net.calmelor.intercom

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.firebase.analytics.FirebaseAnalytics
import com.taldador.OAuthInitializer
import com.taldador.auth.OAuthManager
import net.calmelor.intercom.commoncode.ServiceGenerator
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.commoncode.analytics.FireBaseTracker
import net.calmelor.intercom.commoncode.room.IntercomDatabase
import net.calmelor.intercom.firebase.FirebaseManager
import net.calmelor.intercom.oauth.OAuthConstants
import net.calmelor.intercom.preferences.Preferences
import net.calmelor.intercom.utils.Utils
import net.calmelor.intercom.voip.VoipEvents
import net.calmelor.intercom.voip.VoipSettings
import net.calmelor.voiplib.VoipLib

class MainApplication : MultiDexApplication() {

    /**
     * The getter is synchronized on this Application object and the setter is private. The value
     * is assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @get:Synchronized
    lateinit var authUser: AuthUser
        private set

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private lateinit var _authManager: OAuthManager

    private lateinit var mDataBase: IntercomDatabase


    /**
     * Each migration covers one version step. Room chains them, so a version 1 database upgraded
     * to 4 runs 1→2, 2→3 and 3→4 in that order.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE entrances ADD COLUMN ARCHIVE TEXT")
        }
    }
    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // DEFAULT 0 is needed because SQLite rejects adding a NOT NULL column without a
            // default value.
            database.execSQL("ALTER TABLE entrances ADD COLUMN ARCHIVE_ACCESS INTEGER DEFAULT 0 NOT NULL")
        }
    }
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Recreate the table empty, then add the new columns
            database.execSQL("CREATE TABLE backup (id INTEGER PRIMARY KEY NOT NULL, ENTRANCE_UID TEXT NOT NULL, TITLE TEXT NOT NULL, VIDEO TEXT NOT NULL, CALL TEXT NOT NULL, OPEN_BUTTON TEXT NOT NULL, ARCHIVE TEXT DEFAULT NULL, ARCHIVE_ACCESS INTEGER NOT NULL, expiredDate INTEGER NOT NULL)")
            // Dropping and then renaming leaves the new table under the name entrances, which the
            // later ALTER statements and Room expect.
            database.execSQL("DROP TABLE entrances")
            database.execSQL("ALTER TABLE backup RENAME TO entrances")
            database.execSQL("ALTER TABLE entrances ADD COLUMN ADDRESS TEXT DEFAULT NULL")
            database.execSQL("ALTER TABLE entrances ADD COLUMN SNAPSHOT_URLS TEXT DEFAULT NULL")
            database.execSQL("ALTER TABLE entrances ADD COLUMN RTSP_LIST TEXT DEFAULT NULL")
        }
    }


    val database: IntercomDatabase
        get() = mDataBase

    /**
     * Synchronized so that two threads making the first call at once cannot both pass the null
     * check and create two FirebaseAnalytics objects.
     */
    @get:Synchronized
    val analytics: FirebaseAnalytics
        get() {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            }
            return mFirebaseAnalytics!!
        }

    /**
     * The cached tracker lives in the companion object, so it outlives this instance. It is built
     * from mContext, which stays null until onCreate runs.
     */
    val analyticTracker: AppAnalyticTracker
        get() {
            if (mAnalyticTracker == null)
                mAnalyticTracker = AppAnalyticTracker(FireBaseTracker(mContext))
            return mAnalyticTracker!!
        }

    val authManager: OAuthManager
        get() = _authManager

    override fun onCreate() {
        super.onCreate()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        appInstance = this
        LifecycleMediator.instance().addObserver()
        FirebaseManager.init()
        Preferences.instance().setContext(applicationContext)
        Preferences.instance().storeDefaultPrefs()

        authUser = AuthUser()
        // This must run before createNotificationChannel, which dereferences mContext with !!.
        // Swapping the two would throw a NullPointerException.
        mContext = applicationContext

        createNotificationChannel()

        val room: RoomDatabase.Builder<IntercomDatabase> = Room.databaseBuilder<IntercomDatabase>(
            applicationContext,
            IntercomDatabase::class.java, "database"
        ).addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).addMigrations(MIGRATION_3_4)
        // Migrations run when Room first opens the database, not at build time.
        mDataBase = room.build()

        ServiceGenerator.USER_AGENT = "okhttp/3.8.0 intercom/" + Utils.getAppVersion(this)
        ServiceGenerator.DEVICE_ID = Utils.getDeviceId(this)

        OAuthInitializer.init(applicationContext, OAuthConstants())
        _authManager = OAuthManager.getInstance(applicationContext)

        VoipLib.init(this, VoipSettings(this), VoipEvents())
    }

    /**
     * Runs before onCreate. MultiDex.install makes classes in the secondary dex files loadable on
     * devices without native multidex support.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    private fun createNotificationChannel() {
        val notificationManager =
            getApplicationContext().getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // NotificationChannel exists only from API 26. On older versions no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = mContext!!.getString(R.string.channel_name_entrance)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("intercom_entrance", name, importance)
            channel.description = mContext!!.getString(R.string.channel_description_entrance)
            // A null sound makes the channel silent. Vibration is enabled, but the pattern holds a
            // single zero wait with no vibrate segment after it.
            channel.setSound(null, null)
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(0)
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        private val TAG = MainApplication::class.java.simpleName
        private var appInstance: MainApplication? = null
        private const val METRIC_API_KEY = "YOUR_METRIC_API_KEY"
        private var mAnalyticTracker: AppAnalyticTracker? = null
        private var mContext: Context? = null

        @JvmStatic
        val instance: MainApplication
            get() {
                // Returns the object stored in onCreate. Before that, it constructs and caches a
                // new MainApplication on which onCreate was never called.
                if (appInstance == null) {
                    appInstance = MainApplication()
                }
                return appInstance!!
            }
    }
}
