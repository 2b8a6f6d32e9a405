/*
 * Holds the Android-related fleet settings as plain fields, filled from a JSON section by loadJson
 * and written back by saveJson. loadJson routes each key it finds through the matching setter, so
 * the setters' rules decide what is stored, and saveJson reads back through the getters and
 * has-checks. The app id, maps key and remote-monitoring key setters can set, change or clear a
 * value, while the client id, client secret and GCM sender id setters only accept non-empty values
 * and never clear one. Each setter reports whether the stored value changed.
 */
package com.dorsavia.passenger.model.config;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorsavia.passenger.util.JsonFields;

import utilslib.Log2;

/**
 * The "android" section of the fleet settings
 */
public class AndroidParams {
	private String appId = null;
	private String clientId = null;
	private String clientSecret = null;
	private String gcmSenderId = null;
	private String mapsApiKey = null;
	/**
	 * Boxed but never null: it starts false and is only ever assigned from boolean values, so the
	 * unboxing in isRemoteMonitoringEnabled and setRemoteMonitoringEnabled cannot fail.
	 */
	private Boolean remoteMonitoringEnabled = false;
	private String remoteMonitoringApiKey = null;

	/**
	 * Reset all parameters
	 */
	public void reset(AndroidParams params) {
		// reset all persistable parameters
		appId = null;
		clientId = null;
		clientSecret = null;
		gcmSenderId = null;
		mapsApiKey = null;
		// The params argument is never read.
		remoteMonitoringEnabled = false;
        remoteMonitoringApiKey = null;
	}

	/**
	 * Loads the android section from JSONObject
	 * @param obj	the section's data
	 * @return		true if any known parameter was found, otherwise false
	 */
	public boolean loadJson(JSONObject obj) {
		// The result tracks only which keys are present, not whether a setter changed anything:
		// {"client_id": ""} returns true yet leaves clientId as it was, because setClientId
		// ignores empty values.
		boolean loaded = false;
		if (obj != null) {
			if (obj.has("app_id")) {
				loaded = true;
				setAppId(JsonFields.getString(obj, "app_id"));
			}
			if (obj.has("client_id")) {
				loaded = true;
				setClientId(JsonFields.getString(obj, "client_id"));
			}
			if (obj.has("client_secret")) {
				loaded = true;
				setClientSecret(JsonFields.getString(obj, "client_secret"));
			}
			if (obj.has("gcm_sender_id")) {
				loaded = true;
				setGcmSenderId(JsonFields.getString(obj, "gcm_sender_id"));
			}
			if (obj.has("maps_api_key")) {
				loaded = true;
				setMapsApiKey(JsonFields.getString(obj, "maps_api_key"));
			}
			if (obj.has("remote_monitoring_enabled")) {
				loaded = true;
				setRemoteMonitoringEnabled(JsonFields.getBoolean(obj, "remote_monitoring_enabled", true));
			}
            if (obj.has("remote_monitoring_api_key")) {
                loaded = true;
                setRemoteMonitoringApiKey(JsonFields.getString(obj, "remote_monitoring_api_key"));
            }
		}
		return loaded;
	}

