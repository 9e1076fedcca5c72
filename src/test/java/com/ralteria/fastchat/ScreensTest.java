/*
 * Exercises the screens of a signed-in account. It covers the friends list with its order, marks,
 * search and ad banner; the options and context menus; the settings switches, language, clear-data
 * and logout actions; and the notification list screen. Before each test Jana (100001) signs in
 * through Host. The fields keep her main screen, its list, the application object and the
 * service's user, so tests can act on a screen and check the saved preferences behind it. Rows are
 * read from fresh adapter views, not from laid-out children.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdView;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.data.Message;
import com.ralteria.fastchat.data.User;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.ui.LoginActivity;
import com.ralteria.fastchat.ui.MainActivity;
import com.ralteria.fastchat.ui.NotifyListActivity;
import com.ralteria.fastchat.ui.SettingsActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jana signed in; her friends Pierre, Čestmír, Ana and Carl. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity main;
    private ListView list;
    private FastChatApplication app;
    private User user;

    @Before
    public void signIn() throws Exception {
        main = Host.signIn("100001");
        list = main.getListView();
        app = FastChatApplication.getInstance();
        // A static field of the service; settingsSwitchesAreSavedAndLoadedAtSignIn reads it again
        // after its second sign-in rather than trusting this copy.
        user = RosterListenerService.user;
    }

    /**
     * Tests change these Friend objects directly (presence, messages, isOnNotificationList) and
     * then expect the list or the saved data to follow.
     */
    private Friend friend(String id) {
        return RosterListenerService.getFriendMap().get(id);
    }

    /**
     * Names in the adapter's current order and count, so friends hidden by a filter or search are
     * absent.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) row(i).findViewById(R.id.friendname)).getText().toString());
        return names;
    }

    /**
     * A null convertView makes the adapter build a new row, so no recycled view carries old text
     * or icons.
     */
    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void friendsListSortedWithMarksAndAd() throws Exception {
        // Pierre's avatar is compared with his row's image below, so it must have loaded first.
        Host.await(() -> friend("100002").isAvatarLoaded() && friend("100005").isAvatarLoaded());
        friend("100005").addMessage(new Message(0, "hello Jana", "-100005@chat.facebook.com"), true);
        friend("100004").setPresence(new Presence(Presence.Type.available));
        friend("100003").isOnNotificationList = true;
        // The friends were changed behind the screen's back; this call asks it to take the changes
        // in.
        main.updateChangedView();
        Host.await(() -> rows().get(0).equals("(1) Carl Berg"));
        // Trace: Carl is offline with an unread message, so he leads with his count in brackets.
        // Ana is the only one online. Čestmír and Pierre follow by folded name, since Cestmir
        // sorts before Pierre.
        assertEquals(Arrays.asList("(1) Carl Berg", "Ana Ávila", "Čestmír Čapek", "Pierre Dupont"), rows());
        // The row shows the last message under the name.
        assertEquals("hello Jana", ((TextView) row(0).findViewById(R.id.chatmsg)).getText().toString());
        // Icons are checked by resource ID: Carl offline, Ana online.
        assertEquals(R.drawable.offline_icon, Host.resourceOf((ImageView) row(0).findViewById(R.id.status_icon)));
        assertEquals(R.drawable.online_icon, Host.resourceOf((ImageView) row(1).findViewById(R.id.status_icon)));
        // Only Čestmír, marked above, shows the notification mark; Pierre's is GONE, not merely
        // INVISIBLE.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.notify_icon).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.notify_icon).getVisibility());
        assertEquals(friend("100002").getAvatar(), ((BitmapDrawable) ((ImageView) row(3).findViewById(R.id.avatar)).getDrawable()).getBitmap());
        LinearLayout ads = (LinearLayout) main.findViewById(R.id.advLayout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // laid out on the screen: the list takes the height above the banner, one row view per friend
        assertEquals(4, list.getChildCount());
        assertEquals("(1) Carl Berg", ((TextView) list.getChildAt(0).findViewById(R.id.friendname)).getText().toString());
        // At least four row heights fit in the list, so no friend is cut off above the banner.
        assertTrue(list.getHeight() >= 4 * list.getChildAt(0).getHeight());
        assertEquals(list.getBottom(), ads.getTop());
        // The AdView measures itself 50 dp high, so reading 50 pixels means the test runs at a
        // density of 1.
        assertEquals(50, ads.getChildAt(0).getHeight());
    }

    @Test
    public void searchFiltersBySubstringAndWordStart() throws Exception {
        EditText search = (EditText) main.findViewById(R.id.searchtext);
        // Matches inside a name: ber is found in Berg, and no other friend contains it.
        search.setText("ber");
        Host.await(() -> rows().equals(Arrays.asList("Carl Berg")));
        // Matching ignores case: ČAP finds Čapek.
        search.setText("ČAP");
        Host.await(() -> rows().equals(Arrays.asList("Čestmír Čapek")));
        // A search that matches nobody empties the adapter rather than falling back to the full
        // list.
        search.setText("xyz");
        Host.await(() -> list.getAdapter().getCount() == 0);
        search.setText("");
        Host.await(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void optionsMenuSwitchesContactsAndOpensSettings() throws Exception {
        // A PopupMenu gives a real Menu for the activity to inflate its items into.
        Menu menu = new PopupMenu(main, list).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // With all contacts shown, the first item offers to show online ones only. Choosing it
        // stores show_all_contacts as false, and since none of the friends is online here, the
        // list empties.
        assertEquals("Online contacts", menu.getItem(0).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(0));
        assertFalse(app.getSharedPreferences(FastChatApplication.PREFERENCE_NAME, 0).getBoolean("show_all_contacts", true));
        Host.await(() -> list.getAdapter().getCount() == 0);
        main.onPrepareOptionsMenu(menu);
        // The title flips once the preference is false, and choosing it again brings all four
        // back.
        assertEquals("All contacts", menu.getItem(0).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(0));
        Host.await(() -> list.getAdapter().getCount() == 4);
        main.onOptionsItemSelected(menu.findItem(R.id.friendslist_menu_settings));
        Host.follow(main, SettingsActivity.class);
    }

    @Test
    public void contextMenuAddsAndRemovesNotification() throws Exception {
        Menu items = new PopupMenu(main, list).getMenu();
        // ContextMenu is only an interface here, so a proxy forwards every Menu call to the
        // popup's menu. ContextMenu's own methods, such as the header setters, answer with the
        // proxy itself so that chained calls keep working.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(items, args));
        // Pierre's position is looked up rather than assumed, because the order depends on
        // presence and messages.
        int pierre = rows().indexOf("Pierre Dupont");
        // The first pass adds Pierre, since the title offers adding, and the second removes him,
        // so the saved list ends empty.
        for (String title : new String[]{"Add to notification list", "Remove from notification list"}) {
            // Cleared before each build so findItem returns the item just created, not one from
            // the pass before.
            items.clear();
            main.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row(pierre), pierre, pierre));
            assertEquals(title, items.findItem(R.id.friendslist_context_notify_user).getTitle().toString());
            main.onContextItemSelected(items.findItem(R.id.friendslist_context_notify_user));
        }
        // An emptied notification list is saved as nothing: loading gives null, not an empty list.
        assertNull(app.loadNotificationList());
        items.clear();
        main.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row(pierre), pierre, pierre));
        main.onContextItemSelected(items.findItem(R.id.friendslist_context_notify_user));
        // A third pass adds him once more; the saved entry is his Jabber ID, not the Facebook ID.
        assertEquals(Arrays.asList("-100002@chat.facebook.com"), app.loadNotificationList());
        assertTrue(friend("100002").isOnNotificationList);
        assertEquals(View.VISIBLE, row(pierre).findViewById(R.id.notify_icon).getVisibility());
    }

    @Test
    public void settingsSwitchesAreSavedAndLoadedAtSignIn() throws Exception {
        SettingsActivity settings = Host.openSettings(main);
        // The order of these boxes must match the indexes loadNotifications takes, 0 to 5.
        int[] boxes = {R.id.settings_allow_statusbar_presence, R.id.settings_allow_statusbar_msg, R.id.settings_allow_vibrate_msg,
                R.id.settings_allow_vibrate_users, R.id.settings_allow_sound_msg, R.id.settings_allow_sound_users};
        // Trace: all boxes start off. After clicking box i, index j reads true exactly when j ≤ i,
        // so each click turns on the one switch stored under its own index.
        for (int i = 0; i < boxes.length; i++) {
            settings.findViewById(boxes[i]).performClick();
            for (int j = 0; j < boxes.length; j++)
                assertEquals(j <= i, app.loadNotifications(j));
        }
        assertTrue(user.isStatusNotificationPresenceAllow() && user.isStatusNotificationMsgAllow() && user.isNotificationMsgVibraAllow()
                && user.isNotificationFriendVibraAllow() && user.isNotificationMsgSoundAllow() && user.isNotificationFriendSoundAllow());
        // Turning a switch back off changes the live user at once, not just the preference.
        settings.findViewById(R.id.settings_allow_vibrate_msg).performClick();
        assertFalse(user.isNotificationMsgVibraAllow());

        // A fresh sign-in must load all six switches from the preferences rather than reset them.
        Host.signIn("100001");
        User again = RosterListenerService.user;
        assertFalse(again.isNotificationMsgVibraAllow());
        assertTrue(again.isStatusNotificationPresenceAllow() && again.isStatusNotificationMsgAllow() && again.isNotificationFriendVibraAllow()
                && again.isNotificationMsgSoundAllow() && again.isNotificationFriendSoundAllow());
    }

    @Test
    public void languageIsSavedAndApplied() throws Exception {
        SettingsActivity settings = Host.openSettings(main);
        ((Spinner) settings.findViewById(R.id.languages)).setSelection(2);
        // Choosing entry 2 relabels the settings screen in German without leaving it, and stores
        // de.
        Host.await(() -> ((CheckBox) settings.findViewById(R.id.settings_allow_vibrate_msg)).getText().toString().equals("Bei Nachricht vibrieren"));
        assertEquals("de", app.loadLanguage());
        // The next sign-in shows the main screen in the saved language.
        MainActivity german = Host.signIn("100001");
        assertEquals("Freunde suchen", ((EditText) german.findViewById(R.id.searchtext)).getHint().toString());

        SettingsActivity again = Host.openSettings(german);
        // The spinner opens on the saved language.
        assertEquals(2, ((Spinner) again.findViewById(R.id.languages)).getSelectedItemPosition());
        ((Spinner) again.findViewById(R.id.languages)).setSelection(0);
        Host.await(() -> ((CheckBox) again.findViewById(R.id.settings_allow_vibrate_msg)).getText().toString().equals("Vibrate on message"));
        assertEquals("en", app.loadLanguage());

        // The application applies the saved language in onCreate, so each save is followed by that
        // call before the strings are read.
        app.saveLanguage("de");
        app.onCreate();
        assertEquals("Beenden", app.getString(R.string.friendslist_menu_exit));
        app.saveLanguage("en");
        app.onCreate();
        assertEquals("Exit", app.getString(R.string.friendslist_menu_exit));
    }

    @Test
    public void clearDataNoKeepsEverything() throws Exception {
        SettingsActivity settings = Host.openSettings(main);
        settings.findViewById(R.id.settings_clear_credentials).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all stored data?", shadowOf(dialog).getMessage().toString());
        // Answering no must close the dialog and keep both the saved token and the chat
        // connection.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.await(() -> !dialog.isShowing());
        assertEquals("token-jana", app.getAccessTokenFromPref());
        assertTrue(RosterListenerService.getXmppConnection().isConnected());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        SettingsActivity settings = Host.openSettings(main);
        // Logout must end the Facebook session, leave the saved token as an empty string and the
        // expiry as 0, and then open the login screen.
        settings.findViewById(R.id.settings_logout).performClick();
        assertFalse(RosterListenerService.FACEBOOK.isSessionValid());
        assertEquals("", app.getAccessTokenFromPref());
        assertEquals(0, app.getAccessExpiresPref());
        Host.follow(settings, LoginActivity.class);
    }

    @Test
    public void notificationListRemovesSelectedThenAll() throws Exception {
        // The three friends are put on the notification list directly and saved, each with its
        // flag set by hand to match.
        for (String id : new String[]{"100002", "100003", "100005"}) {
            user.addFriendToNotificationList(friend(id));
            friend(id).isOnNotificationList = true;
        }
        app.saveNotificationList(user);
        SettingsActivity settings = Host.openSettings(main);
        settings.findViewById(R.id.settings_manage_users).performClick();
        NotifyListActivity screen = Host.follow(settings, NotifyListActivity.class);
        ListView rows = screen.getListView();
        assertEquals(3, rows.getAdapter().getCount());
        // Rows 0 and 2 are Pierre and Carl in some order, so removing them leaves Čestmír, the
        // middle row.
        for (int i : new int[]{0, 2})
            ((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.settingsview_notification_cb)).setChecked(true);
        screen.findViewById(R.id.settingsview_notification_btn_remove_selected).performClick();
        // Removing selected rows updates the screen, the saved list and each friend's flag
        // together.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(Arrays.asList("-100003@chat.facebook.com"), app.loadNotificationList());
        assertFalse(friend("100002").isOnNotificationList);
        assertTrue(friend("100003").isOnNotificationList);
        // Remove all stays enabled while a row is left.
        assertTrue(screen.findViewById(R.id.settingsview_notification_btn_remove_all).isEnabled());

        screen.findViewById(R.id.settingsview_notification_btn_remove_all).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        // Once all are gone, nothing is saved, no friend keeps the flag, and both buttons are
        // disabled.
        assertNull(app.loadNotificationList());
        assertFalse(friend("100003").isOnNotificationList);
        assertFalse(screen.findViewById(R.id.settingsview_notification_btn_remove_all).isEnabled());
        assertFalse(screen.findViewById(R.id.settingsview_notification_btn_remove_selected).isEnabled());
    }
}
