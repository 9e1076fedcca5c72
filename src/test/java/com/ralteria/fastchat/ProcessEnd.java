/*
 * Runs only in the child JVM that EndsProcessTest starts. After signing in, it registers a
 * shutdown hook and then triggers the chosen ending. The hook prints the connection,
 * stopped-service, preference, cache and session state once the app has ended the JVM. If the JVM
 * keeps running, the test fails instead.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.ui.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Run in a child JVM by EndsProcessTest, since the app ends its process: signs in as Čestmír, then
 * exits from the menu (fastchat.end=exit) or answers "yes" to clear data; prints what it left.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessEnd {

    @Test
    public void end() throws Exception {
        MainActivity main = Host.signIn("100003");
        FastChatApplication app = FastChatApplication.getInstance();
        File cache = new File(app.getCacheDirectoryPath());
        // The hook runs at JVM shutdown, after the app's ending steps, so it shows what they left
        // behind; the parent test looks for this line in the output.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("ENDED connected=" + RosterListenerService.getXmppConnection().isConnected()
                + " stopped=" + shadowOf(app).getNextStoppedService().getComponent().getClassName()
                + " prefs=" + app.getSharedPreferences(FastChatApplication.PREFERENCE_NAME, 0).getAll().size()
                + " cache=" + cache.exists() + " session=" + RosterListenerService.FACEBOOK.isSessionValid())));
        if ("exit".equals(System.getProperty("fastchat.end"))) {
            Menu menu = new PopupMenu(main, main.getListView()).getMenu();
            main.onCreateOptionsMenu(menu);
            // Chooses the exit item from the options menu, just as a user would.
            main.onOptionsItemSelected(menu.findItem(R.id.friendslist_menu_exit));
        } else {
            Host.openSettings(main).findViewById(R.id.settings_clear_credentials).performClick();
            // Clicking yes in the confirmation dialog and running the looper lets the clearing
            // work run.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reached only if neither path ended the process.
        fail("the process did not end");
    }
}
