/*
 * Drives a full reconnect for Jana (account 100001). The server cuts her connection, both sides
 * must then see her go offline, and the app must sign in again by itself and announce its presence
 * anew. Chat must then work over the new connection. A second client, signed in as Pierre
 * (100002), watches all of this from the server's side.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertTrue;

import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    /**
     * Jana's bare Jabber ID as Pierre's roster knows her: her Facebook ID with a leading - and the
     * chat domain.
     */
    private static final String JANA = "-100001@chat.facebook.com";

    @Test
    public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
        Host.signIn("100001");
        Friend pierre = RosterListenerService.getFriendMap().get("100002");
        XMPPConnection peer = Host.peer("100002");
        Host.await(() -> pierre.getPresence() != null && pierre.getPresence().isAvailable());

        Host.server().drop("100001");
        Host.await(() -> pierre.getPresence() == null);
        // Waiting for the unavailable presence first matters: without it, the priority check below
        // could pass on Jana's presence from before the cut.
        Host.await(() -> !peer.getRoster().getPresence(JANA).isAvailable());
        // the app's own presence, priority 128, after its wait and login with the saved token
        Host.await(() -> peer.getRoster().getPresence(JANA).getPriority() == 128);
        Host.await(() -> pierre.getPresence() != null && pierre.getPresence().isAvailable());
        assertTrue(RosterListenerService.getXmppConnection().isAuthenticated());
        // A message from Pierre must reach the app over the new connection, which shows the old
        // listeners were not left on the dead one.
        peer.getChatManager().createChat(JANA, null).sendMessage("back again?");
        Host.await(() -> "back again?".equals(pierre.getLastMessage()));
        peer.disconnect();
    }
}
