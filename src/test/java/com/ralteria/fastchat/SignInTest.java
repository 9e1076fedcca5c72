/*
 * Covers the way from launch to a chat connection. The launcher opens the login screen, or goes
 * straight to the main screen when the app already runs. A full sign-in saves the token and loads
 * the user, four friends and the XMPP session. A later login reuses the saved token, and an
 * unreachable chat server leads to an error dialog. Facebook's authorize here completes with the
 * token named by the facebook.access_token property.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.ui.LoginActivity;
import com.ralteria.fastchat.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void launcherOpensLoginScreenOrMainWhenAlreadyRunning() throws Exception {
        LoginActivity login = Host.launch();
        assertEquals("Log in with Facebook", ((TextView) login.findViewById(R.id.loginButton)).getText().toString());
        // With appAlreadyRunning set, a new login screen must start MainActivity and finish at
        // once instead of waiting for its button.
        FastChatApplication.getInstance().appAlreadyRunning = true;
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signsInLoadsFriendsAndConnects() throws Exception {
        MainActivity main = Host.signIn("100001");
        FastChatApplication app = FastChatApplication.getInstance();
        assertEquals("token-jana", app.getAccessTokenFromPref());
        // authorize reports expires_in 0, so the saved expiry is 0, which isSessionValid treats as
        // never expiring.
        assertEquals(0, app.getAccessExpiresPref());
        assertEquals("Jana Nováková", RosterListenerService.user.getVisibleName());
        // Four friends come from Graph and are keyed by Facebook ID.
        assertEquals(4, RosterListenerService.getFriendMap().size());
        assertEquals("Čestmír Čapek", RosterListenerService.getFriendMap().get("100003").getName());
        assertTrue(RosterListenerService.getXmppConnection().isAuthenticated());
        assertTrue(Host.server().isOnline("100001"));
        assertEquals(4, main.getListView().getAdapter().getCount());
        // The Jabber ID is built from the Facebook ID with a leading - and the chat domain.
        assertEquals("-100002@chat.facebook.com", RosterListenerService.getFriendMap().get("100002").getJabberID());
    }

    @Test
    public void savedTokenSkipsAuthorizeAndSwitchesAreLoaded() throws Exception {
        // Pierre's first sign-in saves his token. With the property cleared, authorize would now
        // call onError, so reaching MainActivity proves the saved token alone was used.
        Host.signIn("100002");
        FastChatApplication.getInstance().saveNotifications(FastChatApplication.ALLOW_VIBRA_NOTIFICATION_FRIEND, true);
        System.clearProperty(Facebook.TOKEN_PROPERTY); // authorize would now fail
        LoginActivity login = Host.launch();
        login.findViewById(R.id.loginButton).performClick();
        Host.follow(login, MainActivity.class);
        assertEquals("token-pierre", RosterListenerService.FACEBOOK.getAccessToken());
        assertEquals("Pierre Dupont", RosterListenerService.user.getVisibleName());
        // The switch saved between the two sign-ins is loaded, while the message one keeps its off
        // state.
        assertTrue(RosterListenerService.user.isNotificationFriendVibraAllow());
        assertFalse(RosterListenerService.user.isNotificationMsgVibraAllow());
    }

    @Test
    public void unreachableServerShowsTheErrorDialog() throws Exception {
        System.setProperty(Facebook.TOKEN_PROPERTY, "token-jana");
        Host.stopServer();
        LoginActivity login = Host.launch();
        login.findViewById(R.id.loginButton).performClick();
        // The progress dialog is skipped; the message of the first other alert is awaited.
        String message = Host.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
        });
        // The app's prefix must be followed by the connection error, which for a stopped server
        // contains refused.
        assertTrue(message, message.matches("Could not connect to chat: .*refused.*"));
    }
}
