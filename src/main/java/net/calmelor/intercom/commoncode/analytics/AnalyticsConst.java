/*
 * Holds the string vocabulary for analytics in three nested groups: Event names, the one Param key
 * and Action labels. FireBaseTracker uses Event.SCREEN as the event name for screen views and
 * Param.ITEM_ACTION as the bundle key for actions. The other values come from callers as event
 * names or action labels. The values are what gets recorded, so changing one splits historic data
 * under two labels.
 */
package net.calmelor.intercom.commoncode.analytics;

/**
 * Constants for Analytics
 */
public class AnalyticsConst {

	/**
	 * Every value here uses only lowercase letters and underscores. That is the form Firebase
	 * accepts for the event names passed to trackAction.
	 */
	public static class Event {
		public static final String CALL = "call";
		public static final String ENTRANCE = "entrance";
		public static final String SCREEN = "user_screen";
		public static final String PHOTO = "photo";
		public static final String PLAYER = "player";
		public static final String NOTIFICATIONS = "notifications";
		public static final String WEAR = "wear";
		public static final String WIDGET = "widget";
		public static final String TV = "tv";
		public static final String LKAPP = "lkapp_onboaridng";
		public static final String APPLICATION = "application";
		public static final String SETTINGS = "settings";
	}

	/**
	 * Used by FireBaseTracker.createActionBundle as the key that carries the action label.
	 */
	public static class Param {
		public static final String ITEM_ACTION = "item_action";
	}

	/**
	 * Labels are free text with spaces, grouped by feature. Most are lowercase English phrases;
	 * the *_ACTIVITY entries are Russian screen titles.
	 */
	public static class Action {
		/**
		 * The TV labels each start with "tv" and mirror the phone-side labels, such as
		 * TV_ENABLE_CALL_SETTINGS beside ENABLE_CALL_SETTINGS.
		 */
		public static final String TV_START_SCREEN = "tv start screen";
		public static final String TV_AUTH = "tv auth";
		public static final String TV_ENABLE_CALL_SETTINGS = "tv enable call";
		public static final String TV_DISABLE_CALL_SETTINGS = "tv disable call";
		public static final String TV_OPEN_ENTRANCE_ERROR = "tv open entrance error";
		public static final String TV_OPEN_ENTRANCE_SUCCESS = "tv open entrance success";
		public static final String TV_LOGOUT = "tv logout";

		public static final String LOGIN_USER = "login by user";
		public static final String LOGIN_PARTNER = "login by partner";
		public static final String LOGOUT = "logout";

		/**
		 * These values are human-readable Russian screen titles, unlike the phrase labels around
		 * them.
		 */
		public static final String BUYER_ACTIVITY = "Авторизация партнеров";
		public static final String LOGIN_ACTIVITY = "Авторизация";
		public static final String MAIN_ACTIVITY = "Главная";
		public static final String PHOTO_ACTIVITY = "Пропущенный";
		public static final String CALL_ARCHIVE_ACTIVITY = "Архив звонков";
		public static final String CALL_ARCHIVE_DETAIL_ACTIVITY = "Звонок подробно";
		public static final String CALL_ACTIVITY = "Экран звонка";
		public static final String WEAR_ACTIVITY = "Экран часов";
		public static final String SETTINGS_ACTIVITY = "Настройки";
		public static final String ENTRANCE_ACTIVITY = "Домофон подробно";
		public static final String LKAPP_ACTIVITY = "Онбординг Телеком";

		/**
		 * Call lifecycle labels, from start to end, plus the remote door-open variants.
		 */
		public static final String CALL_START = "call start";
		public static final String RECEIVED_CALL = "received call";
		public static final String CONNECTED_CALL = "connected call";
		public static final String END_CALL = "end call";
		public static final String BUSY_CALL = "busy call";
		public static final String END_CALL_CLOSE_APP = "end call close app";
		public static final String OPEN_THE_DOOR_REMOTE_CALL = "open the door remote";
		public static final String OPEN_THE_DOOR_REMOTE_CALL_WITHOUT_ACCEPT = "open the door remote without accept call";
		public static final String ENABLE_CALL_SETTINGS = "enable calls";
		public static final String DISABLE_CALL_SETTINGS = "disable calls";

		public static final String LKAPP_ONBOARDING_START = "lkapp onboarding start";
		public static final String LKAPP_ONBOARDING_CLOSE = "lkapp onboarding close";
		public static final String LKAPP_ONBOARDING_START_MARKET = "lkapp onboarding run play market";
		public static final String LKAPP_ONBOARDING_START_APP = "lkapp onboarding run app";

		public static final String OPEN_PHOTO_SCREEN = "open photo screen";
		public static final String SCALE = "scale photo";
		/**
		 * These two use underscores instead of spaces.
		 */
		public static final String PAUSE_TAP = "pause_tap";
		public static final String PLAY_TAP = "play_tap";

		/**
		 * Base entrance outcomes with no suffix. The notification, widget and wear groups below
		 * repeat the same pattern and append their channel name, as in "open success" becoming
		 * "open success widget".
		 */
		public static final String ENTRANCE_OPEN_SUCCESS = "open success";
		public static final String ENTRANCE_OPEN_FAIL = "open fail";

		/**
		 * Each channel group has four labels: open success, open fail, entrance added and entrance
		 * removed.
		 */
		public static final String NOTIFICATION_OPEN_SUCCESS = "open success notification";
		public static final String NOTIFICATION_OPEN_FAIL = "open fail notification";
		public static final String NOTIFICATION_ADD_ENTRANCE = "notification entrance added";
		public static final String NOTIFICATION_REMOVE_ENTRANCE = "notification entrance removed";

		public static final String WIDGET_OPEN_SUCCESS = "open success widget";
		public static final String WIDGET_OPEN_FAIL = "open fail widget";
		public static final String WIDGET_ADD_ENTRANCE = "widget entrance added";
		public static final String WIDGET_REMOVE_ENTRANCE = "widget entrance removed";

		public static final String WEAR_OPEN_SUCCESS = "open success wear";
		public static final String WEAR_OPEN_FAIL = "open fail wear";
		public static final String WEAR_ADD_ENTRANCE = "wear entrance added";
		public static final String WEAR_REMOVE_ENTRANCE = "wear entrance removed";
		/**
		 * The only label written in uppercase with underscores; it equals its constant name.
		 */
		public static final String WEAR_APP_START = "WEAR_APP_START";
	}

}
