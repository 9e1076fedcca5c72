/*
 * Checks the avatar cache of ImageLoader against the requests recorded by the FacebookStandIn
 * server. Each test signs in as account 100001 and waits until the user and every friend have an
 * avatar. The first load must fetch every picture and write one id.png per friend. A later load
 * must skip any picture whose file is at least as new as the updated_time that Graph reports.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.utils.ImageLoader;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jana's friends: Pierre, Čestmír and Carl last updated in the past, Ana in 2099. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    /**
     * The server's own list of Graph request paths, shared with it; clearing it here clears what
     * the server records.
     */
    private List<String> requests;
    private File cache;

    @Before
    public void signInAndLoad() throws Exception {
        requests = Host.server().graphRequests;
        Host.signIn("100001");
        awaitAvatars();
        // The same folder ImageLoader writes into, as the root-directory check in the first test
        // confirms.
        cache = new File(FastChatApplication.getInstance().getCacheDirectoryPath());
    }

    private static void awaitAvatars() throws Exception {
        Host.await(() -> RosterListenerService.user.getAvatar() != null
                && RosterListenerService.getFriendMap().values().stream().allMatch(Friend::isAvatarLoaded));
    }

    /** A later load, as after a new start: nothing is loaded yet, the cache folder stays. */
    private void loadAgain() throws Exception {
        // Clearing the list and the loaded flags makes awaitAvatars wait for this new load rather
        // than return at once.
        requests.clear();
        for (Friend friend : RosterListenerService.getFriendMap().values())
            friend.setAvatarLoaded(false);
        new ImageLoader(FastChatApplication.getInstance()).start();
        awaitAvatars();
        // Account 100004's updated time lies ahead of any file time, so its picture is fetched on
        // every load. Waiting for that request means the pass has reached the friends, so a
        // missing request for another friend is not just a matter of timing.
        Host.await(() -> requests.contains("/100004/picture")); // the Update thread's refresh of Ana
    }

    @Test
    public void downloadsCachesAndReusesTheCache() throws Exception {
        for (String id : new String[]{"100002", "100003", "100004", "100005"}) {
            assertTrue(requests.contains("/" + id + "/picture"));
            assertTrue(new File(cache, id + ".png").isFile());
            assertNotNull(RosterListenerService.getFriendMap().get(id).getAvatar());
        }
        assertTrue(requests.contains("/100001/picture"));
        assertEquals(cache.getPath(), new ImageLoader(FastChatApplication.getInstance()).getRootDirectory().getPath());

        loadAgain();
        // The user's own picture is requested again even though it is cached, while friends with
        // fresh files are not.
        assertTrue(requests.contains("/100001/picture"));
        for (String id : new String[]{"100002", "100003", "100005"})
            assertFalse(id, requests.contains("/" + id + "/picture"));
    }

    @Test
    public void refetchesOnlyWhenGraphIsNewerThanTheFile() throws Exception {
        File pierre = new File(cache, "100002.png");
        pierre.setLastModified(1767225600000L); // 2026-01-01, before Pierre's updated_time 2026-02-14
        new File(cache, "100003.png").setLastModified(1769904000000L); // 2026-02-01, after Čestmír's 2026-01-20
        loadAgain();
        Host.await(() -> requests.contains("/100002/picture"));
        // Account 100003's profile is still fetched to read its updated time, but its picture is
        // not, because the file is newer.
        assertTrue(requests.contains("/100003"));
        assertFalse(requests.contains("/100003/picture"));
        // The file time rises only when the picture is written again, which shows the refetch
        // reached the disk.
        Host.await(() -> pierre.lastModified() > 1767225600000L);
    }
}
