/*
 * Builds entrance buttons in RemoteViews for a home-screen widget and for a notification. It also
 * decodes the clicks that come back from them. inflateLayout fills one row per entrance, up to a
 * configured maximum. Each button gets a PendingIntent whose action packs the button view id, the
 * layout type and the entrance uid joined by "%". getActionInfo splits that action back apart.
 * changeButtonState sets the button's text, background and text size for one of four states, and
 * for the open state it also plays a sound and vibrates.
 */
package net.calmelor.intercom.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import net.calmelor.intercom.R;
import net.calmelor.intercom.SoundModule;
import net.calmelor.intercom.commoncode.models.TdApi.Entrances;
import net.calmelor.intercom.extensions.AppWidget;
import net.calmelor.intercom.extensions.ItemIdsModel;
import net.calmelor.intercom.extensions.NotificationService;
import net.calmelor.intercom.preferences.ExtensionsPreferences;

public class ExtensionsUtils {

    /**
     * FLAG_ values select which part of an encoded action getActionInfo returns. REGEX is passed
     * to String.split, and "%" has no special meaning in Java regex, so it matches literally.
     */
    public static final String
            ACTION_UPDATE_WIDGET = "net.calmelor.entrance.UPDATE_WIDGET",
            ACTION_UPDATE_NOTIFICATION = "net.calmelor.entrance.UPDATE_NOTIFICATION",
            ACTION_STOP_NOTIFICATION = "net.calmelor.entrance.STOP_NOTIFICATION",
            FLAG_VIEW_ID = "FLAG_VIEW_ID",
            FLAG_LAYOUT_TYPE = "FLAG_LAYOUT_TYPE",
            FLAG_ENTRANCE_UID = "FLAG_ENTRANCE_UID",
            WIDGET_LAYOUT = "WIDGET_LAYOUT",
            SMALL_LAYOUT = "SMALL_LAYOUT",
            BIG_LAYOUT = "BIG_LAYOUT",
            REGEX = "%";

    /**
     * States accepted by changeButtonState. Any other value, including DEFAULT_STATE, keeps the
     * default text and background.
     */
    public static final int DEFAULT_STATE = 0,
            OPEN_STATE = 1,
            ERROR_STATE = 2,
            PROCESSING_STATE = 3;

    /**
     * Passed to TextView.setTextSize(float) through RemoteViews, so the values are in scaled
     * pixels.
     */
    public static final float DEFAULT_TEXT_SIZE = 12,
            REDUCED_TEXT_SIZE = 10;


    /**
     * Encodes view id, layout type and uid into the action. For example, 5, WIDGET_LAYOUT and "u1"
     * give "5%WIDGET_LAYOUT%u1". Because Intent equality includes the action, each button gets its
     * own PendingIntent even though the request code is always 0. Widget buttons broadcast to
     * AppWidget, and every other layout type starts NotificationService.
     */
    private static PendingIntent getServiceIntent(Context context, String uid, String layoutType, int viewID) {
        PendingIntent serviceIntent;
        if (layoutType.equals(WIDGET_LAYOUT)) {
            Intent intent = new Intent(context, AppWidget.class);
            intent.setAction(viewID + REGEX + layoutType + REGEX + uid);
            serviceIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        } else {
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction(viewID + REGEX + layoutType + REGEX + uid);
            serviceIntent = PendingIntent.getService(context, 0, intent, 0);
        }


        return serviceIntent;
    }

    /**
     * A null list leaves the views untouched. The loop stops at the smaller of the list size and
     * the configured maximum. ids must have at least that many entries, otherwise ids.get(i)
     * throws.
     */
    public static void inflateLayout(Context context, RemoteViews rv,
                                     ArrayList<Entrances> myEntrances,
                                     List<ItemIdsModel> ids,
                                     String layoutType) {
        if (myEntrances == null)
            return;
        for (int i = 0; i < myEntrances.size() && i < ExtensionsPreferences.getMAX_ENTRANCES(); i++) {
            inflateOneItem(context, rv, myEntrances.get(i), ids.get(i), layoutType);
        }
    }

    /**
     * Shows the row and fills its title and address, wires the button to its PendingIntent, and
     * resets the button to the default appearance.
     */
    public static void inflateOneItem(Context context, RemoteViews rv, Entrances entrance,
                                      ItemIdsModel ids, String layoutType) {
        updateItem(
                entrance.getTITLE(),
                entrance.getADDRESS(),
                rv,
                ids);

        PendingIntent serviceIntent = getServiceIntent(context, entrance.ENTRANCE_UID, layoutType, ids.getBtn());

        rv.setOnClickPendingIntent(ids.getBtn(), serviceIntent);

        changeButtonState(
                context,
                DEFAULT_STATE,
                ids.getBtn(),
                rv);
    }

    private static void updateItem(String title, String address, RemoteViews rv, ItemIdsModel ids) {
        rv.setTextViewText(ids.getTitle(), title);
        rv.setTextViewText(ids.getContent(), address);
        // The row is made visible here, so rows for unused slots keep whatever visibility the
        // layout gives them.
        rv.setViewVisibility(ids.getParent(), View.VISIBLE);
    }

    /**
     * Reverses the getServiceIntent encoding. For "5%WIDGET_LAYOUT%u1", FLAG_VIEW_ID gives "5",
     * FLAG_LAYOUT_TYPE gives "WIDGET_LAYOUT" and FLAG_ENTRANCE_UID gives "u1". Any other flag
     * returns null.
     */
    public static String getActionInfo(String action, String flag) {
        String[] actionParts = action.split(REGEX);
        if (flag.equals(FLAG_VIEW_ID))
            return actionParts[0];
        else if (flag.equals(FLAG_LAYOUT_TYPE))
            return actionParts[1];
        else if (flag.equals(FLAG_ENTRANCE_UID))
            return actionParts[2];
        else return null;
    }

    /**
     * Starts from the default text, background and size, and the switch overrides only what
     * differs. Processing changes the text and background and uses the smaller size. Open and
     * error keep the default size.
     */
    public static void changeButtonState(Context context, int state, int btn, RemoteViews rv) {
        String buttonText = context.getString(R.string.call_open);
        int background = R.drawable.open_button_big_default_corners;
        float textSize = DEFAULT_TEXT_SIZE;


        switch (state) {
            case PROCESSING_STATE:
                buttonText = context.getString(R.string.call_opening);
                background = R.drawable.open_button_big_processing_corners;
                textSize = REDUCED_TEXT_SIZE;
                break;

            case OPEN_STATE:
                buttonText = context.getString(R.string.call_opened);
                background = R.drawable.open_button_success_corners;
                // The sound and the vibration run before the null check below. A caller can
                // therefore pass a null rv to get only these effects.
                new SoundModule().play("domofon_open");
                Utils.vibrate(500);


                break;

            case ERROR_STATE:
                buttonText = context.getString(R.string.call_open_error);
                background = R.drawable.open_button_error_corners;
                break;
        }

        if (rv == null)
            return;
        // RemoteViews calls these TextView and View methods by name on the button, so the names
        // must match public setter methods exactly.
        rv.setCharSequence(btn, "setText", buttonText);
        rv.setFloat(btn, "setTextSize", textSize);
        rv.setInt(btn, "setBackgroundResource", background);

    }
}
