/*
 * The README's run command: starts the Facebook stand-in with its data file (fastchat.data,
 * default stubs/accounts.json), launches App under Robolectric, follows its intents as Android
 * would, taps the login button as the account fastchat.account names (default 100001), creates
 * the started service and prints what the main screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralteria.fastchat.Host;
import com.ralteria.fastchat.R;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunFastChat {

    @Test
    public void run() throws Exception {
        String account = System.getProperty("fastchat.account", "100001");
        MainActivity main = Host.signIn(account);
        ListView list = main.getListView();
        StringBuilder screen = new StringBuilder("FastChat, signed in as " + RosterListenerService.user.getVisibleName() + " (" + account + "):\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Friend friend = (Friend) list.getItemAtPosition(i);
            ImageView status = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.status_icon);
            boolean online = shadowOf(((BitmapDrawable) status.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.online_icon;
            screen.append(String.format("  %-30s %-8s unread %d%n", friend.getName(), online ? "online" : "offline", friend.getUnReadedMsgCount()));
        }
        System.out.print(screen);
        RosterListenerService.getXmppConnection().disconnect();
    }
}
