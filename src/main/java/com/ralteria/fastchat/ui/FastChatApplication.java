/*
 * Process-wide application object that keeps a static handle to itself and applies a stored
 * language over the device locale. It forwards connection and roster calls to the static XMPP
 * connection, friend map and main-activity reference held by RosterListenerService. Its preference
 * methods read and write keys of the one SharedPreferences file named by PREFERENCE_NAME: access
 * token and expiry, notification switches, language, cache folder, and a notification list stored
 * as a JSON array string. Activities report when they become visible or hidden through
 * setActivityStatus into static flags, which isForeground and getActiveActivity read.
 */
package com.ralteria.fastchat.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.data.User;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.utils.ImageLoader;
import com.ralteria.fastchat.utils.StringManipulation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONException;

public class FastChatApplication extends Application {
	/**
	 * These codes choose the preference key that saveNotifications and loadNotifications use; any
	 * other number makes save write nothing and load return false.
	 */
	public static final int ALLOW_STATUS_NOTIFICATION_PRESENCE = 0;
	public static final int ALLOW_STATUS_NOTIFICATION_MESSAGES = 1;
	public static final int ALLOW_VIBRA_NOTIFICATION_MESSAGES  = 2;
	public static final int ALLOW_VIBRA_NOTIFICATION_FRIEND    = 3;
	public static final int ALLOW_SOUND_NOTIFICATION_MESSAGES  = 4;
	public static final int ALLOW_SOUND_NOTIFICATION_FRIEND    = 5;

	public static String PREFERENCE_NAME = "fastchat";

	public static enum ActivitiesName {
		AppActivity, MainActivity, ChatActivity, SettingsActivity, NotificationListActivity
	}

	/**
	 * Set by the constructor, so getInstance returns null only before the framework has created
	 * the application object.
	 */
	private static FastChatApplication instance;

	/**
	 * Static visibility flags, one per ActivitiesName value, written by setActivityStatus.
	 */
	private static boolean appActivityStatus = false;
	private static boolean mainActivityStatus = false;
	private static boolean chatActivityStatus = false;
	private static boolean settingsActivityStatus = false;
	private static boolean notifyListActivityStatus = false;

	/**
	 * Set by ChatActivity in onCreate and onStart and cleared in its onStop, so it is non-null
	 * only while a chat screen is started.
	 */
	public ChatActivity chatActivity;

	private boolean loadAvatars;
	/**
	 * Starts false even though the stored default is true; it only takes the stored value once
	 * getAccessTokenFromPref or saveShowAllContacts has run.
	 */
	private boolean showAllContacts = false;
	public boolean appAlreadyRunning = false;
	
	/**
	 * Stays null unless onCreate applied a stored language, and onConfigurationChanged only acts
	 * when it is set.
	 */
	private Locale locale = null;

	public FastChatApplication() {
		instance = this;
	}

	public static FastChatApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// apply the language stored in the preferences, if any
		Configuration config = getBaseContext().getResources().getConfiguration();