	/**
	 * Saves the android section to JSONObject
	 * @param obj Location where the section is saved
	 */
	public void saveJson(JSONObject obj) {
		// obj must not be null, as only JSONException is caught; if one is thrown, keys already
		// put stay in obj and the later ones are skipped.
		try {
			if (hasAppId()) {
				obj.put("app_id", getAppId());
			}
			// Client id and secret are put without the has-checks of the optional keys (org.json
			// leaves a null out).
			obj.put("client_id", getClientId());
			obj.put("client_secret", getClientSecret());
			if (hasGcmSenderId()) {
				obj.put("gcm_sender_id", getGcmSenderId());
			}
			if (hasMapsApiKey()) {
				obj.put("maps_api_key", getMapsApiKey());
			}
			// Written on every save, false included, unlike the optional string keys around it.
			obj.put("remote_monitoring_enabled", isRemoteMonitoringEnabled());
            if (hasRemoteMonitoringApiKey()) {
                obj.put("remote_monitoring_api_key", getRemoteMonitoringApiKey());
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * App ID
	 */

	public boolean hasAppId() {
		return ((null != appId) && (appId.length() > 0));
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * Three cases: with a value stored, an empty or null value clears it to null and a different
	 * value replaces it; with none stored, only a non-empty value is taken. Example: with "a"
	 * stored, passing "a" returns false and logs nothing, while passing "" sets null and returns
	 * true.
	 */
	public boolean setAppId(String value) {
		boolean modified = false;
		if (hasAppId()) {
			if (TextUtils.isEmpty(value)) {
				Log2.debug("[FLEETPARAMS] value cleared");
				appId = null;
				modified = true;
			} else if (!appId.equals(value)) {
				Log2.debug("[FLEETPARAMS] value changed");
				appId = value;
				modified = true;
			}
		} else if (!TextUtils.isEmpty(value)) {
			Log2.debug("[FLEETPARAMS] new value set");
			appId = value;
			modified = true;
		}
		return modified;
	}

	/*
	 * Client ID
	 */

	public String getClientId() {
		return clientId;
	}

	/**
	 * Unlike setAppId, an empty or null value is ignored rather than clearing the field, so a
	 * stored client id survives a later load of "" and only reset sets it back to null. Returns
	 * true whenever a non-empty value is stored, even if it equals the old one.
	 */
	public boolean setClientId(String value) {
		boolean modified = false;
		if (!TextUtils.isEmpty(value)) {
			Log2.debug("[FLEETPARAMS] new value set");
			clientId = value;
			modified = true;
		}
		return modified;
	}

	/*
	 * Client Secret
	 */

	public String getClientSecret() {
		return clientSecret;
	}

	public boolean setClientSecret(String value) {
		boolean modified = false;
		if (!TextUtils.isEmpty(value)) {
			Log2.debug("[FLEETPARAMS] new value set");
			clientSecret = value;
			modified = true;
		}
		return modified;
	}

	/*
	 * GCM Sender ID
	 */

	public boolean hasGcmSenderId() {
		return ((null != gcmSenderId) && (gcmSenderId.length() > 0));
	}

    public String getGcmSenderId() {
		return gcmSenderId;
	}

	/**
	 * Because empty values are ignored, hasGcmSenderId stays true once any non-empty id has been
	 * set, until reset runs.
	 */
	public boolean setGcmSenderId(String value) {
		boolean modified = false;
		if (!TextUtils.isEmpty(value)) {
			Log2.debug("[FLEETPARAMS] new value set");
			gcmSenderId = value;
			modified = true;
		}
		return modified;
	}

	/*
	 * Maps key
	 */

    public boolean hasMapsApiKey() {
		return ((null != mapsApiKey) && (mapsApiKey.length() > 0));
	}

	public String getMapsApiKey() {
		return mapsApiKey;
	}

    public boolean setMapsApiKey(String value) {
		boolean modified = false;
		if (hasMapsApiKey()) {
			if (TextUtils.isEmpty(value)) {
				Log2.debug("[FLEETPARAMS] value cleared");
				mapsApiKey = null;
				modified = true;
			} else if (!mapsApiKey.equals(value)) {
				Log2.debug("[FLEETPARAMS] value changed");
				mapsApiKey = value;
				modified = true;
			}
		} else if (!TextUtils.isEmpty(value)) {
			Log2.debug("[FLEETPARAMS] new value set");
			mapsApiKey = value;
			modified = true;
		}
		return modified;
	}

	/*
	 * Remote monitoring
	 */

	public boolean isRemoteMonitoringEnabled() {
		return remoteMonitoringEnabled;
	}

	public boolean setRemoteMonitoringEnabled(boolean value) {
		boolean modified = false;
		// Compares before assigning so the return value and the log only reflect an actual flip of
		// the flag.
		if (remoteMonitoringEnabled.booleanValue() != value) {
			Log2.debug("[FLEETPARAMS] value changed");
			remoteMonitoringEnabled = value;
			modified = true;
		}
		return modified;
	}

    /*
	 * Remote monitoring API key
	 */

    public boolean hasRemoteMonitoringApiKey() {
        return ((null != remoteMonitoringApiKey) && (remoteMonitoringApiKey.length() > 0));
    }

    public String getRemoteMonitoringApiKey() {
        return remoteMonitoringApiKey;
    }

    /**
     * Follows the same set, change or clear cases as setAppId; once cleared, the key is left out
     * by saveJson because hasRemoteMonitoringApiKey is then false.
     */
    public boolean setRemoteMonitoringApiKey(String value) {
        boolean modified = false;
        if (hasRemoteMonitoringApiKey()) {
            if (TextUtils.isEmpty(value)) {
                Log2.debug("[FLEETPARAMS] value cleared");
                remoteMonitoringApiKey = null;
                modified = true;
            } else if (!remoteMonitoringApiKey.equals(value)) {
                Log2.debug("[FLEETPARAMS] value changed");
                remoteMonitoringApiKey = value;
                modified = true;
            }
        } else if (!TextUtils.isEmpty(value)) {
            Log2.debug("[FLEETPARAMS] new value set");
            remoteMonitoringApiKey = value;
            modified = true;
        }
        return modified;
    }
}
