/*
 * Drives the chat features end to end. Account 100001 signs in through Host, and account 100002
 * connects as a second Smack client. Text sent from ChatActivity travels over XMPP to that
 * client's inbox, and the client's messages, chat states and presence flow back into the shared
 * Friend object and the list adapters. Each test starts after the peer's presence is seen as
 * available; the peer is disconnected afterwards.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.listeners.RosterListenerImpl;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.ChatActivity;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.ui.LoginActivity;
import com.ralteria.fastchat.ui.MainActivity;
import com.ralteria.fastchat.ui.SettingsActivity;
import com.ralteria.fastchat.utils.Constants;
import com.ralteria.fastchat.xmpp.Ping;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jana signed in to the app; Pierre, her friend, signed in from his own Smack client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The user's JID as the server writes it in "from"; it is also the address the peer chats to.
     */
    private static final String JANA = "-100001@chat.facebook.com";
    private MainActivity main;
    private XMPPConnection pierre;
    /**
     * Gathers every Message packet the peer receives, in arrival order; each call to
     * pierreReceives takes one.
     */
    private PacketCollector pierreInbox;
    private Friend friend;

    @Before
    public void signIn() throws Exception {
        main = Host.signIn("100001");
        friend = RosterListenerService.getFriendMap().get("100002");
        pierre = Host.peer("100002");
        pierreInbox = pierre.createPacketCollector(new PacketTypeFilter(Message.class));
        pierre.sendPacket(new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.available));
        // Waiting for available presence comes first, because a friend without it takes the
        // offline path, as account 100005 does in sendErrorPaths.
        Host.await(() -> friend.getPresence() != null && friend.getPresence().isAvailable());
    }

    @After
    public void signOut() {
        pierre.disconnect();
    }

    /**
     * Returns what is left in the field: an empty string means the app took the text, and
     * unchanged text means it refused to send.
     */
    private String send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chatview_text_message)).setText(text);
        chat.findViewById(R.id.chatview_button_send).performClick();
        return ((EditText) chat.findViewById(R.id.chatview_text_message)).getText().toString();
    }

    /** The position of Pierre's row in the friends list. */
    private int rowOfFriend(ListView list) {
        // Scans from the last row back and compares by identity, so the friend must be in the list
        // and must be the same instance the map holds.
        int row = list.getAdapter().getCount() - 1;
        while (list.getItemAtPosition(row) != friend)
            row--;
        return row;
    }

    private String pierreReceives() {
        // Waits up to 10000 ms for the next message.
        Message message = (Message) pierreInbox.nextResult(10000);
        assertEquals(JANA, message.getFrom());
        return message.getBody();
    }

    @Test
    public void openSendAndEnter() throws Exception {
        // Seeds one received message before the screen opens, so the list starts at 1 row and
        // opening the chat is what clears the unread flag.
        friend.addMessage(new com.ralteria.fastchat.data.Message(0, "earlier", "-100002@chat.facebook.com"), true);
        ChatActivity chat = Host.openChat(main, "100002");
        assertEquals("Pierre Dupont", ((TextView) chat.findViewById(R.id.chatview_friendname)).getText().toString());
        ListView messages = chat.getListView();
        assertEquals(1, messages.getAdapter().getCount());
        assertFalse(friend.isUnReadedMessages());

        assertEquals("", send(chat, "Salut Pierre"));
        assertEquals("Salut Pierre", pierreReceives());
        assertEquals("Salut Pierre", friend.getLastMessage());
        // The sent message reaches the list asynchronously, so the check waits until there are 2
        // rows.
        Host.await(() -> messages.getAdapter().getCount() == 2);
        assertEquals("Salut Pierre", ((TextView) messages.getAdapter().getView(1, null, messages).findViewById(R.id.chatview_item_text)).getText().toString());

        EditText field = (EditText) chat.findViewById(R.id.chatview_text_message);
        field.setText("by Enter");
        // Pressing Enter in the field sends just as the button does, and clears the field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("by Enter", pierreReceives());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void sendErrorPaths() throws Exception {
        // Opening a ChatActivity with no FRIEND_ID extra finishes it at once.
        assertTrue(Robolectric.buildActivity(ChatActivity.class).create().get().isFinishing()); // no friend named
        ChatActivity chat = Host.openChat(main, "100002");
        // Empty text is ignored: no toast appears and no message is stored.
        assertEquals("", send(chat, ""));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, friend.getMessages().size());

        ChatActivity carl = Host.openChat(main, "100005");
        // Account 100005 never connects, so the text is accepted and a toast says the friend is
        // offline; the text is still kept as that friend's last message.
        assertEquals("", send(carl, "are you there?"));
        assertEquals("Carl Berg is offline", ShadowToast.getTextOfLatestToast());
        assertEquals("are you there?", RosterListenerService.getFriendMap().get("100005").getLastMessage());

        RosterListenerService.getXmppConnection().disconnect();
        // With the connection closed, the text stays in the field and nothing is added to the
        // friend's messages.
        assertEquals("still here", send(chat, "still here"));
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, friend.getMessages().size());
    }

    @Test
    public void signInAgainAfterLogOutKeepsPresenceAndChat() throws Exception {
        SettingsActivity settings = Host.openSettings(main);
        settings.findViewById(R.id.settings_logout).performClick();
        LoginActivity login = Host.follow(settings, LoginActivity.class);
        login.findViewById(R.id.loginButton).performClick();
        main = Host.follow(login, MainActivity.class);
        // Signing in again rebuilds the friend map, so the Friend instance is read again;
        // rowOfFriend compares by identity.
        friend = RosterListenerService.getFriendMap().get("100002");
        ListView list = main.getListView();
        int row = rowOfFriend(list);
        // The peer stayed connected throughout, so the new roster still shows the friend as
        // online.
        assertEquals(R.drawable.online_icon, Host.resourceOf((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.status_icon)));

        ChatActivity chat = Host.openChat(main, "100002");
        assertEquals("", send(chat, "back again"));
        assertEquals("back again", pierreReceives());
        pierre.getChatManager().createChat(JANA, null).sendMessage("welcome back");
        Host.await(() -> chat.getListView().getAdapter().getCount() == 2);
        assertEquals("welcome back", friend.getLastMessage());
    }

    @Test
    public void receiveInListInOpenChatAndInBackground() throws Exception {
        Message stranger = new Message(JANA, Message.Type.chat);
        stranger.setFrom("-100099@chat.facebook.com/Other");
        stranger.setBody("not a friend");
        // Goes straight into the service's packet handler; account 100099 is not in the friend
        // map, so nothing is recorded and the count below covers only the peer's messages.
        Host.service.processPacket(stranger); // dropped
        Chat toJana = pierre.getChatManager().createChat(JANA, null);
        toJana.sendMessage("one");
        toJana.sendMessage("two");
        // With no chat open, both messages count as unread and the later one becomes the last
        // message.
        Host.await(() -> friend.getUnReadedMsgCount() == 2);
        assertEquals("two", friend.getLastMessage());

        ChatActivity chat = Host.openChat(main, "100002");
        toJana.sendMessage("three");
        Host.await(() -> chat.getListView().getAdapter().getCount() == 3);
        // With the chat open, the new message joins the list (3 rows) and the unread state is
        // cleared.
        assertFalse(friend.isUnReadedMessages());

        chat.finish();
        FastChatApplication app = FastChatApplication.getInstance();
        toBackground(app);
        RosterListenerService.user.setStatusNotificationMsgAllow(true);
        RosterListenerService.user.setNotificationMsgVibraAllow(true);
        RosterListenerService.user.setNotificationMsgSoundAllow(true);
        // With every activity flag off and no chat screen recorded, the app is treated as in the
        // background, so the next message takes the notification path.
        app.chatActivity = null;
        toJana.sendMessage("four");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.await(() -> player("MEDIA_PLAYER_INCOME_MESSAGE").isPlaying());
        assertEquals(1, shadowOf(notifications).size());
        // The count was cleared when the chat was opened, so only message "four" is unread.
        assertEquals(1, friend.getUnReadedMsgCount());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(Constants.MESSAGE_VIBRA_PATTERN, shadowOf(vibrator).getPattern());
    }

    @Test
    public void chatStoppedAndStartedAgainShowsNewMessages() throws Exception {
        // The screen is created, resumed, then paused and stopped, to check that a message
        // arriving while it is stopped still counts as unread.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(main, ChatActivity.class).putExtra(ChatActivity.FRIEND_ID, "100002")).setup().pause().stop();
        ChatActivity chat = screen.get();
        Chat toJana = pierre.getChatManager().createChat(JANA, null);
        toJana.sendMessage("while away");
        Host.await(() -> friend.getUnReadedMsgCount() == 1);
        screen.restart().resume();
        toJana.sendMessage("back");
        // Child views count only laid-out rows, so 2 means the restarted screen redrew both
        // messages.
        Host.await(() -> chat.getListView().getChildCount() == 2);
        assertFalse(friend.isUnReadedMessages());
    }

    /** What the activities' onStop does: no screen of the app is started any more. */
    private static void toBackground(FastChatApplication app) {
        for (FastChatApplication.ActivitiesName name : FastChatApplication.ActivitiesName.values())
            app.setActivityStatus(name, false);
    }

    /**
     * Reads a private MediaPlayer field of the running service by reflection; it plays only
     * because Host.reset registered media info for the sounds.
     */
    private MediaPlayer player(String name) throws Exception {
        Field field = RosterListenerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MediaPlayer) field.get(Host.service);
    }

    @Test
    public void typingMarksTheFriendUntilActive() throws Exception {
        ChatActivity chat = Host.openChat(main, "100002");
        Chat toJana = pierre.getChatManager().createChat(JANA, null);
        ChatStateManager states = ChatStateManager.getInstance(pierre);
        states.setCurrentState(ChatState.composing, toJana);
        // The composing state sets isTyping; the title avatar is then replaced by a bitmap other
        // than the friend's avatar.
        Host.await(() -> friend.isTyping);
        ImageView title = (ImageView) chat.findViewById(R.id.chatview_title_avatar);
        Host.await(() -> title.getDrawable() != null && ((BitmapDrawable) title.getDrawable()).getBitmap() != friend.getAvatar());
        ListView list = main.getListView();
        int row = rowOfFriend(list);
        // In the friends list a typing friend's name is red; the active state turns it back to
        // black.
        assertEquals(Color.RED, ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.friendname)).getCurrentTextColor());
        states.setCurrentState(ChatState.active, toJana);
        Host.await(() -> !friend.isTyping);
        assertEquals(Color.BLACK, ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.friendname)).getCurrentTextColor());
    }

    @Test
    public void presenceOnlineOfflineAndNotifications() throws Exception {
        FastChatApplication app = FastChatApplication.getInstance();
        app.saveShowAllContacts(false);
        // With offline contacts hidden, only the peer is listed, so the list drops from 1 row to 0
        // once the peer disconnects.
        Host.await(() -> main.getListView().getAdapter().getCount() == 1);
        pierre.disconnect();
        Host.await(() -> !friend.getPresence().isAvailable());
        Host.await(() -> main.getListView().getAdapter().getCount() == 0);

        RosterListenerService.user.addFriendToNotificationList(friend);
        RosterListenerService.user.setStatusNotificationPresenceAllow(true);
        RosterListenerService.user.setNotificationFriendVibraAllow(true);
        RosterListenerService.user.setNotificationFriendSoundAllow(true);
        toBackground(app);
        // A new connection and presence make the friend come online while the app is in the
        // background, which fires the friend-online notification, sound and vibration.
        pierre = Host.peer("100002");
        pierre.sendPacket(new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.available));
        Host.await(() -> main.getListView().getAdapter().getCount() == 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // await returns the first non-null pattern, so the vibration, which is set asynchronously,
        // can be compared directly.
        assertArrayEquals(Constants.PRESENCE_VIBRA_PATTERN, Host.await(() -> shadowOf(vibrator).getPattern()));
        assertTrue(player("MEDIA_PLAYER_INCOME_FRIEND").isPlaying());
        assertTrue(shadowOf(notifications).size() >= 1);
    }

    @Test
    public void reloadedRosterSetsJabberIds() throws Exception {
        friend.setJabberID(null);
        // Renaming the account on the server changes the roster, which makes the reload set the
        // Jabber ID again.
        Host.server().account("100002").put("name", "Pierre Dupont-Moreau"); // the roster changes
        try {
            FastChatApplication.getInstance().reloadRoster();
            Host.await(() -> "-100002@chat.facebook.com".equals(friend.getJabberID()));
        } finally {
            // The server lives as long as the JVM and is shared by the tests, so the name is put
            // back even if the wait fails.
            Host.server().account("100002").put("name", "Pierre Dupont");
        }
        Host.service.entriesDeleted(Arrays.asList("-100005@chat.facebook.com"));
        // Deletion goes through both the service and a separate RosterListenerImpl, and both
        // remove from the one static friend map; 4 friends minus 2 leaves 2 rows.
        new RosterListenerImpl().entriesDeleted(Arrays.asList("-100004@chat.facebook.com"));
        assertFalse(RosterListenerService.getFriendMap().containsKey("100005") || RosterListenerService.getFriendMap().containsKey("100004"));
        Host.await(() -> main.getListView().getChildCount() == 2);
    }

    @Test
    public void pingReachesTheServiceAsPing() throws Exception {
        LinkedBlockingQueue<Packet> pings = new LinkedBlockingQueue<Packet>();
        // Only a packet the connection parsed into the Ping class passes the filter.
        RosterListenerService.getXmppConnection().addPacketListener(pings::add, new PacketTypeFilter(Ping.class));
        Host.server().ping("100001");
        assertTrue(pings.poll(10, TimeUnit.SECONDS) instanceof Ping);
    }
}
