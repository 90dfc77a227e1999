/*
 * Groups the app's constant strings and numbers into nested holder classes: device settings keys,
 * wear data keys, server addresses, preference keys and entrance call values. The only logic is
 * ApiKeys.server, which swaps a given address for one built from the intercom.server system
 * property. Everything else is a compile-time constant, so callers get the value copied in at
 * build time.
 */
package net.calmelor.intercom.commoncode;

public class Consts {

    public static final class DeviceKeys {

	    /**
	     * Codes 0 to 3 below name four distinct do-not-disturb states, kept alongside this key
	     * name.
	     */
	    public static final String DND_MODE = "zen_mode";

	    public static final int DND_OFF = 0;
	    public static final int DND_PRIORITY_ONLY = 1;
	    public static final int DND_TOTAL_SILENCE = 2;
	    public static final int DND_ALARM_ONLY = 3;

	    public static final String CHANNEL_ENTRANCE_ID = "intercom_entrance";
    }

	/**
	 * DATA_PATH is the only value here shaped as a path with a leading slash. The other three are
	 * plain key strings.
	 */
	public static final class Wear {
		public static final String IS_APP_ALIVE = "WEAR_IS_APP_ALIVE";
		public static final String DATA_PATH = "/wear_data";
		public static final String KEY_ENTRANCE_LIST = "ENTRANCE_LIST";
		public static final String KEY_USER_AUTH = "USER_AUTH";
	}

	public static final class ApiKeys {
		/**
		 * The one setting that points every server address at another host: the system property
		 * "intercom.server" (e.g. http://127.0.0.1:8080) followed by path. Unset, the given address
		 * stands.
		 */
		public static String server(String path, String address) {
			// With the property set to H and path "/api/", the result is "H/api/", joined by plain
			// concatenation, so path must carry its own leading slash. An unset or empty property
			// returns address unchanged.
			String server = System.getProperty("intercom.server");
			return server == null || server.isEmpty() ? address : server + path;
		}

		/**
		 * The two TD addresses share a base and end with a slash.
		 */
		public static final String TD_URL = "https://td-crm.example/";
		public static final String TD_API_URL = "https://td-crm.example/api/";

        /**
         * Unlike the entries above it, this address has no trailing slash.
         */
        public static final String LOG_API_URL = "https://eventstream-http-proxy.example";
        /**
         * SNAPSHOT_URL ends with a slash and SNAPSHOT_URL_ENDPOINT starts with one, so a segment
         * placed between them keeps single separators.
         */
        public static final String SNAPSHOT_URL = "https://td.example/devices/";
		public static final String SNAPSHOT_URL_ENDPOINT = "/snapshot/0/data?width=480&height=300";
	}

    public static final class PrefsKeys {

        /**
         * Every key string equals its constant name.
         */
        public final static String ISAPI_TOKEN = "ISAPI_TOKEN";
        public final static String TDAPI_TOKEN = "TDAPI_TOKEN";
        public final static String ENABLE_PERMISSIONS = "ENABLE_PERMISSIONS";
        public final static String ENABLE_BACKGROUND_SERVICE = "ENABLE_BACKGROUND_SERVICE";
        public final static String ENABLE_CALLS = "ENABLE_CALLS";

        public final static String SIP_ACCOUNT_KEY = "SIP_ACCOUNT_KEY";
        public final static String SECURE_PREF_KEY = "SECURE_PREF_KEY";
        public final static String LIST = "LIST";
        public static final String AUTH_USER_KEY = "AUTH_USER_KEY";
    }

    public static final class CallKeys {
        public final static int ENTRANCE_BUTTON_REMOTE_MAIN_RELAY_NUM = 1;

	    public final static String ENTRANCE_BUTTON_DEFAULT = "ENTRANCE_BUTTON_DEFAULT";
	    public final static String ENTRANCE_BUTTON_PROCESSING = "ENTRANCE_BUTTON_PROCESSING";
	    public final static String ENTRANCE_BUTTON_SUCCESS = "ENTRANCE_BUTTON_SUCCESS";
	    public final static String ENTRANCE_BUTTON_ERROR = "ENTRANCE_BUTTON_ERROR";

	    public final static String ENTRANCE_UID = "ENTRANCE_UID";

		/**
		 * The reset-to-default timeout, 6000, is twice the DTMF success timeout, 3000.
		 */
		public final static long ENTRANCE_BUTTON_DTMF_SET_SUCCESS_TIMEOUT = 3000;
		public final static long ENTRANCE_BUTTON_RESET_TO_DEFAULT_TIMEOUT = 6000;
    }
}
