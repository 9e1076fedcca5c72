/*
 * Runs as an Android service that listens to the application's XMPP connection for roster changes,
 * every incoming packet and connection events. Roster and presence updates go to
 * FastChatApplication. Incoming chat messages are stored on the matching Friend and shown in the
 * open chat or the main list, followed, as the User settings allow, by a status-bar notification,
 * a sound and a vibration. After a connection closes on error, a background thread retries
 * connecting and logging in with growing delays, then calls setupListeners to attach this service
 * to the new connection.
 */
package com.ralteria.fastchat.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;

import com.facebook.android.Facebook;
import com.ralteria.fastchat.R;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.data.User;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.ui.MainActivity;
import com.ralteria.fastchat.utils.Configuration;
import com.ralteria.fastchat.utils.Constants;
import com.ralteria.fastchat.utils.Logger;
import com.ralteria.fastchat.utils.SASLXFacebookPlatformMechanism;
import com.ralteria.fastchat.utils.StringManipulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

public class RosterListenerService extends Service implements RosterListener, PacketListener, ConnectionListener {

	
	private static final String TAG = RosterListenerService.class.getName();
	/**
	 * Created once when the class loads, from the configured application id, and shared through
	 * this public static field.
	 */
	public static Facebook FACEBOOK = new Facebook(Configuration.FACEBOOK_APP_ID);
	private static XMPPConnection xmppConnection;
	/**
	 * Static, so one map is shared by every caller; it stays null until newFriendMap first runs,
	 * and each later call replaces it.
	 */
	private static HashMap<String,Friend> friendMap;
	/**
	 * Every notification uses this one id, so NotificationManager replaces the previous
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;


	public static MainActivity mainActivity; //main activity instance
	public static User user; //user profile

	
	/**
	 * Created in onCreate from raw sounds and released in onDestroy; MediaPlayer.create can return
	 * null, which is why each use checks for it.
	 */
	private MediaPlayer MEDIA_PLAYER_INCOME_MESSAGE;
	private MediaPlayer MEDIA_PLAYER_INCOME_FRIEND;
	private Vibrator VIBRATOR;
	NotificationManager mNotificationManager;
    
	
	/**
	 * Accepts every packet, so processPacket is called for presences and other stanzas as well as
	 * for messages.
	 */
	private PacketFilter packetFilter = new PacketFilter() {
		@Override
		public boolean accept(Packet packet) {
			return true;
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // setupListeners attaches only when the application, its connection and its roster all
	    // exist; otherwise the service runs without listeners until a reconnect calls
	    // setupListeners.
	    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    setupListeners();	
	    
		MEDIA_PLAYER_INCOME_MESSAGE = MediaPlayer.create(FastChatApplication.getInstance(), R.raw.sonar);
		MEDIA_PLAYER_INCOME_FRIEND = MediaPlayer.create(FastChatApplication.getInstance(), R.raw.knock2);

		VIBRATOR = (Vibrator) FastChatApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	private void setupListeners() {
	    if(FastChatApplication.getInstance() != null && FastChatApplication.getInstance().getXmppConnection() != null 
	    		&& FastChatApplication.getInstance().getXmppConnection().getRoster() != null ) {
	        // Added before the replay below, so a change that arrives during the replay still
	        // reaches this listener.
	        FastChatApplication.getInstance().getXmppConnection().getRoster().addRosterListener(this);
	        // The initial roster and the first presences reached the connection before this
	        // listener existed: hand them on from the roster it already holds.
	        for (RosterEntry entry : FastChatApplication.getInstance().getXmppConnection().getRoster().getEntries())
	        	FastChatApplication.getInstance().updateEntry(entry);
	    	FastChatApplication.getInstance().getXmppConnection().addPacketListener(this, packetFilter);
	    	FastChatApplication.getInstance().getXmppConnection().addConnectionListener(this);
	    	
	    	
	        // Sets static identity values and the features advertised through service discovery:
	        // disco info, entity capabilities, avatar metadata and data, and nick, plus the
	        // +notify variants for avatar metadata and nick.
	        ServiceDiscoveryManager.setIdentityName("FastChat");
	        ServiceDiscoveryManager.setIdentityType("android");
			ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(FastChatApplication.getInstance().getXmppConnection());
			// getInstanceFor may find no manager for this connection, so one is created here
			// before any features are added.
			if (sdm == null)
				sdm = new ServiceDiscoveryManager(FastChatApplication.getInstance().getXmppConnection());

			sdm.addFeature("http://jabber.org/protocol/disco#info");
			sdm.addFeature("http://jabber.org/protocol/caps");
			sdm.addFeature("urn:xmpp:avatar:metadata");
			sdm.addFeature("urn:xmpp:avatar:metadata+notify");
			sdm.addFeature("urn:xmpp:avatar:data");
			sdm.addFeature("http://jabber.org/protocol/nick");
			sdm.addFeature("http://jabber.org/protocol/nick+notify");
			
			try {
				// Called for its side effect of creating the chat-state manager for this
				// connection; the return value is not kept and any exception is only printed.
				ChatStateManager.getInstance(FastChatApplication.getInstance().getXmppConnection());
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Replaces the static map with a new empty one; the list only sets the initial capacity and
	 * its friends are not added. A list of 50 friends gives an empty map sized for 50, and null
	 * gives one of default size.
	 */
	public static void newFriendMap(ArrayList<Friend> friendsList){
		if(friendsList==null)
			friendMap = new HashMap<String, Friend>();
		else
			friendMap = new HashMap<String, Friend>(friendsList.size());
	}
	
	public static HashMap<String,Friend> getFriendMap() {
		return friendMap;
	}
	
	public static XMPPConnection getXmppConnection() {
		return xmppConnection;
	}
	/**
	 * Replaces the static connection with a new, unconnected one built from the given
	 * configuration; connecting and logging in are left to the caller.
	 */
	public static void newXmppConnection(ConnectionConfiguration configuration) {
		xmppConnection = new XMPPConnection(configuration);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "destroy()");
		// What onCreate attached and created; a new start attaches and creates them again.
		if (getXmppConnection() != null) {
			if (getXmppConnection().getRoster() != null)
				getXmppConnection().getRoster().removeRosterListener(this);
			getXmppConnection().removePacketListener(this);
			getXmppConnection().removeConnectionListener(this);
		}
		// Each player is released only if its create call in onCreate succeeded.
		if (MEDIA_PLAYER_INCOME_MESSAGE != null) MEDIA_PLAYER_INCOME_MESSAGE.release();
		if (MEDIA_PLAYER_INCOME_FRIEND != null) MEDIA_PLAYER_INCOME_FRIEND.release();
	}
	
	/**
	 * One Date is reused for every incoming message; processPacket sets it to the current time and
	 * reads the millis straight back.
	 */
	Date messageDate = new Date();
	
	@Override
	public void entriesAdded(Collection<String> strings) {
		StringBuilder sBuffer = new StringBuilder();
		for(String s : strings) {
			sBuffer.delete(0, sBuffer.length());
			sBuffer.append(StringManipulation.getFB_ID(s));
			FastChatApplication.getInstance().updateEntries(sBuffer.toString(), s);
		}
	}

	@Override
	public void entriesUpdated(Collection<String> strings) {
		StringBuilder sBuffer = new StringBuilder();
		for(String s : strings) {
			sBuffer.delete(0, sBuffer.length());
			sBuffer.append(StringManipulation.getFB_ID(s));
			FastChatApplication.getInstance().updateEntries(sBuffer.toString(), s);
			Logger.d(TAG + "(entriesUpdated): ", FastChatApplication.getInstance().getFriendMap().get(sBuffer.toString()).toString());
		}
	}

	@Override
	public void entriesDeleted(Collection<String> strings) {
		StringBuilder sBuffer = new StringBuilder();
		for(String s : strings) {
			sBuffer.delete(0, sBuffer.length());
			sBuffer.append(StringManipulation.getFB_ID(s));
			Logger.d(TAG + "(entriesDeleted): ", String.valueOf(FastChatApplication.getInstance().getFriendMap().remove(sBuffer.toString())));
		}
		// Refreshes the main view once per batch, after all removals, and only while a main
		// activity is registered.
		if (mainActivity != null) mainActivity.updateChangedView();
	}

	@Override
	public void presenceChanged(Presence presence) {
		// The friend key is the id getFB_ID takes from the sender address, the same key the roster
		// callbacks use.
		String fbID = StringManipulation.getFB_ID(presence.getFrom());
		FastChatApplication.getInstance().presenceChanged(fbID,presence);

		// The status notification needs the app in the background, a loaded user and that user's
		// presence-notification setting; its text is the friend name, " is " and the presence's
		// toString.
		if(FastChatApplication.getInstance().isOnBackground() && user != null && user.isStatusNotificationPresenceAllow()){
		showNotification(FastChatApplication.getInstance().getFriendMap().get(fbID).getName()+" is "+presence.toString());
		}
			// Sound and vibration fire only for senders on the user's notification list, and only
			// for presence of type available.
			if(user != null && 
					user.isFriendInNotificationListFacebookID(FastChatApplication.getInstance().getFriendMap().get(fbID)) &&
					presence.getType().equals(Presence.Type.available)){
				// The knock sound is skipped while it is still playing from an earlier presence,
				// so a burst of presences does not restart it.
				if(user.isNotificationFriendSoundAllow() && MEDIA_PLAYER_INCOME_FRIEND != null && !MEDIA_PLAYER_INCOME_FRIEND.isPlaying()){
					MEDIA_PLAYER_INCOME_FRIEND.start();	
				}
				
				if(user.isNotificationFriendVibraAllow()){
					// Cancelling first stops any pattern still running, so this one starts from
					// its beginning; the repeat index -1 plays it once.
					VIBRATOR.cancel();
					VIBRATOR.vibrate(Constants.PRESENCE_VIBRA_PATTERN, -1);
				}
			}
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification(String text){
		
		CharSequence tickerText = text;
		// Uses the deprecated Notification constructor and setLatestEventInfo; tapping the
		// notification starts MainActivity in a new task through a PendingIntent with request code
		// 0 and no flags.
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		CharSequence contentTitle = "FastChat for Facebook";
		CharSequence contentText = text;
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new Notification(R.drawable.icon, tickerText, when);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		mNotificationManager.notify(NOTIFICATION_ID,notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service only works when started.
		return null;
	}

	//Roster Packet listener..
	@Override
	public void processPacket(Packet packet) {
		// The lookup comes before the type check, so any packet from a known friend triggers
		// checkChat; a message from a sender who is not in the map is dropped.
		Friend friend = ((FastChatApplication) getApplication()).getFriendMap().get(StringManipulation.getFB_ID(packet.getFrom()));
		if(friend != null){
			friend.checkChat();
		}
		if (packet instanceof Message) {
			Message message = (Message) packet;
			// Messages with a null or empty body are not stored and raise no alerts.
			if (friend != null && message.getBody() != null && message.getBody().length() > 0) {
				messageDate.setTime(System.currentTimeMillis());
				com.ralteria.fastchat.data.Message msg = 
						new com.ralteria.fastchat.data.Message(messageDate.getTime(), message.getBody(),
								message.getFrom());
				Logger.d(TAG, "income message: " + msg);

				// If the open chat screen shows this same friend, the message is added with false
				// and that screen updates; otherwise it is added with true and the main list is
				// told its data changed.
				if(FastChatApplication.getInstance().chatActivity != null && FastChatApplication.getInstance().chatActivity.friend.getFacebookID().equals(friend.getFacebookID())){
					friend.addMessage(msg, false);
					FastChatApplication.getInstance().chatActivity.update();
				}else{
					friend.addMessage(msg, true);
					mainActivity.notifyDataSetChanged();
				}

				// The notification text is the friend name, a line break and the body in quotes;
				// any exception while showing it is swallowed, so the alerts below still run.
				if(FastChatApplication.getInstance().isOnBackground() && user != null && user.isStatusNotificationMsgAllow()){
					try {
						showNotification(friend.getName() +" \n" + "\"" + msg.getBody() + "\"");
					} catch (Exception e) {}
				}
				
				// Vibration and sound for messages depend only on the user's settings, not on
				// whether the app is in the background.
				if(user != null && user.isNotificationMsgVibraAllow())
					{
						VIBRATOR.cancel();
						VIBRATOR.vibrate(Constants.MESSAGE_VIBRA_PATTERN, -1);
					}
					if(user != null && user.isNotificationMsgSoundAllow())
					{
						if (MEDIA_PLAYER_INCOME_MESSAGE != null && !MEDIA_PLAYER_INCOME_MESSAGE.isPlaying())
							MEDIA_PLAYER_INCOME_MESSAGE.start();
					}
			}
		}
	}


	@Override
	public void connectionClosed() {
		Logger.d(TAG, "connectionClose");
	}


	/**
	 * Shared between the listener thread and the reconnect thread; while it is set, no second
	 * reconnect thread starts, and clearing it ends the running thread's loop.
	 */
	boolean reconnectionInProgress = false;
@Override
public void connectionClosedOnError(Exception e) {
	Logger.d(TAG, "connectionCloseOnError: " +e.getMessage());
	// Reconnects only when the application has no connection or its connection is no longer
	// connected.
	if(FastChatApplication.getInstance().getXmppConnection() == null || 
			(FastChatApplication.getInstance().getXmppConnection() != null && !FastChatApplication.getInstance().getXmppConnection().isConnected())){
		if(!reconnectionInProgress){
			Logger.d(TAG, "connectionCloseOnError: START");
			reconnectionInProgress  = true;
			Thread thread = new Thread(){
				private int attempts = 0;
				// The delay before each attempt grows with failures: 0 to 7 failures wait 10 s, 8
				// to 13 wait 60 s, and 14 or more wait 300 s. After the ninth XMPPException,
				// attempts is 9, which gives 60 s.
				private int timeDelay(){
					return  attempts > 13 ? 300 : (attempts > 7 ? 60 : 10); //300s (5 min), 60s (1 min) -> 10s
				}
				@Override
				public void run() {
					Logger.d(TAG, "connectionCloseOnError: RUNmethod");
					// Marks the application offline once, before the first wait.
					FastChatApplication.getInstance().setOffline();
					
					while(reconnectionInProgress){
						reconnectionInProgress = true;
						int rem = timeDelay(); //remaining in sec
						// Counts down one second per sleep and reports each remaining second, so
						// from 10 it reports 9 down to 0. An interrupted sleep does not decrement,
						// so that second is waited again.
						while(reconnectionInProgress && rem > 0) {
	                        try {
	                            sleep(1000);
	                            rem--;
	                            reconnectingIn(rem);
	                        }
	                        catch (InterruptedException ie) {
	                            ie.printStackTrace();
	                        }
	                    }
						try{
							if(reconnectionInProgress){
								Logger.d(TAG, "connectionCloseOnError: CONFIGURATION");
								// Each attempt builds a fresh configuration for the chat server on
								// port 5222, with a BKS trust store at the system certificate
								// path, and hands it to the application's setXmppConnection.
								ConnectionConfiguration config = new ConnectionConfiguration("chat.facebook.com", 5222);
								config.setReconnectionAllowed(true);
								config.setTruststoreType("BKS");
								config.setTruststorePath("/system/etc/security/cacerts.bks");
								FastChatApplication.getInstance().setXmppConnection(config);

								String accessToken =  FastChatApplication.getInstance().getAccessTokenFromPref();
								// Registers the Facebook platform SASL mechanism and puts it at
								// preference index 0, so it is tried first during login.
								SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME,
										SASLXFacebookPlatformMechanism.class);
								SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);


								if(!FastChatApplication.getInstance().getXmppConnection().isConnected()){
									Logger.d(TAG, "connectionCloseOnError: CONNECT");
									FastChatApplication.getInstance().getXmppConnection().connect();
								}
								if(!FastChatApplication.getInstance().getXmppConnection().isAuthenticated()){
									Logger.d(TAG, "connectionCloseOnError: LOGIN");
									// Logs in with the application id as the user name, the stored
									// access token as the password and "FastChat" as the resource.
									FastChatApplication.getInstance().getXmppConnection().login(
											Configuration.FACEBOOK_APP_ID, 
											accessToken,
											"FastChat");
								}
								// Only a connected and authenticated connection counts as success;
								// otherwise the loop waits and tries again without counting a
								// failure, since attempts grows only on an XMPPException.
								if(FastChatApplication.getInstance().getXmppConnection() != null &&
										FastChatApplication.getInstance().getXmppConnection().isConnected() && 
										FastChatApplication.getInstance().getXmppConnection().isAuthenticated()){
									Presence presence = new Presence(Presence.Type.available);
									// Announces availability with priority 128, then reloads the
									// roster and attaches this service's listeners to the
									// connection before clearing the flag that ends the loop.
									presence.setPriority(128);
									FastChatApplication.getInstance().getXmppConnection().sendPacket(presence);
									FastChatApplication.getInstance().reloadRoster();
									setupListeners();
									reconnectionInProgress= false;									
								}
							}
						} catch(XMPPException e){
							reconnectionFailed(e);
							attempts++;
						}
					}
				}
			};
			thread.setName("reconnection thread");
			// As a daemon, the thread does not keep the JVM from exiting.
			thread.setDaemon(true);
			thread.start();
		}
	}
}


@Override
public void reconnectingIn(int seconds) {
	Logger.d(TAG, "reconnectionIn:" +seconds);
}


@Override
public void reconnectionSuccessful() {
	Logger.d(TAG, "reconnectionSuccessfull");
	
}


@Override
public void reconnectionFailed(Exception e) {
	Logger.d(TAG, "reconnectionFailed: " +e.getMessage());
	
}

/**
 * Returns null when no friend map exists yet; otherwise it returns a new list of the friends whose
 * presence is set and is available or away, leaving out friends with no presence.
 */
public static ArrayList<Friend> getOnlineFriends(){
	ArrayList<Friend> retvalue;
	if(getFriendMap() == null){
		retvalue = null;
	}else{
		retvalue = new ArrayList<Friend>();
		for(Friend friend : getFriendMap().values()){
			if(friend.getPresence() != null && (friend.getPresence().isAvailable() || friend.getPresence().isAway())){
				retvalue.add(friend);
			}
		}
	}
	return retvalue;
	
}

}
