/*
 * Runs the login screen. A button either starts Facebook authorization or reuses a saved token,
 * then a background task loads the friend list and the user's profile, opens and authenticates the
 * XMPP chat connection, and switches to MainActivity. The Facebook client is the static
 * RosterListenerService.FACEBOOK, and the connection, friend list and preferences live in the
 * FastChatApplication singleton, so this screen mostly fills shared state for later screens.
 * Progress and errors pass from the worker thread to the UI thread as Handler messages, which
 * handleMessage processes.
 */
package com.ralteria.fastchat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.ralteria.fastchat.R;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.utils.Configuration;
import com.ralteria.fastchat.utils.Parser;
import com.ralteria.fastchat.utils.SASLXFacebookPlatformMechanism;
import com.ralteria.fastchat.xmpp.Ping;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.provider.VCardProvider;

public class LoginActivity extends Activity implements View.OnClickListener,Handler.Callback {
	/**
	 * These three values are the msg.what codes that handleMessage switches on.
	 */
	private final int UPDATE_PROGRESS_DIALOG = 0;
	private final int DISMISS_PROGRESS_DIALOG = 1;
	private final int ERROR_DIALOG = 2;
	private Button loginButton;	
	/**
	 * Holds the latest task, so a second login can cancel the running one before starting another.
	 */
	private LoadFriendsListFromFB loadFriendsListFromFBTask;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// If the application is already running, the login screen is skipped; in that branch no
		// layout, handler or progress dialog is created.
		if(((FastChatApplication) getApplication()).appAlreadyRunning )
			goToMain();
		else
		{
		
			setContentView(R.layout.start_layout);
			
			// Built on the main thread, so messages sent by the worker task are handled on the UI
			// thread, where dialogs may be touched.
			mHandler = new Handler(this);
			mProgressDialog = new ProgressDialog(this);
			
			loginButton = (Button) findViewById(R.id.loginButton);
			loginButton.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// The analytics session opened here is ended in onStop, so it spans the time the screen is
		// visible.
		FlurryAgent.onStartSession(this, Configuration.FLURRY_API_KEY);
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.onEvent("app_start");
		
		// Marks this screen as active in the shared application; onStop clears the same flag.
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.AppActivity, true);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.AppActivity, false);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this hand-off, the shared Facebook client never finishes authorization and
		// LoginDialogListener is never called.
		RosterListenerService.FACEBOOK.authorizeCallback(requestCode, resultCode, data);
	}

	private void goToMain()
	{
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		
		// Finishing takes the login screen off the back stack, so pressing back in MainActivity
		// does not return here.
		finish();
	}
	
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// Every start from this screen, goToMain included, plays a fade-out exit animation.
		overridePendingTransition(0, R.anim.fadeout);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Build.VERSION.SDK is a string, so it is parsed here; from level 7 up, the framework
		// calls onBackPressed itself.
		int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		if (sdkVersion < 7) 
		{
            /**
             *  On older platforms, route the back key to onBackPressed.
             */
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                onBackPressed();
                return true;
            }
        }	    
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Left empty, so back does nothing on this screen.
	 */
	@Override
	public void onBackPressed() 
	{
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		RosterListenerService.FACEBOOK.extendAccessTokenIfNeeded(this, null);
	}
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch(msg.what)
		{
			case UPDATE_PROGRESS_DIALOG:
			     mProgressDialog.setMessage((String) msg.obj);
			     break;
			     
			case DISMISS_PROGRESS_DIALOG:
				 // Dismissing can throw once the activity's window is gone, and that failure is
				 // ignored.
				 try
				 {
					 mProgressDialog.dismiss();
				 }
				 catch(Exception ex)
				 {
					 
				 }
			     break;
			     
			case ERROR_DIALOG:
				 // This is queued rather than called, so the progress dialog closes just after the
				 // alert below is shown.
				 mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
				 // msg.obj holds the exception text, which is inserted into the xmppexception
				 // string.
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 builder.setNegativeButton("close", new DialogInterface.OnClickListener() 
				 {
					 @Override
					 public void onClick(DialogInterface dialog, int which) 
					 {
						dialog.dismiss();
					 }})
					.setMessage(getString(R.string.xmppexception, msg.obj))
					.setTitle(R.string.error);
				
				 try
				 {
					 builder.show();
				 }
				 catch(Exception ex)
				 {
					 
				 }
			     break;
		}
		
		// Returning false lets the Handler fall through to its own handleMessage, which does
		// nothing extra here.
		return false;
	}
	
	private void getFriendsList()
	{
		try
		{
			// A failure to show the progress dialog is only logged, and the task still starts.
			mProgressDialog.setMessage(getString(R.string.loading_friends));
			mProgressDialog.show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	    // An AsyncTask can execute only once, so a new one is made on each call after any earlier
	    // one is cancelled with interruption.
	    if(loadFriendsListFromFBTask != null)
		{
			loadFriendsListFromFBTask.cancel(true);
			loadFriendsListFromFBTask = null;
			System.gc();
		}

		loadFriendsListFromFBTask = new LoadFriendsListFromFB();
		loadFriendsListFromFBTask.execute();
	}

	class LoadFriendsListFromFB extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			try 
			{
				// A network failure in these Graph requests reaches the outer IOException handler,
				// which shows the error dialog.
				String response = RosterListenerService.FACEBOOK.request("me/friends");
				FastChatApplication.getInstance().setFriendsList(Parser.friendArrayList(response));
				
				/*
	    			Try to Load Me Info!
				 */
				RosterListenerService.user = Parser.parseMe(RosterListenerService.FACEBOOK.request("me"));
	    		// A null profile skips the notification-list setup, and later the notification
	    		// flags too.
	    		if(RosterListenerService.user != null)
	    		{
	    			RosterListenerService.user.setNotificationList(((FastChatApplication) LoginActivity.this.getApplication()).loadNotificationList());
	    			
	    			// Each known friend is flagged by whether the user's saved notification list
	    			// holds its Facebook ID.
	    			for(Friend friend : RosterListenerService.getFriendMap().values())
	        			friend.isOnNotificationList = RosterListenerService.user.isFriendInNotificationListFacebookID(friend);
	    		}

					
				ProviderManager pm = ProviderManager.getInstance();
				// Providers are registered before connecting, so vCard, chat-state and ping
				// packets are parsed from the first read.
				configure(pm);
				
				ConnectionConfiguration config = new ConnectionConfiguration("chat.facebook.com", 5222);
				config.setReconnectionAllowed(true);
				// Server certificates are checked against the platform's system store, which is in
				// BKS format.
				config.setTruststoreType("BKS");
				config.setTruststorePath("/system/etc/security/cacerts.bks");
                FastChatApplication.getInstance().setXmppConnection(config);

				/*
     				Register the Facebook SASL mechanism, then connect and log in.
	    		 */
                
                
                
	    		try
				{
					String FacebookAccessToken = FastChatApplication.getInstance().getAccessTokenFromPref();
					
					// Index 0 puts this mechanism first, so login authenticates with the app ID
					// and the saved access token instead of a password.
					SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME, SASLXFacebookPlatformMechanism.class);
					SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);
					
					Message msg1 = Message.obtain();
					msg1.what = UPDATE_PROGRESS_DIALOG;
					msg1.obj = getString(R.string.connect_to_xmpp);
					mHandler.sendMessage(msg1);
				    // Connect and login each have a guard, so a retry on a connection that is
				    // already open or authenticated skips that step.
				    if(!FastChatApplication.getInstance().getXmppConnection().isConnected())
					    FastChatApplication.getInstance().getXmppConnection().connect();
				
				    Message msg2 = Message.obtain();
					msg2.what = UPDATE_PROGRESS_DIALOG;
					msg2.obj = getString(R.string.login_to_xmpp);
					mHandler.sendMessage(msg2);
				    if(!FastChatApplication.getInstance().getXmppConnection().isAuthenticated())
				    {
				        // Only a fresh login sends presence and starts the roster service; the
				        // resource name is FastChat.
				        FastChatApplication.getInstance().getXmppConnection().login(Configuration.FACEBOOK_APP_ID, FacebookAccessToken, "FastChat");
				    	Presence presence = new Presence(Presence.Type.available);
						presence.setPriority(128);
				    	FastChatApplication.getInstance().getXmppConnection().sendPacket(presence);
	        			
					    startService(new Intent(LoginActivity.this, RosterListenerService.class));
				    }

				    // This runs on every successful pass, whether or not a login happened just
				    // now.
				    for(RosterEntry entry : FastChatApplication.getInstance().getXmppConnection().getRoster().getEntries())
				    {
		   				// A sign-in on the live connection made new friend objects: they get
		   				// the jabber ID and presence that the roster already holds.
		   				FastChatApplication.getInstance().updateEntry(entry);
				    }
				    
				    if(RosterListenerService.user != null)
				    {
				    	// Each selector passed to loadNotifications reads one separately stored
				    	// notification flag.
				    	RosterListenerService.user.setNotificationMsgVibraAllow(FastChatApplication.getInstance().loadNotifications(FastChatApplication.ALLOW_VIBRA_NOTIFICATION_MESSAGES));
		    	        RosterListenerService.user.setNotificationFriendVibraAllow(FastChatApplication.getInstance().loadNotifications(FastChatApplication.ALLOW_VIBRA_NOTIFICATION_FRIEND));
		    	    	RosterListenerService.user.setNotificationMsgSoundAllow(FastChatApplication.getInstance().loadNotifications(FastChatApplication.ALLOW_SOUND_NOTIFICATION_MESSAGES));
		    	    	RosterListenerService.user.setNotificationFriendSoundAllow(FastChatApplication.getInstance().loadNotifications(FastChatApplication.ALLOW_SOUND_NOTIFICATION_FRIEND));
		    	    	RosterListenerService.user.setStatusNotificationMsgAllow(FastChatApplication.getInstance().loadNotifications(FastChatApplication.ALLOW_STATUS_NOTIFICATION_MESSAGES));
		    	    	RosterListenerService.user.setStatusNotificationPresenceAllow(FastChatApplication.getInstance().loadNotifications(FastChatApplication.ALLOW_STATUS_NOTIFICATION_PRESENCE));
				    }
				    
					// Dismissal is posted to the UI thread before MainActivity starts and this
					// screen finishes.
					mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
					goToMain();
				}
				catch(Exception ex)
				{
					// Any failure after the connection is configured drops it, so the next attempt
					// connects again from the start.
					FastChatApplication.getInstance().getXmppConnection().disconnect();
				
					ex.printStackTrace();
					
					Message msg = Message.obtain();
					msg.what = ERROR_DIALOG;
					// The exception message may be null; it is passed on unchanged.
					msg.obj = ex.getMessage();
					mHandler.sendMessage(msg);
				}
			}
			catch(IOException ioEx)
			{
				ioEx.printStackTrace();
				
				Message msg = Message.obtain();
				msg.what = ERROR_DIALOG;
				msg.obj = ioEx.getMessage();
				mHandler.sendMessage(msg);
			}
			
			return null;
		}
	 
		private void configure(ProviderManager pm) 
		{
		   //  vCard
		    pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		    
		    // All five chat-state element names share one namespace, and each gets its own
		    // provider instance.
		    pm.addExtensionProvider("active","http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
			pm.addExtensionProvider("composing","http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
			pm.addExtensionProvider("paused","http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
			pm.addExtensionProvider("inactive","http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
			pm.addExtensionProvider("gone","http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());

			pm.addIQProvider("ping", "urn:xmpp:ping", new Ping());
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.loginButton:
	    		String FacebookAccessToken = FastChatApplication.getInstance().getAccessTokenFromPref();
    			long FacebookExpirationToken = FastChatApplication.getInstance().getAccessExpiresPref();
    			
    			// The saved token and expiry are loaded into the shared client first, so
    			// isSessionValid can accept an earlier session; an empty token or a zero expiry
    			// leaves the client's current value.
    			if(FacebookAccessToken != null && FacebookAccessToken.length() > 0)
    				RosterListenerService.FACEBOOK.setAccessToken(FacebookAccessToken);
    			if(FacebookExpirationToken != 0)
    				RosterListenerService.FACEBOOK.setAccessExpires(FacebookExpirationToken);

    			if(!RosterListenerService.FACEBOOK.isSessionValid())
    			{
    			    // The result comes back through onActivityResult and then LoginDialogListener.
    			    RosterListenerService.FACEBOOK.authorize(this, new String[] 
    			    {"publish_stream","offline_access","xmpp_login"}, -1, new LoginDialogListener());
    			}
    			else
    	    	{
    				getFriendsList();
    			}
				break;
		}
	}
	
	private final class LoginDialogListener implements Facebook.DialogListener 
	{
		@Override
		public void onComplete(Bundle values) 
		{
			// These are saved before the task runs, because the task reads the token back from
			// preferences for the XMPP login.
			FastChatApplication.getInstance().saveAccessTokenAndExpires(RosterListenerService.FACEBOOK.getAccessToken(), RosterListenerService.FACEBOOK.getAccessExpires());
			getFriendsList();
		}
		
		@Override
		public void onFacebookError(FacebookError e) 
		{
			// obtainMessage ties the message to mHandler, so sendToTarget delivers it to
			// handleMessage.
			mHandler.obtainMessage(ERROR_DIALOG, e.getMessage()).sendToTarget();
		}
	    
		@Override
	    public void onError(DialogError e) 
		{
			mHandler.obtainMessage(ERROR_DIALOG, e.getMessage()).sendToTarget();
		}
		
		/**
		 * Cancelling does nothing; the login button can be pressed again.
		 */
		@Override
		public void onCancel() 
		{
		}
	}
}
