/*
 * Test support shared by every test class. It keeps one static FacebookStandIn server, resets the
 * app's static state, and replays under Robolectric the Android steps the app relies on: starting
 * the next activity, creating the started service and running the main looper. Tests call signIn,
 * which chains reset, launch, the login click and the service creation, and then use await for
 * every asynchronous result.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.android.Facebook;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.ChatActivity;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.ui.LoginActivity;
import com.ralteria.fastchat.ui.MainActivity;
import com.ralteria.fastchat.ui.SettingsActivity;
import com.ralteria.fastchat.utils.Configuration;
import com.ralteria.fastchat.utils.SASLXFacebookPlatformMechanism;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.FacebookStandIn;

/**
 * Does Android's part under Robolectric (opens the activity an intent names, creates the started
 * service) and runs the Facebook stand-in in this JVM.
 */
public class Host {

    /**
     * Folder holding accounts.json and the key file; the fastchat.stub.dir property overrides the
     * folder.
     */
    public static final File STUBS = new File(System.getProperty("fastchat.stub.dir", "stubs"));
    private static FacebookStandIn server;
    public static RosterListenerService service;

    public static synchronized FacebookStandIn server() throws Exception {
        // A child JVM (EndsProcessTest) uses its parent's stand-in and only reads the accounts.
        if (server == null) {
            // The fastchat.data property can name another accounts file.
            server = new FacebookStandIn(new File(System.getProperty("fastchat.data", new File(STUBS, "accounts.json").getPath())));
            if (!Boolean.getBoolean("fastchat.child"))
                server.start(new File(STUBS, "graph.p12"), "fastchat");
        }
        return server;
    }

    /**
     * Setting the field to null lets the next call to server build and start a new server.
     */
    public static synchronized void stopServer() throws Exception {
        if (server != null)
            server.stop();
        server = null;
    }

    /** The app's statics outlive Robolectric's reset between tests: start each test signed out. */
    public static void reset() throws Exception {
        // Clearing the flag ends the loop before the service reference is dropped.
        if (service != null) { // ends a reconnection loop left running
            Field loop = RosterListenerService.class.getDeclaredField("reconnectionInProgress");
            loop.setAccessible(true);
            loop.set(service, false);
            service = null;
        }
        XMPPConnection connection = RosterListenerService.getXmppConnection();
        if (connection != null && connection.isConnected())
            connection.disconnect();
        setStatic(RosterListenerService.class, "xmppConnection", null);
        setStatic(RosterListenerService.class, "friendMap", null);
        RosterListenerService.user = null;
        RosterListenerService.mainActivity = null;
        // Without this the app would count as already running and skip its first-launch path.
        FastChatApplication.getInstance().appAlreadyRunning = false;
        RosterListenerService.FACEBOOK = new Facebook(Configuration.FACEBOOK_APP_ID);
        for (String flag : new String[]{"appActivityStatus", "mainActivityStatus", "chatActivityStatus", "settingsActivityStatus", "notifyListActivityStatus"})
            setStatic(FastChatApplication.class, flag, false);
        for (int sound : new int[]{R.raw.sonar, R.raw.knock2})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralteria.fastchat/" + sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition gives a non-null, non-false value. */
    public static <T> T await(Callable<T> condition) throws Exception {
        // The deadline is 30 seconds in nanoseconds; each round first runs the posted main-looper
        // work, then sleeps 20 ms so that network threads can progress.
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(20);
        }
        // fail throws, so the null return is never reached.
        fail("timed out");
        return null;
    }

    /** Opens the activity that the given activity started last, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity consumes the intent, so calling follow twice for one start times
        // out.
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Launcher to login screen: the login activity, button not yet pressed. */
    public static LoginActivity launch() throws Exception {
        reset();
        // App's start leads to the login screen, which is what follow checks.
        return follow(Robolectric.buildActivity(App.class).setup().get(), LoginActivity.class);
    }

    /** Launcher, login button as the account, load and connect, the started service, main screen. */
    public static MainActivity signIn(String id) throws Exception {
        // Puts the account's access token in the system property named by Facebook.TOKEN_PROPERTY
        // before the login button is pressed.
        System.setProperty(Facebook.TOKEN_PROPERTY, server().account(id).getString("access_token"));
        LoginActivity login = launch();
        login.findViewById(R.id.loginButton).performClick();
        MainActivity main = follow(login, MainActivity.class);
        Intent service = shadowOf(login.getApplication()).getNextStartedService();
        assertEquals(RosterListenerService.class.getName(), service.getComponent().getClassName());
        // Robolectric records a started service but does not create it, so it is built here and
        // kept for tests that call it directly.
        Host.service = Robolectric.buildService(RosterListenerService.class, service).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the friend's row, as a user would, and opens the chat screen it starts. */
    public static ChatActivity openChat(MainActivity main, String id) throws Exception {
        ListView list = main.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (id.equals(((Friend) list.getItemAtPosition(i)).getFacebookID()))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return follow(main, ChatActivity.class);
    }

    public static SettingsActivity openSettings(MainActivity main) throws Exception {
        // The PopupMenu only supplies an empty Menu for the activity to fill and choose from.
        Menu menu = new PopupMenu(main, main.getListView()).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.friendslist_menu_settings));
        return follow(main, SettingsActivity.class);
    }

    /** The drawable resource that an image view's bitmap was decoded from. */
    public static int resourceOf(ImageView view) {
        // Works only for a BitmapDrawable whose bitmap Robolectric decoded from a resource.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** A friend's own Smack client, signed in through the app's mechanism. */
    public static XMPPConnection peer(String id) throws Exception {
        SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME, SASLXFacebookPlatformMechanism.class);
        // Priority 0 puts this mechanism first, so the peer signs in with X-FACEBOOK-PLATFORM.
        SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);
        XMPPConnection peer = new XMPPConnection(new ConnectionConfiguration(FacebookStandIn.DOMAIN, 5222));
        peer.connect();
        // The app ID goes in as user name and the access token as password, with resource "Peer".
        peer.login(Configuration.FACEBOOK_APP_ID, server().account(id).getString("access_token"), "Peer");
        return peer;
    }
}
