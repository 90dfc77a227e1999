/*
 * Home-screen widget with three entrance rows, each with a button that asks the server to open
 * that door. A platform update broadcast first pushes a spinner to every instance. The base
 * provider then calls onUpdate, which fills each instance from the entrances stored in widget
 * preferences or, when none are stored, from a list fetched from the server. Any other unknown
 * action is read as a tap whose action string carries a view id and an entrance uid. The tapped
 * button goes to processing, then to open or error once the server replies, and back to default
 * six seconds later. The error row's button and any resize reload all instances through
 * globalUpdate.
 */
package net.calmelor.intercom.extensions;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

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

public class AppWidget extends AppWidgetProvider {

    private static final String TAG = AppWidget.class.getSimpleName();
    /**
     * Actions starting with this prefix are the platform's own widget broadcasts and are passed to
     * the base provider; every other action is handled here.
     */
    private final String DEFAULT_WIDGET_ACTIONS_PREFIX = "android.appwidget.action.";

    private final String ACTION_CLICK_UPDATE = "ACTION_CLICK_UPDATE";
    /**
     * Height threshold in dp, the unit of OPTION_APPWIDGET_MIN_HEIGHT; at or below it the widget
     * is treated as short and keeps only the first entrance row.
     */
    private final int CELL = 60;

    /**
     * View ids of the three entrance rows in display order; index 0 is the row kept on a short
     * widget, and showLoading and miniAdapt address rows by these indices.
     */
    private ArrayList<ItemIdsModel> mIdsList;

    public AppWidget() {
        mIdsList = new ArrayList<>();
        mIdsList.add(new ItemIdsModel(R.id.entrance_button1, R.id.entrance_title1,
                R.id.entrance_address1, R.id.entrance_item1));
        mIdsList.add(new ItemIdsModel(R.id.entrance_button2, R.id.entrance_title2,
                R.id.entrance_address2, R.id.entrance_item2));
        mIdsList.add(new ItemIdsModel(R.id.entrance_button3, R.id.entrance_title3,
                R.id.entrance_address3, R.id.entrance_item3));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Нет нужды в этом
    }

    @Override
    public void onDisabled(Context context) {
        // Нет нужды в этом
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Platform broadcasts, including the update sent by globalUpdate, go through the base
        // provider, which dispatches them to onUpdate and onAppWidgetOptionsChanged.
        if (intent.getAction().startsWith(DEFAULT_WIDGET_ACTIONS_PREFIX)) {

            if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                // Every instance switches to the spinner with its rows hidden before the
                // per-instance rebuild, so old rows are not shown while entrances load.
                showLoading(context, null);
            }
            super.onReceive(context, intent);
        }
        else if (intent.getAction().equals(ACTION_CLICK_UPDATE)) {
            // Fired by the error row's button; it reloads every instance through a fresh update
            // broadcast rather than rebuilding here.
            globalUpdate(context);
        }
        else {
            // Any other action is a tap on an entrance button; the action string carries the view
            // id and entrance uid as flags that ExtensionsUtils.getActionInfo reads.
            RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.widget);

