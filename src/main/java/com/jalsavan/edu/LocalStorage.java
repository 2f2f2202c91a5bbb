/*
 * Keeps the user's account, settings, cached server JSON, timestamps and counters in one private
 * SharedPreferences file, "prefs_user", through static methods that each fetch that file from the
 * application context. Every write goes through an editor and apply(), so it is visible to later
 * reads at once but reaches disk asynchronously. The login setters and clear() wipe the whole file
 * first, then write the new account, and carry the backend choice across the wipe by reading it
 * beforehand. JSON arrays are wrapped in an object under "json" so that objects and arrays are
 * both stored as one string. A separate helper closes the Facebook SDK session on logout.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage {

	/**
	 * Values stored under PREFS_USER_TYPE; the backend values "live" and "dev" are stored under
	 * PREFS_USER_BACKEND instead.
	 */
	public static final String USER_TYPE_EMAIL = "email";
	public static final String USER_TYPE_GROUP = "group";
	public static final String USER_TYPE_FB = "fb";
	public static final String USER_TYPE_BACKEND_LIVE = "live";
	public static final String USER_GENDER_MALE = "male";
	public static final String USER_GENDER_FEMALE = "female";
    public static final String USER_TYPE_BACKEND_DEV = "dev";
	/**
	 * Name of the single preferences file; every key below is stored in it.
	 */
	public static final String PREFS_USER = "prefs_user";


	public static final String PREFS_POLLFISH = "prefs_pollfish";
    public static final String PREFS_USER_LOGIN = "prefs_user_login";
    public static final String PREFS_USER_TYPE = "prefs_user_type";
    public static final String PREFS_USER_EMAIL = "prefs_user_email";
    public static final String PREFS_USER_PASSWORD = "prefs_user_password";
    public static final String PREFS_USER_FBID = "prefs_user_fbid";
    public static final String PREFS_USER_NAME = "prefs_user_name";
    public static final String PREFS_USER_GENDER = "prefs_user_gender";
    public static final String PREFS_USER_AVATAR = "prefs_user_avatar";
    public static final String PREFS_USER_ENABLE_SOUND = "prefs_user_sound";
    public static final String PREFS_USER_ENABLE_NOTIFICATIONS = "prefs_user_notifications";
	public static final String PREFS_OPT_IN_TERMS = "prefs_opt_in_terms";
	public static final String PREFS_USER_PRO = "prefs_user_pro";
	public static final String PREFS_TOURNAMENT_MODE = "prefs_tournament_mode";

	public static final String PREFS_TOPICS = "prefs_topics";
	public static final String PREFS_GAMES = "prefs_games";
	public static final String PREFS_GAMES_TIME = "prefs_games_TimeMillis";

	/**
	 * Prefix completed with a game id by cacheGame and retrieveGame, e.g. id 42 gives
	 * "prefs_game_42".
	 */
	public static final String PREFS_GAME = "prefs_game_";
    public static final String PREFS_STATISTICS = "prefs_statistics";
	public static final String PREFS_BANNER_SS3 = "prefs_banner_ss3";
	public static final String PREFS_BANNER_SS6 = "prefs_banner_ss6";

    public static final String PREFS_PAST_OPPONENTS = "prefs_user_past_opponents";
    /**
     * Prefix completed by the caller's unique string in setLastChatUpdate and getLastChatUpdate.
     */
    public static final String PREFS_LAST_CHAT_DATE = "prefs_user_last_chat_update_";
	/**
	 * Prefix completed as key + "_" + position in the list-view size methods.
	 */
	public static final String PREFS_APP_LISTVIEW_SIZE = "prefs_app_listview_size_";
	public static final String PREFS_LAST_GAMES_UPDATED = "prefs_last_games_updated";
    public static final String PREFS_LIVE_GAME_RUNNING = "prefs_live_game_running";
    public static final String PREFS_CHAT_RUNNING = "prefs_chat_running";
    public static final String PREFS_GAME_RUNNING = "prefs_game_running";
    public static final String PREFS_USER_BACKEND = "prefs_user_backend";
	public static final String PREFS_SS3_ACCESSED = "prefs_ss3_accessed";
	public static final String PREFS_SS4_ACCESSED = "prefs_ss4_accessed";
	public static final String PREFS_SS6_ACCESSED = "prefs_ss6_accessed";

	/**
	 * Fetched again on every call rather than held in a field, so it needs only the application
	 * context to be available.
	 */
	private static SharedPreferences getPreferences() {
		return App.getContextOfApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
	}
	
	public static boolean getOptInTerms() {
		return getPreferences().getBoolean(PREFS_OPT_IN_TERMS, false);
	}
	
	/**
	 * Only ever stores true; the flag returns to false only when the file is wiped by clear() or a
	 * login setter.
	 */
	public static void setOptInTerms() {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(PREFS_OPT_IN_TERMS, true);
		editor.apply();
	}
	
	public static boolean getUserLogin() {
		return getPreferences().getBoolean(PREFS_USER_LOGIN, false);
	}
	
	public static void setUserLogin(boolean login) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(PREFS_USER_LOGIN, login);
		editor.apply();
	}

    /**
     * The backend is read before the wipe because clear() also removes PREFS_USER_BACKEND. After
     * the wipe the key is missing and getBackendValue falls back to "live", so only a non-live
     * value needs rewriting, and any such value is rewritten as "dev". For example, "dev" before
     * the call is still "dev" afterwards.
     */
    public static void setEmailLogin(String email, String password, String name, String gender) {
        String backend=getBackendValue();

		SharedPreferences.Editor editor = getPreferences().edit();
		// Removes every key, including sound, notification, opt-in and cached game data, before
		// the new account is written with a fresh editor.
		editor.clear().apply();

		editor = getPreferences().edit();
		editor.putString(PREFS_USER_TYPE, USER_TYPE_EMAIL);
		editor.putString(PREFS_USER_EMAIL, email);
		editor.putString(PREFS_USER_PASSWORD, password);
		editor.putString(PREFS_USER_NAME, name);
		editor.putString(PREFS_USER_GENDER, gender);
		editor.apply();

        if(!USER_TYPE_BACKEND_LIVE.equals(backend))
            setDevBackend();

	}

    /**
     * Works like setEmailLogin, but the token is stored under the password key, so getUserPassword
     * returns the token for Facebook users.
     */
    public static void setFbLogin(String fbid, String email, String name, String gender,String token) {

        String backend=getBackendValue();


        SharedPreferences.Editor editor = getPreferences().edit();

        editor.clear().apply();

        editor = getPreferences().edit();
		editor.putString(PREFS_USER_TYPE, USER_TYPE_FB);
		editor.putString(PREFS_USER_FBID, fbid);
		editor.putString(PREFS_USER_EMAIL, email);
		editor.putString(PREFS_USER_NAME, name);
		editor.putString(PREFS_USER_GENDER, gender);
		editor.putString(PREFS_USER_PASSWORD, token);
		editor.apply();

        if(!USER_TYPE_BACKEND_LIVE.equals(backend))
            setDevBackend();
    }

	public static void setAvatarId(String avatarid) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREFS_USER_AVATAR, avatarid);
		editor.apply();
	}
	
	/**
	 * Falls back to "100" when no avatar has been set.
	 */
	public static String getAvatarId() {
		String avatar="100";
		return getPreferences().getString(PREFS_USER_AVATAR, avatar);
	}
	
	public static String getType() {
		return getPreferences().getString(PREFS_USER_TYPE, "");
	}
	
	public static String getEmail() {
		return getPreferences().getString(PREFS_USER_EMAIL, "");
	}
	
	public static String getUsername() {
		return getPreferences().getString(PREFS_USER_NAME, "");
	}
	
	public static String getUserPassword() {
		return getPreferences().getString(PREFS_USER_PASSWORD, "");
	}
	
	public static String getFbId() {
		return getPreferences().getString(PREFS_USER_FBID, "");
	}
	
	public static String getGender() {
		return getPreferences().getString(PREFS_USER_GENDER, "");
	}
	
	/**
	 * Sound and notifications both default to enabled when never set.
	 */
	public static Boolean getEnabledSound() {
		return getPreferences().getBoolean(PREFS_USER_ENABLE_SOUND, true);
	}

	public static void setEnabledSound(Boolean sound) {
		L.debug("JalsaVan", "set soundEnabled: " + sound);
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(PREFS_USER_ENABLE_SOUND, sound);
		editor.apply();
	}

    public static Boolean getEnabledNotifications() {
        return getPreferences().getBoolean(PREFS_USER_ENABLE_NOTIFICATIONS, true);
    }

    public static void setEnabledNotifications(Boolean enabled) {
        L.debug("JalsaVan", "set soundEnabled: " + enabled);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PREFS_USER_ENABLE_NOTIFICATIONS, enabled);
        editor.apply();
    }

	public static void setBannerSS3(String adid) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREFS_BANNER_SS3, adid);
		editor.apply();
	}

	public static void setBannerSS6(String adid) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREFS_BANNER_SS6, adid);
		editor.apply();
	}

	/**
	 * Only 1 turns Pollfish on; any other value stores false.
	 */
	public static void setPollfish(int showPollfish) {
        Boolean val;
        if(showPollfish==1)
            val=true;
        else
            val=false;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(PREFS_POLLFISH, val);
		editor.apply();
	}

	public static String getBannerSS3() {
		// Both banner getters fall back to "0" when no id has been stored.
		return getPreferences().getString(PREFS_BANNER_SS3, "0");
	}

	public static String getBannerSS6() {
		return getPreferences().getString(PREFS_BANNER_SS6, "0");
	}

	/**
	 * Uses the literal key "group" rather than one of the PREFS_ constants.
	 */
	public static String getGroup() {
		return getPreferences().getString("group", "");
	}

	public static void setGroup(String group) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("group", group);
		editor.apply();
	}

	public static boolean getPollfish() {

		return getPreferences().getBoolean(PREFS_POLLFISH, false);
	}

	/**
	 * Type and email are read before the wipe. For an email-type user only the email is put back;
	 * every other account type ends with no user keys. The backend is restored the same way the
	 * login setters do it.
	 */
	public static void clear() {
        L.debug("JalsaVan", "localstorage clear");

        String backend=getBackendValue();

		String type = getPreferences().getString(PREFS_USER_TYPE, "");

		String email = getPreferences().getString(PREFS_USER_EMAIL, "");

		SharedPreferences.Editor editor = getPreferences().edit();
		editor.clear().apply();

        // The wiped editor is reused here, so this apply() writes just the email on top of the
        // now-empty file.
        if(type.equals(USER_TYPE_EMAIL)) {
			editor.putString(PREFS_USER_EMAIL, email);
			editor.apply();
		}

        if(!USER_TYPE_BACKEND_LIVE.equals(backend))
            setDevBackend();

	}

	/**
	 * Stored as the object's string form under PREFS_GAME plus the id; retrieveGame returns null
	 * when that id has never been cached.
	 */
	public static void cacheGame(int gameid, JSONObject game) {
		cacheJSONObject(game, PREFS_GAME+String.valueOf(gameid));
	}

	public static JSONObject retrieveGame(int gameid) {
		return retrieveJSONObject(PREFS_GAME+String.valueOf(gameid));
	}
	
	/**
	 * The array is wrapped as {"json": [...]} and stored through cacheJSONObject. If the wrapping
	 * throws, the exception is only printed and nothing is stored.
	 */
	public static void cacheJSONArray(JSONArray jarray, String prefsTYPE) {
        L.debug("JalsaVan", "cache");
		L.debug("JalsaVan", prefsTYPE + " " + jarray.toString());


        JSONObject newJsonObject=new JSONObject();
        try {
            newJsonObject.put("json",jarray);

            cacheJSONObject(newJsonObject,prefsTYPE);

        } catch (JSONException e) {
            e.printStackTrace();
        }

	}

	/**
	 * Returns null in three cases: the key is missing, the stored text does not parse as an
	 * object, or the object has no "json" array.
	 */
	public static JSONArray retrieveJSONArray(String prefsTYPE) {
        L.debug("JalsaVan", "retrieve "+prefsTYPE);
		JSONArray jsonArray=null;
        JSONObject jsonObject=retrieveJSONObject(prefsTYPE);

        if(jsonObject!=null) {
            L.debug("JalsaVan", jsonObject.toString());
            try {
                jsonArray=jsonObject.getJSONArray("json");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            L.debug("JalsaVan", "null");
        }

		return jsonArray;
	}

    public static void cacheJSONObject(JSONObject jobject, String prefsTYPE) {

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(prefsTYPE, jobject.toString());
        editor.apply();



    }


    /**
     * A missing key returns null directly. Unparsable text is caught, which leaves jobject null,
     * so the caller sees the same result as a missing key.
     */
    public static JSONObject retrieveJSONObject(String prefsTYPE) {

        String strJson = getPreferences().getString(prefsTYPE, null);
        JSONObject jobject=null;
        if (strJson != null) {
            try {
                jobject = new JSONObject(strJson);
                L.debug("JalsaVan", "retrieveJSONObject");
                L.debug("JalsaVan", jobject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jobject;
        } else
            return null;
    }
	
	/**
	 * Stores the current epoch time in milliseconds. retrieveTime returns 0 when the key was never
	 * set or after killTime.
	 */
	public static void cacheTime(String prefsTYPE) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(prefsTYPE, System.currentTimeMillis());
		editor.apply();
	}
	
	public static long retrieveTime(String prefsTYPE) {
		return getPreferences().getLong(prefsTYPE, 0);
	}
	
	public static void setLastChatUpdate(String unique, String date) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREFS_LAST_CHAT_DATE+unique, date);
		editor.apply();
	}

	/**
	 * For key "chat" and position 3 the preference key is "prefs_app_listview_size_chat_3"; the
	 * default height is 0.
	 */
	public static int getListViewSize(String key, int position) {
		return getPreferences().getInt(PREFS_APP_LISTVIEW_SIZE+key+"_"+String.valueOf(position), 0);
	}

	public static void setListViewSize(String key, int position, int height) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(PREFS_APP_LISTVIEW_SIZE+key+"_"+String.valueOf(position), height);
		editor.apply();
	}
	
	public static String getLastChatUpdate(String unique) {
		return getPreferences().getString(PREFS_LAST_CHAT_DATE+unique, "");
	}

    /**
     * Uses PREFS_LIVE_GAME_RUNNING, a different key from the PREFS_GAME_RUNNING used by
     * setActiveGame and getActiveGame.
     */
    public static void setGameRunning(Boolean b) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PREFS_LIVE_GAME_RUNNING, b);
        editor.apply();
    }

    public static Boolean isGameRunning() {
        return getPreferences().getBoolean(PREFS_LIVE_GAME_RUNNING, false);
    }

    public static void setActiveChat(String user) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_CHAT_RUNNING, user);
        editor.apply();
    }

    public static String getActiveChat() {
        return getPreferences().getString(PREFS_CHAT_RUNNING, "");
    }

    public static void setActiveGame(String playerid) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_GAME_RUNNING, playerid);
        editor.apply();
    }

    /**
     * Any exception from the read, such as a non-string value stored under this key, is swallowed,
     * and the default "0" is returned.
     */
    public static String getActiveGame() {
        String game="0";
        try {
            game= getPreferences().getString(PREFS_GAME_RUNNING, "0");
        }catch (Exception e) {

        }
        return game;
    }

    public static void setLiveBackend() {
        setBackendValue(USER_TYPE_BACKEND_LIVE);
    }

    public static void setDevBackend() {
        setBackendValue(USER_TYPE_BACKEND_DEV);
    }

    /**
     * Any string is accepted, but getBackendValue falls back to "live" when nothing is stored, and
     * the login setters and clear() turn every non-live value into "dev".
     */
    public static void setBackendValue(String value) {


        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_USER_BACKEND, value);
        editor.apply();

    }

    public static String getBackendValue() {
        return getPreferences().getString(PREFS_USER_BACKEND, USER_TYPE_BACKEND_LIVE);
    }

	public static void setIsProUser(int b) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(PREFS_USER_PRO, b);
		editor.apply();
	}

	public static int getIsProUser() {
		return getPreferences().getInt(PREFS_USER_PRO, 0);
	}

	public static int getTournamentMode() {
		return getPreferences().getInt(PREFS_TOURNAMENT_MODE, 0);
	}

	public static void setTournamentMode(int t) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(PREFS_TOURNAMENT_MODE, t);
		editor.apply();
	}

	/**
	 * Read, increment, store, then return the new count, so the first call returns 1 and the next
	 * returns 2. The SS4 and SS6 counters below follow the same pattern with their own keys.
	 */
	public static int accessedSS3() {
		int i=getPreferences().getInt(PREFS_SS3_ACCESSED, 0);
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(PREFS_SS3_ACCESSED, i+1);
		editor.apply();
		return i+1;
	}
	public static int accessedSS4() {
		int i=getPreferences().getInt(PREFS_SS4_ACCESSED, 0);
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(PREFS_SS4_ACCESSED, i+1);
		editor.apply();
		return i+1;
	}

	public static int accessedSS6() {
		int i=getPreferences().getInt(PREFS_SS6_ACCESSED, 0);
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(PREFS_SS6_ACCESSED, i+1);
		editor.apply();
		return i+1;
	}

	/**
	 * Writes 0 instead of removing the key, which makes retrieveTime report the same value as a
	 * key that was never cached.
	 */
	public static void killTime(String prefsTYPE) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(prefsTYPE, 0);
		editor.apply();
	}

	/**
	 * Returns every stored key with its value, in the form that removeKeys accepts.
	 */
	public static Map<String, ?> getAllKeys() {
		return getPreferences().getAll();
	}

	@Override
	public String toString() {
		final String NEW_LINE = System.getProperty("line.separator");
		StringBuilder result = new StringBuilder();
		result.append( this.getClass().getName());
		result.append( " Object {" );
		result.append(NEW_LINE);

		result.append( " " + PREFS_USER_LOGIN + ": " + getUserLogin() + NEW_LINE);

		result.append( " " + PREFS_USER_TYPE + ": " + getType() + NEW_LINE);
		result.append( " " + PREFS_USER_NAME + ": " +getUsername() + NEW_LINE);

        result.append( " " + PREFS_USER_FBID + ": " + getFbId() + NEW_LINE);


        result.append( " " + PREFS_USER_PASSWORD + ": " + getUserPassword() + NEW_LINE);

		result.append("}");

		return result.toString();
	}

	/**
	 * Only the map's keys are used, and their values are ignored. All removals go into one editor
	 * and are applied together.
	 */
	public static void removeKeys(Map<String, ?> gamesMap) {
		SharedPreferences.Editor editor = getPreferences().edit();

		for (Map.Entry<String, ?> entry: gamesMap.entrySet()) {
			L.debug("JalsaVan", "remove: " + entry.getKey());
			editor.remove(entry.getKey());
		}
		editor.apply();
	}

	public static void removeKey(String key) {
        L.debug("remove Key "+key);
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(key);
		editor.apply();
	}

	/**
	 * With an open active session, its token information is closed and cleared; an already closed
	 * session is left alone. With no active session, a new one is created for the context and made
	 * active so that closeAndClearTokenInformation still runs.
	 */
	public static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();
		if (session != null) {

			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {

			session = new Session(context);
			Session.setActiveSession(session);

			session.closeAndClearTokenInformation();

		}

	}

}
