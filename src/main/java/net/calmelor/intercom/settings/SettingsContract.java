/*
 * Defines the settings screen as a view/presenter pair. The presenter loads settings, logs out and
 * reacts to changed preference keys. The view shows the settings or the login screen and toggles
 * the permission and background-service controls in response.
 */
package net.calmelor.intercom.settings;

import android.content.SharedPreferences;

import net.calmelor.intercom.commoncode.BasePresenter;
import net.calmelor.intercom.commoncode.BaseView;

public interface SettingsContract {

    interface View extends BaseView<Presenter> {

        void showLoginScreen();

        void showSettings();

        boolean isActive();

        void enablePermissions();

        void disablePermissions();

        void checkPermissionsSwitch();

        void enableServicePref();

        void disableBackgroundService();
    }

    interface Presenter extends BasePresenter {

        void loadSettings();

        void logout();

        void onChangedSetting(SharedPreferences sharedPreferences, String key);
    }
}