		String lang = loadLanguage();
		// An unset language loads as "", which keeps the device locale; a stored language such as
		// "de" on an "en" device replaces both the default locale and the resource configuration.
		if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
			locale = new Locale(lang);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (locale != null) {
			// Writes the stored locale back into each new configuration, so a configuration change
			// keeps the chosen language instead of the one in newConfig.
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	// XMPP Connection Handling
	public XMPPConnection getXmppConnection() {
		return RosterListenerService.getXmppConnection();
	}
	public void setXmppConnection(ConnectionConfiguration config) {
		// Only the first call creates a connection; later calls are ignored even with a different
		// config.
		if (RosterListenerService.getXmppConnection() == null) RosterListenerService.newXmppConnection(config);
	}

	// Roster Handling
	public void setFriendsList(ArrayList<Friend> friendsList) {
		// When no map exists it is created from the list, then every friend is put under
		// getFacebookID(); into an existing map this merges, keeping old entries and replacing any
		// with the same ID.
		if (RosterListenerService.getFriendMap() == null) RosterListenerService.newFriendMap(friendsList);
		for (Friend f : friendsList) RosterListenerService.getFriendMap().put(f.getFacebookID(), f);
	}
	public void update() {
		if (RosterListenerService.mainActivity != null) RosterListenerService.mainActivity.notifyDataSetChanged();
	}
	/**
	 * facebookID must already be a key of the friend map; otherwise get returns null, which is
	 * then dereferenced.
	 */
	public void updateEntries(String facebookID, String jabberID) {
		RosterListenerService.getFriendMap().get(facebookID).setJabberID(jabberID);
	}
	public void presenceChanged(String facebookID, Presence presence) {
		// Same precondition as updateEntries: the ID must already be in the friend map.
		RosterListenerService.getFriendMap().get(facebookID).setPresence(presence);
		if (RosterListenerService.mainActivity != null) RosterListenerService.mainActivity.updateChangedView();
	}
	/** Hands the roster entry's jabber ID and current presence on to its friend in the friend map. */
	public void updateEntry(RosterEntry entry) {
		String fbID = StringManipulation.getFB_ID(entry.getUser());
		updateEntries(fbID, entry.getUser());
		// Presence comes from the current connection's roster, so this needs an existing
		// connection.
		presenceChanged(fbID, getXmppConnection().getRoster().getPresence(entry.getUser()));
	}
	public HashMap<String, Friend> getFriendMap() {
		return RosterListenerService.getFriendMap();
	}

	// PREFERENCE HANDLING
	public String getAccessTokenFromPref() {
		// Reading the token also reloads showAllContacts from preferences as a side effect.
		initShowAllContacts();
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return pref.getString("access_token", null);
	}
	public void saveAccessTokenAndExpires(String token, long expires) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("access_token", token);
		editor.putLong("access_expires", expires);
		editor.commit();
	}
	public long getAccessExpiresPref() {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no expiry has been saved.
		return pref.getLong("access_expires", 0);
	}
	private void initShowAllContacts() {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		this.showAllContacts = pref.getBoolean("show_all_contacts", true);
	}
	public void saveShowAllContacts(boolean enable) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("show_all_contacts", enable);
		editor.commit();
		initShowAllContacts();

