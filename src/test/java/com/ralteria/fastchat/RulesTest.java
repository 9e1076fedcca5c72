/*
 * Pins down the app's rules that need no server. Each test feeds fixed text or objects to one
 * utility and checks the exact result, including what it gives on bad input: null for unreadable
 * Graph answers, 0 for bad times and an empty ID. The sort test builds its friends through
 * friend(), and the SASL test overrides the mechanism's connection step so that respond can be
 * called on its own.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.data.Message;
import com.ralteria.fastchat.data.User;
import com.ralteria.fastchat.utils.AsciiUtils;
import com.ralteria.fastchat.utils.Parser;
import com.ralteria.fastchat.utils.SASLXFacebookPlatformMechanism;
import com.ralteria.fastchat.utils.Sort;
import com.ralteria.fastchat.utils.StringManipulation;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Graph parsing, sorting, name folding, Facebook IDs and the SASL answer. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void parserReadsGraphAnswers() throws Exception {
        // The second entry has no id but must still become a Friend, with an empty ID rather than
        // null.
        ArrayList<Friend> friends = Parser.friendArrayList("{\"data\":[{\"id\":\"7\",\"name\":\"Ann\"},{\"name\":\"No Id\"}]}");
        assertEquals(2, friends.size());
        assertEquals("7", friends.get(0).getFacebookID());
        assertEquals("Ann", friends.get(0).getName());
        assertEquals("", friends.get(1).getFacebookID());
        // A Graph error body gives null, not an empty list.
        assertNull(Parser.friendArrayList("{\"error\":{\"message\":\"Invalid OAuth access token.\"}}"));

        User me = Parser.parseMe("{\"id\":\"1\",\"name\":\"Jana N\",\"first_name\":\"Jana\",\"last_name\":\"N\"}");
        assertEquals("1", me.getFacebookID());
        assertEquals("Jana N", me.getVisibleName());
        assertEquals("Jana", me.getFirstName());
        assertEquals("N", me.getLastName());
        assertNull(Parser.parseMe("not json"));
        // User must stay serializable even with a Bitmap avatar set; writeObject throws
        // NotSerializableException if it meets a field that cannot be written.
        me.setAvatar(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(me);

        // Both texts name the same instant, one in UTC and one an hour ahead at +0100, so the
        // offset must be applied and not dropped.
        assertEquals(1767225600000L, Parser.lastUpdateTime("{\"updated_time\":\"2026-01-01T00:00:00+0000\"}"));
        assertEquals(1767225600000L, Parser.lastUpdateTime("{\"updated_time\":\"2026-01-01T01:00:00+0100\"}"));
        // An unparsable time and a body that is not JSON both give 0.
        assertEquals(0L, Parser.lastUpdateTime("{\"updated_time\":\"yesterday\"}"));
        assertEquals(0L, Parser.lastUpdateTime("<html>"));
    }

    /**
     * Uses the name as the Facebook ID too. A null presence leaves the friend with none at all,
     * and unread adds one message with the flag true, which the sort test counts as unread.
     */
    private static Friend friend(String name, Presence.Type presence, boolean unread) {
        Friend f = new Friend();
        f.setFacebookID(name);
        f.setName(name);
        if (presence != null)
            f.setPresence(new Presence(presence));
        if (unread)
            f.addMessage(new Message(0, "hi", "-1@chat.facebook.com"), true);
        return f;
    }

    @Test
    public void sortPutsUnreadOfflineThenOnlineThenTheRestEachByFoldedName() {
        // Trace: unread offline friends come first (Adam with no presence, Yann unavailable), then
        // online ones (Boris, Čapek, Daniel), then the rest (Ábel, Zoe). Boris stays in the online
        // group although unread. Within a group, folded names decide, so Čapek sorts as Capek
        // before Daniel and Ábel as Abel before Zoe.
        ArrayList<Friend> list = new ArrayList<Friend>(Arrays.asList(
                friend("Zoe", null, false),
                friend("Daniel", Presence.Type.available, false),
                friend("Yann", Presence.Type.unavailable, true),
                friend("Čapek", Presence.Type.available, false),
                friend("Boris", Presence.Type.available, true),
                friend("Adam", null, true),
                friend("Ábel", null, false)));
        Sort.sorting(list);
        ArrayList<String> names = new ArrayList<String>();
        for (Friend f : list)
            names.add(f.getName());
        assertEquals(Arrays.asList("Adam", "Yann", "Boris", "Čapek", "Daniel", "Ábel", "Zoe"), names);
    }

    @Test
    public void accentsFoldToAscii() {
        assertEquals("Capek Cestmir", AsciiUtils.convertNonAscii("Čapek Čestmír"));
        assertEquals("Avila Francais Nunez", AsciiUtils.convertNonAscii("Ávila Français Núñez"));
        // Čapek folds to Capek, which comes before Capka since e precedes k. Unfolded, Č compares
        // above every ASCII letter in String.compareTo, and the order would flip.
        assertTrue(friend("Čapek", null, false).compareTo(friend("Capka", null, false)) < 0);
    }

    @Test
    public void facebookIdComesFromTheJabberId() {
        // The ID is what lies before @, with a leading - dropped and any resource ignored; nothing
        // before @, no @ at all, and null all give the empty string.
        assertEquals("123", StringManipulation.getFB_ID("-123@chat.facebook.com/FastChat"));
        assertEquals("123", StringManipulation.getFB_ID("123@chat.facebook.com"));
        assertEquals("", StringManipulation.getFB_ID("@chat.facebook.com"));
        assertEquals("", StringManipulation.getFB_ID("chat.facebook.com"));
        assertEquals("", StringManipulation.getFB_ID(null));
    }

    @Test
    public void saslAnswersTheChallengeWithTokenAndKey() throws Exception {
        // The no-argument authenticate() is overridden because the connection passed is null; this
        // lets the three-argument call below run without sending anything.
        SASLXFacebookPlatformMechanism mechanism = new SASLXFacebookPlatformMechanism(null) {
            @Override
            protected void authenticate() {
                // no connection here to send the <auth> element to
            }
        };
        mechanism.authenticate("app key", "chat.facebook.com", "tok&en");
        // The nonce arrives form-encoded. Whatever the mechanism does with it, its answer must
        // decode back to A1+B2; a plus sign sent unencoded would decode to a space and fail.
        String challenge = StringUtils.encodeBase64("version=1&method=auth.xmpp_login&nonce=A1%2BB2".getBytes("UTF-8"), false);
        Map<String, String> answer = new HashMap<String, String>();
        // Splitting on & and = works only because every value is URL-encoded: the token's & must
        // arrive as %26.
        for (String pair : new String(StringUtils.decodeBase64(mechanism.respond(challenge)), "UTF-8").split("&"))
            answer.put(pair.split("=")[0], java.net.URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        assertEquals("auth.xmpp_login", answer.get("method"));
        assertEquals("A1+B2", answer.get("nonce"));
        assertEquals("tok&en", answer.get("access_token"));
        assertEquals("app key", answer.get("api_key"));
        assertEquals("1.0", answer.get("v"));
        // call_id must be all digits.
        assertTrue(answer.get("call_id").matches("\\d+"));
        // Exactly the six fields method, nonce, access_token, api_key, v and call_id, and nothing
        // more.
        assertEquals(6, answer.size());
    }
}
