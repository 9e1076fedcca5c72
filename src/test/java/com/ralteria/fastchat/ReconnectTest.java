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

    @Test
    public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
        Host.signIn("100001");
        Friend pierre = RosterListenerService.getFriendMap().get("100002");
        XMPPConnection peer = Host.peer("100002");
        Host.await(() -> pierre.getPresence() != null && pierre.getPresence().isAvailable());

        Host.server().drop("100001");
        Host.await(() -> pierre.getPresence() == null);
        Host.await(() -> Host.server().isOnline("100001") && pierre.getPresence() != null && pierre.getPresence().isAvailable());
        assertTrue(RosterListenerService.getXmppConnection().isAuthenticated());
        peer.getChatManager().createChat("-100001@chat.facebook.com", null).sendMessage("back again?");
        Host.await(() -> "back again?".equals(pierre.getLastMessage()));
        peer.disconnect();
    }
}