		if (RosterListenerService.mainActivity != null) RosterListenerService.mainActivity.updateChangedView();
	}
	public void saveNotificationList(User user) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// A null or empty list is stored as "", and loadNotificationList turns that back into null
		// rather than an empty list.
		editor.putString("notification_list", this.ArrayList2JSONString(user.getNotificationList()));
		editor.commit();
	}
	public ArrayList<String> loadNotificationList() {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		ArrayList<String> retValue = this.JSONString2ArrayList(pref.getString("notification_list", null));
		return retValue;
	}
	public void saveLanguage(String language) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("lang", language);
		editor.commit();
	}
	public String loadLanguage() {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String retValue = pref.getString("lang", "");
		return retValue;
	}
	public String getCacheDirectoryPath() {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Null until saveCacheDirectoryPath has stored a folder.
		String retValue = pref.getString("cache_folder", null);
		return retValue;
	}
	public void saveCacheDirectoryPath(String path) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("cache_folder", path);
		editor.commit();
	}
	public void saveNotifications(int notifyNumber, boolean value) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		switch (notifyNumber) {
			case ALLOW_STATUS_NOTIFICATION_PRESENCE: editor.putBoolean("statusbar_presence",       value); break;
			case ALLOW_STATUS_NOTIFICATION_MESSAGES: editor.putBoolean("statusbar_messages",       value); break;
			case ALLOW_VIBRA_NOTIFICATION_MESSAGES:  editor.putBoolean("vibra_messages",           value); break;
			case ALLOW_VIBRA_NOTIFICATION_FRIEND:    editor.putBoolean("vibra_friend",             value); break;
			case ALLOW_SOUND_NOTIFICATION_MESSAGES:  editor.putBoolean("sound_messages",           value); break;
			case ALLOW_SOUND_NOTIFICATION_FRIEND:    editor.putBoolean("sound_friend",             value); break;
		}
		editor.commit();
	}
	public boolean loadNotifications(int notifyNumber) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		boolean retValue = false;
		switch (notifyNumber) {
			case ALLOW_STATUS_NOTIFICATION_PRESENCE: retValue = pref.getBoolean("statusbar_presence",      false); break;
			case ALLOW_STATUS_NOTIFICATION_MESSAGES: retValue = pref.getBoolean("statusbar_messages",      false); break;
			case ALLOW_VIBRA_NOTIFICATION_MESSAGES:  retValue = pref.getBoolean("vibra_messages",          false); break;
			case ALLOW_VIBRA_NOTIFICATION_FRIEND:    retValue = pref.getBoolean("vibra_friend",            false); break;
			case ALLOW_SOUND_NOTIFICATION_MESSAGES:  retValue = pref.getBoolean("sound_messages",          false); break;
			case ALLOW_SOUND_NOTIFICATION_FRIEND:    retValue = pref.getBoolean("sound_friend",            false); break;
		}
		return retValue;
	}

	/**
	 * Example: a list holding "a" and "b" becomes the text ["a","b"]; null or empty lists give "".
	 */
	private String ArrayList2JSONString(ArrayList<String> arrayList) {
		String retValue = "";
		if (arrayList != null && arrayList.size() >= 1) {
			JSONArray jsonArray = new JSONArray();
			for (String i : arrayList) jsonArray.put(i);
			retValue = jsonArray.toString();
		}
		return retValue;
	}
	private ArrayList<String> JSONString2ArrayList(String jsonValue) {
		ArrayList<String> arrayList = null;
		// Null, missing or empty input returns null, not an empty list.
		if (jsonValue != null && jsonValue.length() >= 1) {
			try {
				JSONArray jsonArray = new JSONArray(jsonValue);
				arrayList = new ArrayList<String>(jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++)
					arrayList.add(jsonArray.getString(i));
			} catch (JSONException e) {
				// keep the entries read so far (null if the string was not parsable)
			}
		}
		return arrayList;
	}

	public boolean isShowAllContacts() {
		return this.showAllContacts;
	}
	public void registerUpdate(MainActivity activity) {
		// Stores the activity in the service's static field that update, presenceChanged and
		// saveShowAllContacts notify.
		RosterListenerService.mainActivity = activity;
	}

	public boolean isForeground() {
		// True when any activity has marked itself visible; the flags are static, so all callers
		// see the same state.
		return appActivityStatus || mainActivityStatus || chatActivityStatus || settingsActivityStatus || notifyListActivityStatus;
	}

	public boolean isOnBackground() {
		return !isForeground();
	}

	public void setActivityStatus(ActivitiesName activityName, boolean status) {
		if (activityName.equals(ActivitiesName.AppActivity)) appActivityStatus = status;
		else if (activityName.equals(ActivitiesName.MainActivity)) mainActivityStatus = status;
		else if (activityName.equals(ActivitiesName.ChatActivity)) chatActivityStatus = status;
		else if (activityName.equals(ActivitiesName.SettingsActivity)) settingsActivityStatus = status;
		else if (activityName.equals(ActivitiesName.NotificationListActivity)) notifyListActivityStatus = status;
	}

	public ActivitiesName getActiveActivity() {
		// The first set flag wins in this fixed order: if MainActivity and ChatActivity are both
		// marked visible, MainActivity is returned. With no flag set the result is null.
		if (appActivityStatus) return ActivitiesName.AppActivity;
		if (mainActivityStatus) return ActivitiesName.MainActivity;
		if (chatActivityStatus) return ActivitiesName.ChatActivity;
		if (settingsActivityStatus) return ActivitiesName.SettingsActivity;
		if (notifyListActivityStatus) return ActivitiesName.NotificationListActivity;
		return null;
	}

	public void loadAvatars() {
		// The flag is never reset, so the ImageLoader thread starts at most once per process.
		if (!loadAvatars) {
			loadAvatars = true;
			ImageLoader imageLoader = new ImageLoader(this);
			imageLoader.start();
		}
	}

	public void setOffline() {
		new Thread() {
			@Override
			public void run() {
				// Runs on a new thread and clears every friend's presence; it needs the friend map
				// to exist.
				for (Friend friend : RosterListenerService.getFriendMap().values())
					friend.setPresence(null);
			}
		}.start();
	}

	public void reloadRoster() {
		new Thread() {
			@Override
			public void run() {
				// Reloads only when the connection is connected and authenticated and has a
				// roster, on a new thread so the caller does not wait for the reload.
				if (RosterListenerService.getXmppConnection() != null && RosterListenerService.getXmppConnection().isConnected() && RosterListenerService.getXmppConnection().isAuthenticated()) {
					if (RosterListenerService.getXmppConnection().getRoster() != null) RosterListenerService.getXmppConnection().getRoster().reload();
				}
			}
		}.start();
	}
	
	public void removeAllPreferences() {
		// The cache folder is removed before preferences are cleared, because its path is read
		// from those preferences and would be lost by the clear.
		String path = this.getCacheDirectoryPath();
		File root = path != null ? new File(path) : null;
		if (root != null) try {
			deleteFolder(root);
		} catch (IOException e) {
			// A failed delete is only printed; the preferences are still cleared below.
			e.printStackTrace();
		}

		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	void deleteFolder(File folder) throws IOException {
		// Depth-first: children are deleted before their parent. The first file that cannot be
		// deleted throws FileNotFoundException and stops the walk.
		if (folder.isDirectory()) for (File f : folder.listFiles())
			deleteFolder(f);
		if (!folder.delete()) throw new FileNotFoundException("Failed to delete file: " + folder);
	}
}
