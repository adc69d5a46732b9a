package com.pv.dtcputil;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DTCPUtility {
	/**
	 * Activation Status may have following value
	 */
	public enum ActivationStatus {
	    ACTIVATION_ACTIVATED     (1),
	    ACTIVATION_NO_ACTIVATION (0),
	    ACTIVATION_BAD_ACTIVATION(-1),
	    ACTIVATION_UNKNOWN       (-2);

	    private final int id;
	    ActivationStatus(int id) { this.id = id; }
	    public int getValue() { return id; } 
	};
	
	/**
	 * Activation Error Code value
	 */
	public enum ActivationErrCode {
	    ACTIVATION_ERR_DTCP_NOT_ALLOWED             (-8),
	    ACTIVATION_ERR_DEVICEDATA_IO_FAILURE        (-7),
	    ACTIVATION_ERR_REFUSED                      (-6),
	    ACTIVATION_ERR_BUSY 	                    (-5),
	    ACTIVATION_ERR_MALICIOUS_DETECTED           (-4),
	    ACTIVATION_ERR_INPUT_ERROR	                (-3),
	    ACTIVATION_ERR_CONNECTION_ERROR             (-2),
	    ACTIVATION_ERR_FATAL                        (-1),
	    ACTIVATION_ERR_OK                           (0);

	    private final int id;
	    ActivationErrCode(int id) { this.id = id; }
	    public int getValue() { return id; } 
	};

	/**
	 * Activation callback return error code
	 */
	public enum State {
	    ACTIVATION_NEEDED                          (0),  //DTCPIP Activation not yet done
	    ACTIVATION_BAD_ACTIVATION                  (1),  //"Existing DTCPIP Activation invalidated, need re-activation"
	    ACTIVATION_CONNECTING                      (2),  //"DTCPU Activation process connecting"
	    ACTIVATION_CONNECTED                       (3),  //"DTCPU Activation process connected"
	    ACTIVATION_HANDSHAKE                       (4),  //"DTCPU Activation handshake"
	    ACTIVATION_ACTIVATING                      (5),  //"DTCPU is activating"
	    ACTIVATION_ACTIVATED                       (6),  //"DTCPU Activation Completion"
	    ACTIVATION_ERROR                           (7),  //"DTCPU ACTIVATION ERROR"
	    ACTIVATION_ERROR_CAN_NOT_CONNECT           (8),  //"DTCPU ACTIVATION ERROR :Can Not Connect"
	    ACTIVATION_ERROR_CONNECTION_LOST           (9),  //"DTCPU ACTIVATION ERROR :Connection Lost"
	    ACTIVATION_ERROR_REFUSED                   (10),  //"DTCPU ACTIVATION ERROR :Refused, see error"
	    ACTIVATION_ERROR_DEVICEDATA_IO_FAILURE     (11),  //"DTCPU ACTIVATION ERROR :Device Data IO Failure, see error"
	    ACTIVATION_ERROR_ROOTED_DEVICE             (12),  //"DTCPU ACTIVATION ERROR :Not supported on rooted devices"
	    DTCPU_ACTIVATION_CALLBACK_ERROR_NON_SECURED_WIFI (13);  //"Wifi is not secured"

	    private final int id;
	    State(int id) { this.id = id; }
	    public int getValue() { return id; } 
	};
	
	/**
	 * Http return code 
	 */
	public enum HttpReturnCode {
	    /**
	     * Several constants share a value, such as CONTINUE and INFORMATIONAL_START at 100. Each
	     * _START/_END pair bounds one status class inclusively, for example 200 to 299.
	     */
	    HTTP_CODE_INFORMATIONAL_START   (100),
	    HTTP_CODE_CONTINUE              (100),
	    HTTP_CODE_INFORMATIONAL_END    	(199),
	    HTTP_CODE_SUCCESSFUL_START      (200),
	    HTTP_CODE_OK                    (200),
	    HTTP_CODE_SUCCESSFUL_END    	(299),
	    HTTP_CODE_MULTIPLE_CHOICES_START(300),
	    HTTP_CODE_MULTIPLE_CHOICES_END  (399),
	    HTTP_CODE_CLIENT_ERROR_START    (400),
	    HTTP_CODE_BAD_REQUEST		    (400),
	    HTTP_CODE_NOT_FOUND 		    (404),
	    HTTP_CODE_PRECONDITION_FAILED   (412),
	    HTTP_CODE_CLIENT_ERROR_END      (499),
	    HTTP_CODE_SERVER_ERROR_START    (500),
	    HTTP_CODE_SERVICE_UNAVAILABLE   (503),
	    HTTP_CODE_SERVER_ERROR_END    	(599);

	    private final int id;
	    HttpReturnCode(int id) { this.id = id; }
	    public int getValue() { return id; } 
	};
	
	
	/**
	 * Wifi connection/security status 
	 */
	public enum WifiSecureState {
	    WIFISTATE_VERIFYING (0),   //verifying wifi security status
	    WIFISTATE_UNSECURE  (1),   //wifi is not secured
	    WIFISTATE_SECURE    (2);   //wifi is secured
	    private final int id;
	    
        WifiSecureState(int id) { 
            this.id = id; 
        }
        
        public int getValue() { 
            return id; 
        } 
	}
	
	/**
	 * Interface for UI callback, the simplest way is just updating the UI.
	 */
	public interface DTCPUCallback {
		void update();
	}

	/**
	 * Application context.
	 * Stored as a generic object and cast to Context where needed.
	 */
	static Object application;

	/**
	 * The callback handler for DTCPU callback
	 */
	static Handler handler;

	/**
	 * The DTCPU callback 
	 */
	static DTCPUCallback callback;
	
	/** 
	 * Wifi connection status
	 */
	static WifiSecureState wifiSecured = WifiSecureState.WIFISTATE_VERIFYING;
	
	/**
	 * User Agent.
	 */
	static String userAgent;

	/**
	 * App profile id class. 
	 */
	static AppProfileId appProfileId;
	/**
	 * App profile ID implementation for pass DTCPU API parameter used.
	 */
	private static class AppProfileId {
		final static String TAG = "AppProfileId";
		final static String delimiter = "\\";
		final static String appIdKey = "app-id";
		final static String activatorKey = "activator";
		final static String simOpNameKey = "sim-opname";
		final static String clientIdBaseKey = "client-id-base";
		final static String prProvisionedKey = "pr-provisioned";
		final static String altDeviceIdKey = "alt-device-id";
		final static String tsinKey = "tsin";
		/**
		 * Shared by all AppProfileId instances.
		 */
		static AbstractMap<String, String> kvp;
		static String appProfileIdString;

		/**
		 * @return
		 *   The text format of App Profile Id.
		 */
		public String toString() {
			// Builds "key\value\" for every entry, with a trailing delimiter after the last value.
			// For example, a map holding only app-id "a" gives "app-id\a\". The result is also
			// cached in appProfileIdString.
			String ret = new String();
			for (Map.Entry<String, String> e : kvp.entrySet()) {
				ret += e.getKey();
				ret += delimiter;
				// An empty value is written as a single space, so no field between two delimiters
				// is ever empty. Fields come out in the map's iteration order, which is not
				// guaranteed to be the order the keys were set.
				ret += (e.getValue().length()==0 ? " " : e.getValue());
				ret += delimiter;
			}
            Log.d(TAG, "Dump toString : " + ret);
			appProfileIdString = ret;
			return ret;
		}
        /**
         * Set key-value pair into app profile id element.
         * @param key
         *   Key.
         * @param value
         *   Value for the key. 
         */
		void setKvp(String key, String value) {
		    // A backslash inside a value becomes '/', so a value can never split a field. Keys are
		    // not rewritten. A null value throws NullPointerException.
		    kvp.put(key, value.replace(delimiter.charAt(0), '/'));
		}

		/**
		 * Initialize.
		 * @param appId
		 *   Application id
		 */
		public AppProfileId(String appId) {
			// kvp is static, so each new AppProfileId replaces the map that every caller sees.
			// Initial capacity 10 covers the seven keys set below, and concurrency level 1 expects
			// a single writer.
			kvp = new ConcurrentHashMap<String, String>(10, 0.9f, 1);
			setKvp(appIdKey, appId);
			setKvp(activatorKey, "none");
			setKvp(simOpNameKey, "none");
			setKvp(clientIdBaseKey, "none");
			setKvp(prProvisionedKey, "none");
			setKvp(altDeviceIdKey, "none");
			setKvp(tsinKey, "none");
			// Device fields are filled in before toString, so the cached string already contains
			// them.
			update();
			toString();
		}

		/**
		 * Set activator.
		 * @param activator
		 *   Activator.
		 */
		void setActivator(String activator) { setKvp(activatorKey, activator);}
		/**
		 * Set client id base.
		 * @param clientIdBase
		 *   Client id based.
		 */
		void setClientIdBase(String clientIdBase) { setKvp(clientIdBaseKey, clientIdBase);}
		/**
         * Set PR provision tag.
         * @param playreadyProvisioned
         *   Indicate if PR has ever been provision or not.
         */
		void setPlayreadyProvisioned(String playreadyProvisioned) { setKvp(prProvisionedKey, playreadyProvisioned);}
		/**
		 * Set TSIN.
		 * @param tsin
		 *   TSIN from PR.
		 */
		void setTSIN(String tsin) { setKvp(tsinKey, tsin);}

		/**
		 * Update the info in App Profile ID that possible updated.
		 */
		public void update() {
		    // Without a context nothing changes, and the "none" defaults stay in place.
		    if (application == null) {
		        return;
		    }
		    
		    Context context = (Context)application;
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// No device id means no telephony: treat as a Wi-Fi only device
				if (tm.getDeviceId() == null) {
					setKvp(simOpNameKey, "WIFI ONLY");
				} else {
					// When the SIM is not ready, the previous operator name is kept, which is
					// "none" on the first run.
					if(TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
						Log.d(TAG, "getSimOperatorName:" + tm.getSimOperatorName());
						setKvp(simOpNameKey, tm.getSimOperatorName());				 
					}
				}
			}
			
			String id_md5;
			try {
				MessageDigest m = MessageDigest.getInstance("MD5");
				// A null ANDROID_ID makes getBytes throw, and that or a digest failure surfaces as
				// RuntimeException. getBytes uses the platform default charset.
				m.update(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
	            // Signum 1 keeps the number positive. toString(16) drops leading zeros, so a
	            // digest whose first byte is 0x0f gives a string that starts with "f" and is
	            // shorter than 32 characters.
	            BigInteger bi = new BigInteger(1, m.digest());
			    id_md5=bi.toString(16);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			setKvp(altDeviceIdKey, id_md5);
		}
	}

	/**
	 * Posts the notification and error code to the handler.
	 * @param notification
	 *   notification code.
	 * @param errcode
	 *   error code.
	 */
	public static void statusCallback(int notification, int errcode) {
		// Posts to the static handler, so a constructor must have run first. Receivers read both
		// ints from the message data under these two keys.
		Bundle extra = new Bundle();
		extra.putInt("dtcpu_notification", notification);
		extra.putInt("dtcpu_errcode", errcode);
		Message msg = Message.obtain();
		msg.setData(extra);
		msg.setTarget(handler);
		msg.sendToTarget();
	}

	/**
	 * Get activation status of dtcpu
	 * @param clientIdBase
	 *   
	 * @return
	 *   activation status. @see ActivationStatus
	 */
	public native int getActivationStatus(String clientIdBase);

	/**
	 * Get DTCPU ID. Raw data.
	 * @return
	 *   DTCPU ID.
	 */
	public native byte[] getDTCPID();

	/**
	 * Debug purpose command for trigger DTCPU activation.
	 * @param cmd
	 *   Command.
	 * @return
	 *   @see ActivationErrCode
	 */
	public native int debug_trigger_dtcp(String cmd);

	/**
	 * Request activation only for DTCPU.
     * @see ActivationErrCode
     * @param appProfileId
     *   Application information for Activator.
     * @return
     *   Return error code.
	 */
	public native int requestActivation(String appProfileId);

    /**
     * Leaves the static state untouched and cannot be called from outside the class.
     */
    private DTCPUtility() {
    }

    /**
     * Constructor to initialize DTCP utility with default User Agent value.
     * @param app
     *   The application context for DTCP utility.
     * @param handle
     *   Handler using to handle callback.
     */
    public DTCPUtility(Object app, Handler handle) {
        // Used when the caller supplies no user agent.
        this(app, handle, "TSDK-Premium/X.X.X (Android version;manufacturer model Build/display)");
    }

    public DTCPUtility(Object app, Handler handle, String ua) {
        this(app, handle, ua, null);
    }

	/**
	 * All state here is static, so the last instance constructed sets what every static getter and
	 * setter uses. app must be a Context, or the cast below throws ClassCastException.
	 */
	public DTCPUtility(Object app, Handler handle, String ua, DTCPUCallback upd) {
		application = app;
		handler = handle;
		userAgent = ua;
		callback = upd;
		// App id is the package name.
		appProfileId = new AppProfileId(((Context)application).getApplicationContext().getPackageName());
	}
	
	public static Object getApplication() {
	    return application;
	}

	/**
	 * Returns 0 (VERIFYING) until setWifiSecureState is first called.
	 */
	public static int getWifiSecureState() {
		return wifiSecured.getValue();
	}
	
	public static void setWifiSecureState(WifiSecureState wifiState) {
		wifiSecured = wifiState;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String ua) {
		userAgent = ua;
	}

	public static String getAppProfileId() {
		// Rebuilds and logs the string on every call. Throws NullPointerException if no instance
		// has been constructed yet.
		return appProfileId.toString();
	}

	/**
	 * Backslashes in the value are stored as '/'.
	 */
	public static void setActivator(String activator) {
		appProfileId.setActivator(activator);
	}

	/**
	 * This is the only setter that refreshes device info and notifies the UI callback. The other
	 * setters change the profile without either.
	 */
	public static void setClientIdBase(String clientIdBase) {
		appProfileId.setClientIdBase(clientIdBase);
		appProfileId.update();		//refresh device info in the profile
		if(null!=callback) {
			callback.update();
		}
	}
	
	public static void destory() {
	}
	
	public static void setTSIN(String tsin) {
		appProfileId.setTSIN(tsin);
	}
	
	public static void setPlayreadyProvisioned(String svc) {
		appProfileId.setPlayreadyProvisioned(svc);
	}
}