            int viewId;
            try {
                viewId = Integer.parseInt(ExtensionsUtils.getActionInfo(intent.getAction(), "FLAG_VIEW_ID"));
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getLocalizedMessage());
                return;
            }
            String entranceUid = ExtensionsUtils.getActionInfo(intent.getAction(), "FLAG_ENTRANCE_UID");

            // Processing is shown before the request is queued; openDoor later replaces it with
            // the open or error state.
            changeButtonState(context, ExtensionsUtils.PROCESSING_STATE, viewId, layout);
            openDoor(context, entranceUid, viewId, layout);
        }
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The order is fill, attach the retry intent, then push; the asynchronous branch of
        // inflateWidget later pushes this same layout object again to all instances.
        inflateWidget(context, remoteViews, appWidgetId);
        setUpdateActionOnClick(context, remoteViews);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    private boolean isEnoughSpace(AppWidgetManager appWidgetManager, int appWidgetId) {

        // Example: a minimum height of 110 is above CELL and returns true, so all rows may show; a
        // height of 60 or less returns false.
        int minHeight = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        if (minHeight > CELL) {
            return true;
        }
        return false;
    }

    private void openDoor(Context context, String entranceUid, final int viewId,
                          final RemoteViews layout) {

        TdApi.exec().openEntrance(entranceUid).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Only a 204 No Content reply counts as opened; any other status, even 200, takes
                // the failure branch.
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    AppAnalyticTracker.instance(MainApplication.getInstance())
                            .trackAction("entrance", "open success widget");
                    changeButtonState(context, ExtensionsUtils.OPEN_STATE, viewId, layout);
                    // After 6000 ms the same view id and layout are reset to default; the
                    // TimerTask is posted to a Handler as a plain Runnable, not scheduled on a
                    // Timer.
                    new Handler().postDelayed(new setEntranceOpenDefaultTask(
                            context, viewId, layout), 6000);
                } else {
                    AppAnalyticTracker.instance(MainApplication.getInstance())
                            .trackAction("entrance", "open fail widget");
                    changeButtonState(context, ExtensionsUtils.ERROR_STATE, viewId, layout);
                    new Handler().postDelayed(new setEntranceOpenDefaultTask(
                            context, viewId, layout), 6000);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                AppAnalyticTracker.instance(MainApplication.getInstance())
                        .trackAction("entrance", "open fail widget");
                // A network error ends the same way as a rejected reply: error state first, then a
                // reset after six seconds.
                changeButtonState(context, ExtensionsUtils.ERROR_STATE, viewId, layout);
                new Handler().postDelayed(new setEntranceOpenDefaultTask(
                        context, viewId, layout), 6000);
            }
        });
    }

    // state: 0 default, 1 opened, 2 failed, 3 opening
    public void changeButtonState(Context context, int state, int viewId,
                                  RemoteViews layout) {
        // Every state change is pushed to all widget instances, not only the one that was tapped.
        // The layout carries only the button state, so it is applied over the shown views.
        ExtensionsUtils.changeButtonState(context, state, viewId, layout);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, AppWidget.class)), layout);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Resizing reloads every instance, not only the resized one, so the row count is
        // recomputed from the new minimum height.
        globalUpdate(context);
    }

    /**
     * Runnable that returns one button to its default state, using the context and layout captured
     * from the open attempt.
     */
    private class setEntranceOpenDefaultTask extends TimerTask {

        private int mId;
        private Context mContext;
        private RemoteViews mLayout;

        public setEntranceOpenDefaultTask(Context context, int viewId, RemoteViews layout) {

            mId = viewId;
            mContext = context;
            mLayout = layout;
        }

        @Override
        public void run() {
            changeButtonState(mContext, ExtensionsUtils.DEFAULT_STATE, mId, mLayout);
        }
    }

    /**
     * Shows the spinner and hides the three entrance rows, the overflow text and the error row on
     * the given layout of one widget; without one, builds its own layout and pushes it to all
     * instances.
     */
    private void showLoading(Context context, RemoteViews layout) {

        RemoteViews loadingLayout = layout != null ? layout : new RemoteViews(context.getPackageName(),
                R.layout.widget);

        loadingLayout.setViewVisibility(R.id.widget_loading, View.VISIBLE);
        loadingLayout.setViewVisibility(mIdsList.get(0).getParent(), View.GONE);
        loadingLayout.setViewVisibility(mIdsList.get(1).getParent(), View.GONE);
        loadingLayout.setViewVisibility(mIdsList.get(2).getParent(), View.GONE);
        loadingLayout.setViewVisibility(R.id.text_continue, View.GONE);
        loadingLayout.setViewVisibility(R.id.error_info_item, View.GONE);

        if (layout == null) {
            update(context, loadingLayout);
        }
    }

    private void setUpdateActionOnClick(Context context, RemoteViews layout) {

        Intent update = new Intent(context, AppWidget.class);
        update.setAction(ACTION_CLICK_UPDATE);

        PendingIntent updateWidget = PendingIntent.getBroadcast(context, 0, update, 0);
        // Only the error row's button gets this intent; its tap comes back to onReceive as
        // ACTION_CLICK_UPDATE.
        layout.setOnClickPendingIntent(R.id.error_button, updateWidget);
    }

    private void hideLoading(RemoteViews layout) {

        layout.setViewVisibility(R.id.widget_loading, View.GONE);
    }

    private void inflateWidget(Context context, RemoteViews layout, int appWidgetId) {

        try {
            ExtensionsPreferences preferences = new ExtensionsPreferences(
                    context, ExtensionsPreferences.getWIDGET());

            // The spinner is set on this instance's own layout and not pushed here; the caller
            // pushes it together with the contents.
            showLoading(context, layout);

            // Stored entrances are shown without a network call; an empty list falls back to
            // fetching from the server.
            final ArrayList<Entrances> list = preferences.getList();

            if (!list.isEmpty()) {

                ExtensionsUtils.inflateLayout(context, layout, list, mIdsList, "WIDGET_LAYOUT");
                AppWidgetManager manager = AppWidgetManager.getInstance(context);

                // With a single entrance miniAdapt is skipped, so the overflow text stays hidden
                // when there is nothing more to show. With two or more on a short widget, only the
                // first row remains.
                if (!isEnoughSpace(manager, appWidgetId) && list.size() > 1) {
                    miniAdapt(layout);
                } else {
                    maxAdapt(layout);
                }

                hideLoading(layout);

            } else {

                // The reply arrives after updateAppWidget has already pushed this layout with the
                // spinner showing, so every branch below ends by pushing the layout again.
                TdApi.exec().getEntrancesList().enqueue(new Callback<List<Entrances>>() {
                    @Override
                    public void onResponse(Call<List<Entrances>> call,
                                           Response<List<Entrances>> response) {

                        if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                            ExtensionsUtils.inflateLayout(context, layout, (ArrayList<Entrances>) response.body(),
                                    mIdsList, "WIDGET_LAYOUT");

                            AppWidgetManager manager = AppWidgetManager.getInstance(context);

                            if (!isEnoughSpace(manager, appWidgetId) && response.body().size() > 1) {
                                miniAdapt(layout);
                            } else {
                                maxAdapt(layout);
                            }
                        }
                        else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // A 401 gets its own message, and every other failed status shares the
                            // generic loading error.
                            showErrorMsg(layout, context.getString(R.string.widget_auth_error));
                        }
                        else {
                            showErrorMsg(layout, context.getString(R.string.widget_error_loading));
                        }
                        hideLoading(layout);
                        // The layout goes to every instance of this provider, not only
                        // appWidgetId, so instances of different sizes all receive the layout
                        // built for this one.
                        update(context, layout);
                    }

                    @Override
                    public void onFailure(Call<List<Entrances>> call, Throwable t) {

                        showErrorMsg(layout, context.getString(R.string.widget_error_loading));
                        hideLoading(layout);
                        update(context, layout);
                    }
                });
            }

        } catch (Exception e) {
            // Any exception while reading preferences or filling rows shows the error row; if
            // showLoading already ran, its spinner stays because hideLoading is skipped.
            showErrorMsg(layout, context.getString(R.string.widget_error_loading));
        }
    }

    private void showErrorMsg(RemoteViews layout, String message) {

        layout.setTextViewText(R.id.error_text, message);
        layout.setViewVisibility(R.id.error_info_item, View.VISIBLE);
    }

    private void miniAdapt(RemoteViews layout) {

        // Rows two and three are hidden and the overflow text is shown in their place.
        layout.setViewVisibility(mIdsList.get(1).getParent(), View.GONE);
        layout.setViewVisibility(mIdsList.get(2).getParent(), View.GONE);
        layout.setViewVisibility(R.id.text_continue, View.VISIBLE);
    }

    private void maxAdapt(RemoteViews layout) {

        layout.setViewVisibility(R.id.text_continue, View.GONE);
    }

    public void update(Context context, RemoteViews widget) {

        ComponentName appWidget = new ComponentName(context, AppWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Replaces the whole view of every instance of this provider, unlike the partial update
        // used for button states.
        appWidgetManager.updateAppWidget(appWidget, widget);
    }

    /**
     * Static so code without a provider instance can refresh the widget; the broadcast lists every
     * current widget id and reaches onReceive as a platform update.
     */
    public static void globalUpdate(Context context) {

        final Intent updateWidgetIntent = new Intent(context, AppWidget.class);
        updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        final int[] widgetIDs = AppWidgetManager.getInstance(context).
                getAppWidgetIds(new ComponentName(context, AppWidget.class));
        updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIDs);
        context.sendBroadcast(updateWidgetIntent);
    }
}
