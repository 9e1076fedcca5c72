/*
 * Settings screen that ties six notification checkboxes to the RosterListenerService user. It also
 * has a language spinner and buttons to log out, wipe stored data, or open NotifyListActivity.
 * prepareUI finds every view, registers this activity as the click listener, and copies the user's
 * current flags into the checkboxes. It runs again after a language switch, because setContentView
 * replaces every view. Each checkbox click logs an analytics event, sets the matching flag on the
 * user and saves it under its own key; with no user, only the event is logged. startActivity is
 * overridden so launches from here use a fade-out transition.
 */
package com.ralteria.fastchat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.ralteria.fastchat.R;
import com.ralteria.fastchat.services.RosterListenerService;

import java.io.IOException;
import java.util.Locale;

public class SettingsActivity extends Activity implements Handler.Callback, OnClickListener
{
	private Handler							mHandler;
	
	private Button							resetToFactory;
	private Button							openNotifyList;
	private Button							logoutButton;

	private CheckBox						allowVibraMessage;
	private CheckBox						allowVibraUser;
	private CheckBox						allowSoundMessage;
	private CheckBox						allowSoundUser;

	private CheckBox						notifyToStatusBarMessage;
	private CheckBox						notifyToStatusBarPresence;
	
	private Locale	locale;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingsview);

		// The handler calls back into this activity, whose handleMessage returns false for every
		// message.
		mHandler = new Handler(SettingsActivity.this);
		
		prepareUI();
		

	}

	private void prepareUI()
	{
		resetToFactory = (Button) findViewById(R.id.settings_clear_credentials);
		resetToFactory.setOnClickListener(this);
		openNotifyList = (Button) findViewById(R.id.settings_manage_users);
		openNotifyList.setOnClickListener(this);
		logoutButton = (Button) findViewById(R.id.settings_logout);
		logoutButton.setOnClickListener(this);

		allowVibraMessage = (CheckBox) findViewById(R.id.settings_allow_vibrate_msg);
		allowVibraMessage.setOnClickListener(this);
		allowVibraUser = (CheckBox) findViewById(R.id.settings_allow_vibrate_users);
		allowVibraUser.setOnClickListener(this);
		allowSoundMessage = (CheckBox) findViewById(R.id.settings_allow_sound_msg);
		allowSoundMessage.setOnClickListener(this);
		allowSoundUser = (CheckBox) findViewById(R.id.settings_allow_sound_users);
		allowSoundUser.setOnClickListener(this);

		notifyToStatusBarMessage = (CheckBox) findViewById(R.id.settings_allow_statusbar_msg);
		notifyToStatusBarMessage.setOnClickListener(this);
		notifyToStatusBarPresence = (CheckBox) findViewById(R.id.settings_allow_statusbar_presence);
		notifyToStatusBarPresence.setOnClickListener(this);

		// With no user, the checkboxes keep their layout defaults, and clicks on them only log the
		// event.
		if (RosterListenerService.user != null)
		{
			allowVibraMessage.setChecked(RosterListenerService.user.isNotificationMsgVibraAllow());
			allowVibraUser.setChecked(RosterListenerService.user.isNotificationFriendVibraAllow());
			allowSoundMessage.setChecked(RosterListenerService.user.isNotificationMsgSoundAllow());
			allowSoundUser.setChecked(RosterListenerService.user.isNotificationFriendSoundAllow());
			notifyToStatusBarMessage.setChecked(RosterListenerService.user.isStatusNotificationMsgAllow());
			notifyToStatusBarPresence.setChecked(RosterListenerService.user.isStatusNotificationPresenceAllow());
		}
		
		//SPINNER PART
		// Array of choices
		final String languages_array[]=new String[]{"English",
                "Français",
                "Deutsch",
                "Español",
                "Slovenčina",
                "Čeština",
                "Malay"
                
       };
		// These codes line up with languages_array by index. onItemSelected uses the spinner
		// position to pick the code, so both arrays must keep the same order and length.
		final String languages_array_codes[]=new String[]{"en", "fr", "de", "es", "sk", "cs","ms"};
		
		
        // Stays at position 0 when the saved code matches none of the codes.
        int prefLngPosition =0;
        String lg = ((FastChatApplication)  getApplication()).loadLanguage();
        // find previously saved language
        for (int i = 0; i<languages_array_codes.length; i++){
        	if (lg.equalsIgnoreCase(languages_array_codes[i])){
        		prefLngPosition = i;
        		break;
        	}
        }
		
		
		// Selection of the spinner
		Spinner languages = (Spinner) findViewById(R.id.languages);

		// Application of the Array to the Spinner
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, languages_array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
		languages.setAdapter(adapter);
		// A Spinner can report the selection made by setSelection below, as well as the user's
		// picks. The locale check inside then does nothing when the saved language already
		// matches.
		languages.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((FastChatApplication)  getApplication()).saveLanguage(languages_array_codes[position]);
				// The code is saved before it is loaded back, so lang is the value just stored.
				Configuration config = getBaseContext().getResources().getConfiguration();
				
				String lang = ((FastChatApplication)  getApplication()).loadLanguage();
				// Rebuilding only when the language differs keeps prepareUI from looping, since it
				// sets a selection again. Example: picking Deutsch (position 2) saves "de". If the
				// locale is "en", the locale becomes German and the views are rebuilt. The new
				// spinner selects position 2 again, which now matches, so nothing more happens.
				if (! "".equals(lang) && ! config.locale.getLanguage().equals(lang))
				{
				locale = new Locale(lang);
				Locale.setDefault(locale);
				config.locale = locale;
				// Updating the base context's resources means the setContentView that follows
				// inflates text in the new language.
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				// Replacing the layout drops every old view, so prepareUI must find them again and
				// reattach listeners.
				setContentView(R.layout.settingsview);
				prepareUI();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		languages.setSelected(true);
		// Starts the spinner at the saved language, or at position 0 when none matched.
		languages.setSelection(prefLngPosition);  // Default selection
		
	}
	
	/**
	 * Does nothing with the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View view)
	{
		// Each setting is saved under its own selector of FastChatApplication. Keep these distinct.
		switch (view.getId())
		{
			// The event name carries the new checked state, so a checked box logs
			// settings_statusbar_message_true.
			case R.id.settings_allow_statusbar_msg:
				FlurryAgent.onEvent("settings_statusbar_message_" + notifyToStatusBarMessage.isChecked());
				if (RosterListenerService.user != null)
				{
					RosterListenerService.user.setStatusNotificationMsgAllow(notifyToStatusBarMessage.isChecked());
					FastChatApplication.getInstance().saveNotifications(FastChatApplication.ALLOW_STATUS_NOTIFICATION_MESSAGES, notifyToStatusBarMessage.isChecked());
				}
				break;
			case R.id.settings_allow_statusbar_presence:
				FlurryAgent.onEvent("settings_statusbar_presence_" + notifyToStatusBarPresence.isChecked());
				if (RosterListenerService.user != null)
				{
					RosterListenerService.user.setStatusNotificationPresenceAllow(notifyToStatusBarPresence.isChecked());
					FastChatApplication.getInstance().saveNotifications(FastChatApplication.ALLOW_STATUS_NOTIFICATION_PRESENCE, notifyToStatusBarPresence.isChecked());
				}
				break;
			case R.id.settings_allow_vibrate_msg:
				FlurryAgent.onEvent("settings_vibra_message_" + allowVibraMessage.isChecked());
				if (RosterListenerService.user != null)
				{
					RosterListenerService.user.setNotificationMsgVibraAllow(allowVibraMessage.isChecked());
					FastChatApplication.getInstance().saveNotifications(FastChatApplication.ALLOW_VIBRA_NOTIFICATION_MESSAGES, allowVibraMessage.isChecked());
				}
				break;
			case R.id.settings_allow_sound_msg:
				FlurryAgent.onEvent("settings_sound_message_" + allowSoundMessage.isChecked());
				if (RosterListenerService.user != null)
				{
					RosterListenerService.user.setNotificationMsgSoundAllow(allowSoundMessage.isChecked());
					FastChatApplication.getInstance().saveNotifications(FastChatApplication.ALLOW_SOUND_NOTIFICATION_MESSAGES, allowSoundMessage.isChecked());
				}
				break;
			case R.id.settings_allow_sound_users:
				FlurryAgent.onEvent("settings_sound_friend_" + allowSoundUser.isChecked());
				if (RosterListenerService.user != null)
				{
					RosterListenerService.user.setNotificationFriendSoundAllow(allowSoundUser.isChecked());
					FastChatApplication.getInstance().saveNotifications(FastChatApplication.ALLOW_SOUND_NOTIFICATION_FRIEND, allowSoundUser.isChecked());
				}
				break;
			case R.id.settings_allow_vibrate_users:
				FlurryAgent.onEvent("settings_vibra_friend_" + allowVibraUser.isChecked());
				if (RosterListenerService.user != null)
				{
					RosterListenerService.user.setNotificationFriendVibraAllow(allowVibraUser.isChecked());
					FastChatApplication.getInstance().saveNotifications(FastChatApplication.ALLOW_VIBRA_NOTIFICATION_FRIEND, allowVibraUser.isChecked());
				}
				break;
			case R.id.settings_clear_credentials:
				FlurryAgent.onEvent("settings_remove_all_stored_info_show_dialog");
				// Confirmation before wiping stored data. setCancelable(false) means only the Yes
				// or No buttons close the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settingview_clear_credentials_dialog_title)
						.setCancelable(false)
						.setPositiveButton(R.string.settingview_clear_credentials_dialog_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								FlurryAgent.onEvent("settings_remove_all_stored_info_show_dialog_click_yes");
								// Preferences are removed before logout and disconnect, so they
								// are gone even if those later steps throw. An IOException from
								// logout is ignored and the wipe continues.
								FastChatApplication.getInstance().removeAllPreferences();
								try
								{
									RosterListenerService.FACEBOOK.logout(SettingsActivity.this);
								} catch (IOException e)
								{
								}
								try
								{
									// Only a connected XMPP connection is disconnected before the
									// roster service is stopped. Any exception here is swallowed.
									if ((RosterListenerService.getXmppConnection() != null) && RosterListenerService.getXmppConnection().isConnected())
									{
										RosterListenerService.getXmppConnection().disconnect();
									}
									Intent intent = new Intent(SettingsActivity.this, RosterListenerService.class);
									stopService(intent);
								} catch (Exception e)
								{
								} finally
								{
									// Runs whether or not stopping succeeded: it finishes this
									// activity and then ends the whole process.
									SettingsActivity.this.finish();
									System.exit(0);
								}
							}
						}).setNegativeButton(R.string.settingview_clear_credentials_dialog_no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								FlurryAgent.onEvent("settings_remove_all_stored_info_show_dialog_click_no");
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.settings_logout:
				FlurryAgent.onEvent("settings_logout_from_fb");
				try
				{
					// If logout throws IOException, the trace is printed and the remaining steps
					// are skipped, so the token stays stored and this screen stays open.
					RosterListenerService.FACEBOOK.logout(SettingsActivity.this);
					FastChatApplication.getInstance().appAlreadyRunning = false;
					// Overwrites the saved access token and expiry so the next start has no
					// session to reuse.
					FastChatApplication.getInstance().saveAccessTokenAndExpires("", 0);
					// Clears saved WebView form data and username and password entries.
					WebViewDatabase wdb = WebViewDatabase.getInstance(SettingsActivity.this);
					wdb.clearFormData();
					wdb.clearUsernamePassword();
					// go back to the login activity
					Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
					startActivity(intent);
					// Finishing this screen keeps Back from returning to settings after logout.
					finish();

				} catch (IOException e)
				{
					e.printStackTrace();
				}

				break;
			case R.id.settings_manage_users:
				FlurryAgent.onEvent("settings_goto_manage_friends");
				startActivity(new Intent(SettingsActivity.this, NotifyListActivity.class));
				break;
		}
	}

	@Override
	public boolean handleMessage(Message message)
	{
		return false;
	}
	
	
	/**
	 * Overrides Activity.startActivity(Intent), so the logout and manage-users launches in onClick
	 * fade out.
	 */
	public void startActivity(Intent intent) 
	{
	    super.startActivity(intent);
	    overridePendingTransition(0, R.anim.fadeout);
	}
	
	/**
	 * The analytics session and the activity status cover the visible period, and onStop ends
	 * both.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, com.ralteria.fastchat.utils.Configuration.FLURRY_API_KEY);
		FlurryAgent.onEvent("settings_view");
		
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.SettingsActivity, true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.SettingsActivity, false);
	}

}
