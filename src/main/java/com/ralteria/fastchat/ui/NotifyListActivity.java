/*
 * Shows the friends on the current user's notification list and lets the user remove the checked
 * ones or all of them. onCreate maps each jid through StringManipulation.getFB_ID into the
 * service's friend map to build friendsList. The inner adapter renders that list, and onClick
 * edits the same list in place. Row checkboxes write into each Friend's
 * isCheckedForRemoveFromNotifyList flag, so onClick reads the selection from the Friend objects,
 * not from the views. A removal updates the friend map flag, the user's notification list and
 * friendsList together, saves the user, and refreshes the main activity if the service holds one.
 */
package com.ralteria.fastchat.ui;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralteria.fastchat.R;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.utils.Configuration;
import com.ralteria.fastchat.utils.StringManipulation;

import java.util.ArrayList;

public class NotifyListActivity extends ListActivity implements OnClickListener
{

	NotifyListAdapter		adapter;
	ArrayList<Friend>		friendsList;

	Button					removeSelected;
	Button					removeAll;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.notification_list_layout);

		friendsList = new ArrayList<Friend>();

		// Both the friend map and the user's list must exist. Otherwise the screen opens with an
		// empty list and both buttons disabled below.
		if ((RosterListenerService.getFriendMap() != null)
			&& (RosterListenerService.user.getNotificationList() != null))
		{
			for (String jid : RosterListenerService.user.getNotificationList())
			{
				friendsList.add(RosterListenerService.getFriendMap().get(StringManipulation.getFB_ID(jid)));
			}
		}

		removeSelected = (Button) findViewById(R.id.settingsview_notification_btn_remove_selected);
		removeAll = (Button) findViewById(R.id.settingsview_notification_btn_remove_all);
		// With nothing to remove, both buttons start disabled. onClick disables them again once
		// the list empties.
		if (friendsList == null || friendsList.size() < 1)
		{
			removeAll.setEnabled(false);
			removeSelected.setEnabled(false);
		}

		removeSelected.setOnClickListener(this);
		removeAll.setOnClickListener(this);

		adapter = new NotifyListAdapter(this, friendsList);
		getListView().setAdapter(adapter);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Passing 0 for both animations leaves the screen with no transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, Configuration.FLURRY_API_KEY);
		FlurryAgent.onEvent("notification_list_view");

		// FastChatApplication sees this screen as active from onStart until onStop clears the
		// status.
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.NotificationListActivity, true);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.NotificationListActivity, false);
	}

	/**
	 * Draws one row per Friend from items, which is the same list object as friendsList. Changes
	 * that onClick makes to friendsList therefore appear after notifyDataSetChanged.
	 */
	class NotifyListAdapter extends ArrayAdapter<Friend>
	{

		private LayoutInflater	inflator;
		private Bitmap			icon;
		public ArrayList<Friend>	items;

		public NotifyListAdapter(Context context, ArrayList<Friend> items)
		{
			super(context, R.id.settingsview_notification_avatar, items);
			this.items = items;
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Decoded once for the adapter and used as the placeholder avatar when a recycled row
			// is reset.
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		}

		@Override
		public void remove(Friend object)
		{
			super.remove(object);
		}

		/**
		 * Looks up each entry of the user's notification list in the application's friend map and
		 * removes that friend from the adapter.
		 */
		public void removeAll()
		{
			if (RosterListenerService.user != null)
			{
				if (RosterListenerService.user.getNotificationList() != null)
				{
					for (String facebookId : RosterListenerService.user.getNotificationList())
					{
						remove(FastChatApplication.getInstance().getFriendMap().get(facebookId));
					}
				}
			}
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			final Friend friend = items.get(position);

			ViewHolder holder;
			// A fresh row is inflated and its child views are cached in a ViewHolder tag, so
			// recycled rows skip findViewById.
			if (rowView == null)
			{
				rowView = inflator.inflate(R.layout.notification_list_item, null);
				holder = new ViewHolder();

				holder.text = (TextView) rowView.findViewById(R.id.settingsview_notification_friendname);
				holder.avatar = (ImageView) rowView.findViewById(R.id.settingsview_notification_avatar);
				holder.checkbox = (CheckBox) rowView.findViewById(R.id.settingsview_notification_cb);
				rowView.setTag(holder);
			} else
			{
				// A recycled row reuses its cached views, and the avatar and friend left by the
				// previous binding are cleared.
				holder = (ViewHolder) rowView.getTag();
				holder.avatar.setImageBitmap(icon);
				holder.friend = null;
			}

			if (holder.avatar != null)
			{
				holder.avatar.setImageBitmap(friend.getAvatar());
				// The old listener is replaced before setChecked(false) runs. If that call changes
				// the box, it reports to this row's friend, not to the friend the recycled row
				// showed before.
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton box, boolean isChecked)
					{
						friend.isCheckedForRemoveFromNotifyList = isChecked;
					}
				});
				holder.checkbox.setChecked(false);
				holder.checkbox.setSelected(false);
			}
			holder.text.setText(friend.getName());

			holder.friend = friend;
			return rowView;
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Checked friends are collected first and removed after the loop, so friendsList is
			// not shortened while it is being indexed.
			case R.id.settingsview_notification_btn_remove_selected:

				ArrayList<Friend> _removeList = new ArrayList<Friend>();

				for (int i = 0; i < friendsList.size(); i++)
				{
					Friend f = friendsList.get(i);
					if (f.isCheckedForRemoveFromNotifyList)
					{
						// Resetting the flag keeps a stale selection from carrying over if this
						// Friend is shown again.
						f.isCheckedForRemoveFromNotifyList = false;
						// remove from global list
						RosterListenerService.getFriendMap().get(f.getFacebookID()).isOnNotificationList = false;
						// remove from user
						RosterListenerService.user.getNotificationList().remove(f.getJabberID());
						_removeList.add(f);
					}
				}
				friendsList.removeAll(_removeList);
				// persist user
				FastChatApplication.getInstance().saveNotificationList(RosterListenerService.user);
				// The adapter shares friendsList, so this redraw shows the removals.
				adapter.notifyDataSetChanged();

				if (RosterListenerService.mainActivity != null)
				{
					RosterListenerService.mainActivity.updateChangedView();
				}
				if (friendsList == null || friendsList.size() < 1)
				{
					removeAll.setEnabled(false);
					removeSelected.setEnabled(false);
				}
				break;

			case R.id.settingsview_notification_btn_remove_all:

				// The user's list is cleared and saved first. Then each shown friend's map flag is
				// cleared before the shown list is emptied.
				RosterListenerService.user.getNotificationList().clear();
				FastChatApplication.getInstance().saveNotificationList(RosterListenerService.user);
				for (Friend f : friendsList)
				{
					RosterListenerService.getFriendMap().get(f.getFacebookID()).isOnNotificationList = false;
				}
				friendsList.clear();
				adapter.notifyDataSetChanged();
				if (RosterListenerService.mainActivity != null)
				{
					RosterListenerService.mainActivity.updateChangedView();
				}
				removeAll.setEnabled(false);
				removeSelected.setEnabled(false);
				break;
		}
	}

	/**
	 * Scans friendsList for a Facebook ID that matches ignoring case and returns null when none
	 * does.
	 */
	private Friend getFriend(Friend f)
	{
		for (Friend friend : friendsList)
		{
			if (friend.getFacebookID().equalsIgnoreCase(f.getFacebookID()))
			{
				return friend;
			}
		}
		return null;
	}

	/**
	 * Caches one row's views through setTag, together with the friend the row last showed.
	 */
	static class ViewHolder
	{
		public Friend		friend;
		public TextView		text;
		public ImageView	avatar;
		public CheckBox		checkbox;
	}

}
