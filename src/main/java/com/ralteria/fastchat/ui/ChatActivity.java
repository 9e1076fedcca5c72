/*
 * Shows one conversation with a friend, looked up in RosterListenerService's friend map by the ID
 * in the launching intent, and sends typed text over that friend's Smack Chat. The friend's
 * message list backs MessageListAdapter. Screen refreshes go through a Handler owned by the
 * activity: update() posts what 0 to scroll and redraw the list, and updateTypingStatus() posts
 * UPDATE_TYPING to redraw the title avatar with a typing overlay. While started, the activity puts
 * itself in FastChatApplication's chatActivity field and marks itself visible there for the
 * foreground checks.
 */
package com.ralteria.fastchat.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralteria.fastchat.R;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.data.Message;
import com.ralteria.fastchat.services.RosterListenerService;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class ChatActivity extends ListActivity implements Handler.Callback, View.OnClickListener {

	private static final String tag = "ChatActivity"; // for log messages
	/**
	 * Intent extra key for the friend's ID; onCreate finishes the activity at once when this extra
	 * is absent.
	 */
	public static final String FRIEND_ID = "friendID";

	Animation topBarIn;

	public Friend friend;
	private Handler   mHandler;
	/**
	 * Message code for typing-status redraws; update() uses what 0, so the two cases in
	 * handleMessage stay distinct.
	 */
	private final int UPDATE_TYPING = 1;

	private MessageListAdapter adapter;

	EditText textMessage;
	Button btnSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.chatview);
		String id = this.getIntent().getStringExtra(FRIEND_ID);
		// With no ID the else branch finishes the activity and every field set inside this block
		// (handler, adapter, views) stays null.
		if (id != null) {
			friend = RosterListenerService.getFriendMap().get(id);
			friend.getMessages();

			((ImageView) findViewById(R.id.chatview_title_avatar)).setImageBitmap(friend.getAvatar());
			((TextView) findViewById(R.id.chatview_friendname)).setText(friend.getName());

			this.adapter = new MessageListAdapter(this.getBaseContext(), friend.getMessages());
			this.setListAdapter(this.adapter);

			// The handler is created on the thread running onCreate, the UI thread, so
			// handleMessage touches views there even when update() or updateTypingStatus() is
			// called from another thread.
			mHandler = new Handler(this);
			((FastChatApplication) getApplication()).chatActivity = this;

			if (RosterListenerService.mainActivity != null)
				RosterListenerService.mainActivity.updateChangedView();

			btnSend = (Button) findViewById(R.id.chatview_button_send);
			textMessage = (EditText) findViewById(R.id.chatview_text_message);
			textMessage.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only key-down is handled. Enter and D-pad centre act like the send button
					// and return true, so the key is consumed and no line break reaches the field;
					// other keys return false and the EditText handles them.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:
							case KeyEvent.KEYCODE_DPAD_CENTER:
								onClick(btnSend);
								return true;
							default:
						}
					}
					return false;
				}
			});
			btnSend.setOnClickListener(this);

			// The first refresh scrolls the list to the newest message, and the soft keyboard is
			// closed when the chat opens.
			update();
			hideKeyboard();
		} else this.finish();
	}
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Zero for both animation IDs turns off the exit transition when leaving with back.
	    this.overridePendingTransition(0, 0);
	}
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		// Empty text does nothing: no toast and no send.
		if (textMessage.getText() != null && textMessage.getText().toString().length() >= 1) {
			// Sending needs a connection that is both connected and authenticated; otherwise only
			// the not_connected toast shows and the typed text stays in the field.
			if (RosterListenerService.getXmppConnection() != null && RosterListenerService.getXmppConnection().isConnected() && RosterListenerService.getXmppConnection().isAuthenticated()) {
				// An offline friend, with no presence or an unavailable one, only triggers a
				// warning toast; the message is still stored and sent.
				if (friend.getPresence() == null || friend.getPresence().getType().equals(Presence.Type.unavailable))
					Toast.makeText(this, String.format(this.getString(R.string.chatview_toast_friend_offline), this.friend.getName()), Toast.LENGTH_LONG).show();
				// creating the text message
				String _text = textMessage.getText().toString();
				// A null sender marks the message as the user's own; MessageListAdapter uses the
				// "me" row layout for any message whose from is null or empty.
				Message _m = new Message((new Date()).getTime(), _text, null);

				// adding the message to the message list
				friend.addMessage(_m, false);
				try {
					org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
					msg.setBody(_text);
					Chat chat = friend.getChat();
					// Without a Chat object nothing goes out and only a toast is shown; the
					// analytics event below is still logged.
					if (chat != null) {
						chat.sendMessage(msg);
					} else Toast.makeText(this, String.format(this.getString(R.string.chatview_toast_chat_not_available), this.friend.getName()), Toast.LENGTH_LONG).show();

					// Flurry Log Event
					FlurryAgent.onEvent("chatview_sent_messaged");
				} catch (XMPPException e) {
					e.printStackTrace();
				}

				// clearing the textfield
				textMessage.setText("");
				update();
				hideKeyboard();
			} else Toast.makeText(this, this.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only queues work: the avatar is redrawn later in handleMessage, which reads friend.isTyping
	 * at handling time, not at call time.
	 */
	public void updateTypingStatus() {
		mHandler.sendEmptyMessage(UPDATE_TYPING);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.onEvent("chatview");
		// Set again on every start, since onStop clears it.
		FastChatApplication.getInstance().chatActivity = this;
		// The visible flag feeds FastChatApplication.isForeground and getActiveActivity.
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.ChatActivity, true);
	}
	@Override
	protected void onStop() {
		// Cleared on every stop, which is why onStart sets it again; with the flag set false
		// below, the app counts as in the background unless another activity's flag is set.
		FastChatApplication.getInstance().chatActivity = null;
		super.onStop();
		FlurryAgent.onEndSession(this);
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.ChatActivity, false);
	}

	public void update() {
		// what 0 is the list-refresh case in handleMessage.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences(FastChatApplication.PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores this class's fully qualified name under "lastActivity" on every pause.
		editor.putString("lastActivity", this.getClass().getName());
		editor.commit();
	}

	class MessageListAdapter extends ArrayAdapter<Message> {

		private final String TAG = MessageListAdapter.class.getName();
		ArrayList<Message>   messages;
		private LayoutInflater inflator;
		private int fontHalfSize = 0;

		public MessageListAdapter(Context context, ArrayList<Message> items) {
			super(context, 0, items);
			messages = items;
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-empty from marks a friend's message and picks the friend layout; own messages
			// built in onClick have a null from and get the "me" layout.
			Message message = messages.get(position);
			View rowView;

			if (message.getFrom() != null && message.getFrom().length() >= 1) rowView = inflator.inflate(R.layout.chatview_item_friend, null);
			else rowView = inflator.inflate(R.layout.chatview_item_me, null);

			// ViewHolder is a simple wrapper around the three elements of a chat item layout.
			ViewHolder holder   = new ViewHolder();
			holder.text         = (TextView)  rowView.findViewById(R.id.chatview_item_text);
			holder.avatar       = (ImageView) rowView.findViewById(R.id.chatview_avatar);
			holder.msgTime      = (TextView)  rowView.findViewById(R.id.chatview_message_time);

			rowView.setTag(holder);

			holder.text.setText(message.getBody());

			// Friend rows show the friend's avatar; own rows show the user's avatar, or the
			// online_icon resource when the user has none.
			if (message.getFrom() != null && message.getFrom().length() >= 1) holder.avatar.setImageBitmap(friend.getAvatar());
			else if (RosterListenerService.user.getAvatar() == null)
				holder.avatar.setImageBitmap(BitmapFactory.decodeResource(ChatActivity.this.getResources(), R.drawable.online_icon));
			else
				holder.avatar.setImageBitmap(RosterListenerService.user.getAvatar());
			holder.msgTime.setText(message.getFormattedTime());

			return rowView;
		}

	}

	static class ViewHolder {
		public TextView  text;
		public ImageView avatar;
		public TextView  msgTime;
	}

	// this is used for the message handler to update the UI
	@Override
	public boolean handleMessage(android.os.Message message) {
		switch (message.what) {
			case 0: // update the list view
				// The selection index is the item count, one past the last index, which aims the
				// list at its end; notifyDataSetChanged then redraws the rows for messages added
				// since the last refresh.
				this.getListView().setSelection(this.adapter.getCount());
				adapter.notifyDataSetChanged();
				break;
			case UPDATE_TYPING:
				// Each step appends a marker character, so when an exception is caught the debug
				// log shows how far drawing got; for example "[12367]" means it failed while
				// loading or scaling the typing icon, before marker '8'.
				StringBuffer sBuffer = new StringBuffer();
				try {
					Bitmap p = friend.getAvatar();
					sBuffer.append('1');
					if (friend.isTyping) {
						sBuffer.append('2');
						Paint paint = new Paint();
						sBuffer.append('3');
						if (p == null) {
							sBuffer.append('4');
							// A friend without an avatar gets the app icon as the base image.
							p = BitmapFactory.decodeResource(ChatActivity.this.getResources(), R.drawable.icon);
							sBuffer.append('5');
						}
						sBuffer.append('6');
						if (p != null) {
							sBuffer.append('7');
							Bitmap cs = BitmapFactory.decodeResource(ChatActivity.this.getResources(), R.drawable.ic_typing);
							// The overlay is stretched to the avatar's exact size (a 64×64 avatar
							// gives a 64×64 typing icon), so drawing it at 0,0 covers the whole
							// avatar.
							cs = Bitmap.createScaledBitmap(cs, p.getWidth(), p.getHeight(), false);
							sBuffer.append('8');
							// A new bitmap with the avatar's size and config is drawn on: avatar
							// first, then the overlay on top, so the friend's own bitmap is left
							// unchanged.
							Bitmap result = Bitmap.createBitmap(p.getWidth(), p.getHeight(), p.getConfig());
							sBuffer.append('9');
							Canvas canvas = new Canvas(result);
							sBuffer.append("a");
							canvas.drawBitmap(p, 0, 0, paint);
							sBuffer.append('b');
							canvas.drawBitmap(cs, 0, 0, paint);
							sBuffer.append('c');
							((ImageView) findViewById(R.id.chatview_title_avatar)).setImageBitmap(result);
							sBuffer.append('d');
						}
					} else {
						sBuffer.append('e');
						((ImageView) findViewById(R.id.chatview_title_avatar)).setImageBitmap(friend.getAvatar());
						sBuffer.append('f');
					}
				} catch (Exception e) {
					// Any failure is only logged, and the title avatar keeps whatever it showed
					// before.
					Log.d(ChatActivity.class.getName(), "e: " + e.getMessage() + " [" + sBuffer + "]");
				}
				break;
			default:
				return false;
		}
		return false;
	}
}
