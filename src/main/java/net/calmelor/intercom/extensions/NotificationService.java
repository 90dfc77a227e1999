/*
 * Foreground service that keeps an ongoing notification with door-opening buttons. Its compact
 * view shows the first saved entrance and its expanded view fills three entrance rows. The update
 * action starts the foreground notification, reads the entrances stored for the notification and
 * rebuilds both views, or stops the service when none are stored. Other actions are taps whose
 * action string carries a view id, a layout type and an entrance uid. The matching button goes to
 * processing, then to open or error once the server replies, and back to default after six
 * seconds. The builder and the two layouts are shared state; each state change mutates a layout
 * and reposts it under one notification id.
 */
package net.calmelor.intercom.extensions;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.calmelor.intercom.MainApplication;
import net.calmelor.intercom.R;
import net.calmelor.intercom.api.TdApi;
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker;
import net.calmelor.intercom.commoncode.models.TdApi.Entrances;
import net.calmelor.intercom.preferences.ExtensionsPreferences;
import net.calmelor.intercom.utils.ExtensionsUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationService extends Service {

    private Context mContext;
    private NotificationCompat.Builder mBuilder;
    /**
     * Both layouts are created in updateNotification and kept for later taps, which pick one by
     * layout type.
     */
    private RemoteViews smallLayout;
    private RemoteViews bigLayout;
    private NotificationManager mNotificationManager;
    private List<ItemIdsModel> mIdsList;
    /**
     * Ids for the compact view: its own button id combined with the first row's title, address and
     * parent ids.
     */
    private ItemIdsModel mSmallIds;
    private boolean mDestroyed;
    /**
     * A single id for every post, so each notify replaces the same notification instead of adding
     * another.
     */
    public static final int ENTRANCE_NOTIFY_ID = 4;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The small icon is set here too, since startForeground posts the builder before show().
        mBuilder = new NotificationCompat.Builder(mContext, "intercom_entrance")
                .setSmallIcon(R.drawable.ic_notification);
        mIdsList = new ArrayList<>();

        mIdsList.add(new ItemIdsModel(R.id.entrance_button1, R.id.entrance_title1,
                R.id.entrance_address1, R.id.entrance_item1));
        mIdsList.add(new ItemIdsModel(R.id.entrance_button2, R.id.entrance_title2,
                R.id.entrance_address2, R.id.entrance_item2));
        mIdsList.add(new ItemIdsModel(R.id.entrance_button3, R.id.entrance_title3,
                R.id.entrance_address3, R.id.entrance_item3));

        mSmallIds = new ItemIdsModel(R.id.entrance_button_small, R.id.entrance_title1,
                R.id.entrance_address1, R.id.entrance_item1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored, and no action is read from it.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent.getAction().equals("net.calmelor.entrance.UPDATE_NOTIFICATION")) {
            // start() uses startForegroundService, so startForeground runs at once with the plain
            // builder, before any entrance data is read; updateNotification then replaces that
            // notification.
            startForeground(ENTRANCE_NOTIFY_ID, mBuilder.build());
            updateNotification();

        } else if (intent.getAction().equals("net.calmelor.entrance.STOP_NOTIFICATION")) {
            closeService();

        } else {
            // Tap actions: the view id and entrance uid pick the button and the door, and the
            // layout type picks which cached layout to change.
            int viewId = Integer.parseInt(ExtensionsUtils.getActionInfo(intent.getAction(),
                    "FLAG_VIEW_ID"));
            String type = ExtensionsUtils.getActionInfo(intent.getAction(),
                    "FLAG_LAYOUT_TYPE");
            String entranceUid = ExtensionsUtils.getActionInfo(intent.getAction(),
                    "FLAG_ENTRANCE_UID");

            RemoteViews layout;
            // Any type other than BIG_LAYOUT, including SMALL_LAYOUT, uses the compact view.
            if (type.equals("BIG_LAYOUT")) {
                layout = bigLayout;
            } else {
                layout = smallLayout;
            }

            changeButtonState(ExtensionsUtils.PROCESSING_STATE, viewId, layout);
            openDoor(entranceUid, viewId, layout);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    private class setEntranceOpenDefaultTask extends TimerTask {

        private int mId;
        private RemoteViews mLayout;

        public setEntranceOpenDefaultTask(int viewId, RemoteViews layout) {

            mId = viewId;
            mLayout = layout;
        }

        @Override
        public void run() {
            changeButtonState(ExtensionsUtils.DEFAULT_STATE, mId, mLayout);
        }
    }

    private void openDoor(String entranceUid, final int viewId, final RemoteViews layout) {

        TdApi.exec().openEntrance(entranceUid).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // A 204 reply is the only success; every other status, and the network failure
                // below, ends in the error state.
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    AppAnalyticTracker.instance(MainApplication.getInstance())
                            .trackAction("entrance", "open success notification");
                    changeButtonState(ExtensionsUtils.OPEN_STATE, viewId, layout);
                    // After 6000 ms the same cached layout object is reset to default and
                    // reposted.
                    new Handler().postDelayed(new setEntranceOpenDefaultTask(
                            viewId, layout), 6000);
                } else {
                    AppAnalyticTracker.instance(MainApplication.getInstance())
                            .trackAction("entrance", "open fail notification");
                    changeButtonState(ExtensionsUtils.ERROR_STATE, viewId, layout);
                    new Handler().postDelayed(new setEntranceOpenDefaultTask(
                            viewId, layout), 6000);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                AppAnalyticTracker.instance(MainApplication.getInstance())
                        .trackAction("entrance", "open fail notification");
                changeButtonState(ExtensionsUtils.ERROR_STATE, viewId, layout);
                new Handler().postDelayed(new setEntranceOpenDefaultTask(
                        viewId, layout), 6000);
            }
        });
    }

    private void closeService() {
        // Removes the notification first, then stops the service, which leads to onDestroy.
        stopForeground(true);
        stopSelf();
    }

    public void show() {
        // Ongoing with the decorated style, so the system frame surrounds the custom views and the
        // notification stays until the service removes it.
        mBuilder.setCustomBigContentView(bigLayout).
                setShowWhen(false).
                setStyle(new NotificationCompat.DecoratedCustomViewStyle()).
                setSmallIcon(R.drawable.ic_notification).
                setChannelId("intercom_entrance").
                setAutoCancel(true).
                setOngoing(true).
                setPriority(NotificationCompat.PRIORITY_MAX);

        // The compact custom view is set only on API 22 and above; below that, only the expanded
        // view is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mBuilder.setCustomContentView(smallLayout);
        }
    }

    public void updateNotification() {

        ExtensionsPreferences prefs = new ExtensionsPreferences(
                mContext, ExtensionsPreferences.getNOTIFICATION());

        ArrayList<Entrances> list = prefs.getList();

        // With no stored entrances the service stops rather than showing an empty notification.
        if (list.isEmpty()) {
            closeService();
            return;
        }

        // Fresh layouts on each update drop old button states, and show() attaches them to the
        // builder before they are filled.
        smallLayout = new RemoteViews(mContext.getPackageName(),
                R.layout.entrance_notification_small_layout);
        bigLayout = new RemoteViews(mContext.getPackageName(),
                R.layout.entrance_notification_big_layout);

        show();

        inflateLayouts(list);
    }

    private void inflateLayouts(ArrayList<Entrances> list) {

            ExtensionsUtils.inflateLayout(mContext, bigLayout, list,
                    mIdsList, "BIG_LAYOUT");
            // The compact view gets only the first entrance; the expanded view is filled with
            // BIG_LAYOUT, the type onStartCommand matches to choose bigLayout.
            ExtensionsUtils.inflateOneItem(mContext, smallLayout, list.get(0),
                    mSmallIds, "SMALL_LAYOUT");

            // One notify after both views are filled posts the finished notification.
            mNotificationManager.notify(ENTRANCE_NOTIFY_ID, mBuilder.build());
    }

    // state: 0 default, 1 opened, 2 failed, 3 opening
    public void changeButtonState(int state, int viewId, RemoteViews layout) {

        // The builder keeps the layout objects set in show(), so rebuilding after mutating a
        // layout picks up the new button state. A reply or reset after the service stopped posts
        // nothing.
        if (mDestroyed) {
            return;
        }
        ExtensionsUtils.changeButtonState(mContext, state, viewId, layout);
        mNotificationManager.notify(ENTRANCE_NOTIFY_ID, mBuilder.build());
    }

    public static void start(Context context) {

        Intent intent = new Intent(context, NotificationService.class).
                setAction("net.calmelor.entrance.UPDATE_NOTIFICATION");
        // Starts the service in the foreground, which onStartCommand answers with startForeground
        // on the update action.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {

        Intent intent = new Intent(context, NotificationService.class).
                setAction("net.calmelor.entrance.STOP_NOTIFICATION");
        // A plain startService is enough here, since the service removes its notification and
        // stops itself on this action.
        context.startService(intent);
    }
}
