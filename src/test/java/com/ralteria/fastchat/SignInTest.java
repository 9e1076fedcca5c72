package com.ralteria.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signsInLoadsFriendsAndConnects() throws Exception {
        MainActivity main = Host.signIn("100001");
        assertEquals("Jana Nováková", RosterListenerService.user.getVisibleName());
        assertEquals(4, RosterListenerService.getFriendMap().size());
        assertTrue(RosterListenerService.getXmppConnection().isAuthenticated());
        assertTrue(Host.server().isOnline("100001"));
        assertEquals(4, main.getListView().getAdapter().getCount());
        assertEquals("-100002@chat.facebook.com", RosterListenerService.getFriendMap().get("100002").getJabberID());
    }
}
