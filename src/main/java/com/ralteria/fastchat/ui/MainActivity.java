/*
 * Shows the signed-in user's friends as a searchable list and opens a chat when one is tapped.
 * onCreate builds the first list from the application's friend map, or sends the user to
 * LoginActivity when there is none. The application then calls notifyDataSetChanged or
 * updateChangedView, which post messages to a Handler so that refreshes run on the UI thread.
 * FriendAdapter keeps mOriginal as the full sorted list and mObject as the rows on screen.
 * FriendFilter rebuilds mObject from mOriginal whenever the search text changes or the roster is
 * reloaded.
 */
package com.ralteria.fastchat.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ralteria.fastchat.R;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.utils.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends ListActivity implements Handler.Callback, TextWatcher, AdapterView.OnItemClickListener {

	private AdView adView;
	private ListView listView;
	private static final int UPDATE_LIST = 0;
	private static final int UPDATE_LIST_ALL = 1;
	private static final int UPDATE_FRIEND_AVATAR = 2;
	private static final String tag = "MainActivity";
	/**
	 * Friend whose row was long-pressed, stored by onCreateContextMenu so onContextItemSelected
	 * knows which friend the chosen item applies to.
	 */
	Friend selectedFriend;
	private FriendAdapter adapter;
	private Handler mHandler;
	private EditText searchText;
	Locale locale;
	
	 @Override
	  protected void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
		  // Saved under "first_visible_item" so the scroll position is kept in the saved state.
		  int i = getListView().getFirstVisiblePosition();
		  outState.putInt("first_visible_item", i);
	  }
	 
	 @Override
	protected void onDestroy() {		 
		 super.onDestroy();
	}
	 
	/** Called when the activity is first created. */
	@SuppressWarnings("all")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The flag is set before it is tested, so the language and list setup below depends only
        // on getInstance() returning the application.
        if(getApplication() != null){
        	((FastChatApplication)getApplication()).appAlreadyRunning = true;
        }
                      
        if(FastChatApplication.getInstance() != null && FastChatApplication.getInstance().appAlreadyRunning){
        		Configuration config = getBaseContext().getResources().getConfiguration();
                String lang = ((FastChatApplication)getApplication()).loadLanguage();
                // Only a saved language that differs from the current one triggers an update. For
                // example, a saved "de" on an "en" device replaces the default locale and the
                // resources configuration before any layout is inflated, so strings load in
                // German.
                if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)){
                	locale = new Locale(lang);
                	Locale.setDefault(locale);
                	config.locale = locale;
                	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics()); 
                }
 
                // Android requires window features to be requested before setContentView adds
                // content.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.main);

                searchText = (EditText) findViewById(R.id.searchtext);
                searchText.addTextChangedListener(this);


                listView = (ListView)findViewById(android.R.id.list);
                listView.setOnItemClickListener(this);

                mHandler = new Handler(this);

                HashMap<String, Friend> map  = FastChatApplication.getInstance().getFriendMap();
                // Without a friend map there is nothing to list, so the activity closes and login
                // starts instead.
                if(map == null){
                	finish();
                	startActivity(new Intent(this, LoginActivity.class));
                }else{
	                ArrayList<Friend> friendList = new ArrayList<Friend>();
	                for(Friend f : map.values()){
	                	// In show-all mode every friend is listed. Otherwise only friends whose
	                	// presence is available or away are kept, and a friend with no presence is
	                	// left out.
	                	if(FastChatApplication.getInstance().isShowAllContacts()){
	                		friendList.add(f);
	                	} else{
	                		if(f.getPresence() != null)
	                			if(f.getPresence().isAvailable() || f.getPresence().isAway())
	                				friendList.add(f);
	                	}
	                }
	                
	                if(friendList != null)
						Sort.sorting(friendList);

	                adapter = new FriendAdapter(getApplicationContext(), friendList);
	                setListAdapter(adapter);

	                // Long-pressing a row opens the friendslist_context menu.
	                registerForContextMenu(getListView());
	                // Refresh Listener
	                FastChatApplication.getInstance().registerUpdate(this);

					FastChatApplication.getInstance().loadAvatars();

					LinearLayout layout = (LinearLayout)findViewById(R.id.advLayout);

		            // Create an ad.
		            adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");

		            // Add the AdView to the view hierarchy.
		            layout.addView(adView);
		            
		            // Create an ad request.
		            AdRequest adRequest = new AdRequest();

		            // Start loading the ad in the background.
		            adView.loadAd(adRequest);
                }
        }else{
        	finish();
        	startActivity(new Intent(this, LoginActivity.class));
        }

    }


	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the thread that created mHandler in onCreate. UPDATE_LIST reloads and refilters
		// the roster, while UPDATE_FRIEND_AVATAR only redraws the rows already shown.
		switch(msg.what){
			case UPDATE_LIST:{
				adapter.changeList();
				break;
			}
			case UPDATE_FRIEND_AVATAR:{
				adapter.notifyDataSetChanged();
				break;
			}
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * May be called from any thread; it only posts a message, and the redraw happens in
	 * handleMessage.
	 */
	public void notifyDataSetChanged() {
		mHandler.sendEmptyMessage(UPDATE_FRIEND_AVATAR);
	}

	/**
	 * Asks for a full roster reload through the same handler, so list changes always happen on the
	 * UI thread.
	 */
	public void updateChangedView() {
		mHandler.sendEmptyMessage(UPDATE_LIST);
	}
	
	 @Override
	 public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from here, including login, settings and chat, leaves with the
		// fadeout animation and no enter animation.
		overridePendingTransition(0, R.anim.fadeout);
	}
	    
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = new MenuInflater(getApplicationContext());
			inflater.inflate(R.menu.friendslist_menu, menu);
			return true;
		}
		
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// Relies on the order in friendslist_menu: index 0 is the contact-view toggle, 1 is
			// settings and 2 is exit. The toggle's label names the mode it switches to, so in
			// show-all mode it offers the online view.
			MenuItem i = menu.getItem(0);
			
			if(((FastChatApplication)getApplication()).isShowAllContacts()){
				i.setTitle(getString(R.string.friendslist_menu_onlinecontacts));
				i.setIcon(R.drawable.ic_online_contacts);
			}else{
				i.setTitle(getString(R.string.friendslist_menu_allcontacts));
				i.setIcon(R.drawable.ic_all_contacts);
			}
			
			//settings
			i = menu.getItem(1);
			i.setTitle(getString(R.string.friendslist_menu_settings));
			
			//exit
			i = menu.getItem(2);
			i.setTitle(getString(R.string.friendslist_menu_exit));
			
			return super.onPrepareOptionsMenu(menu);
		}
		

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			switch (item.getItemId()) {
			
			case R.id.friendslist_menu_showContacts: {
				// Only the stored preference is flipped here; the list changes on the next refresh
				// that reads isShowAllContacts.
				if (FastChatApplication.getInstance().isShowAllContacts())
					FastChatApplication.getInstance().saveShowAllContacts(false);
				else
					FastChatApplication.getInstance().saveShowAllContacts(true);
				FlurryAgent.onEvent("friends_list_context_change_contact_view");

				break;
			}

			case R.id.friendslist_menu_settings: {
				FlurryAgent.onEvent("friends_list_context_goto_settings");
				Intent i = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(i);

				break;
			}
			case R.id.friendslist_menu_exit: {
				FlurryAgent.onEvent("friends_list_context_exit_app");
				// Disconnects the XMPP connection if it is open and stops the roster service. Any
				// failure is swallowed, so the finally block always finishes the activity and ends
				// the process.
				try{					
					if(RosterListenerService.getXmppConnection() != null)					
						if(RosterListenerService.getXmppConnection().isConnected())
							RosterListenerService.getXmppConnection().disconnect();

					stopService(new Intent(this, RosterListenerService.class));
				}catch(Exception e){}
				finally {
					finish();
					System.exit(0);
				}
				break;
			}

			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}
	
    @Override
	public void onCreateContextMenu(ContextMenu  menu, View v, ContextMenu.ContextMenuInfo  menuInfo){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo )menuInfo;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.friendslist_context, menu);

		// info.position is the position in the list as currently filtered, so the friend matches
		// the row that was pressed.
		selectedFriend = (Friend) listView.getItemAtPosition(info.position);
		
		// When the friend is already on the notification list, the item reads as a removal, so one
		// menu entry toggles both ways.
		if(RosterListenerService.user != null)
			if(RosterListenerService.user.isFriendInNotificationListJabberID(selectedFriend))
				menu.findItem(R.id.friendslist_context_notify_user).setTitle(R.string.friendslist_menucontext_remove_to_list);
			
		
		menu.setHeaderTitle(selectedFriend.getName());
	
		// Uses the friend's avatar bitmap as the header icon.
		menu.setHeaderIcon(new BitmapDrawable(selectedFriend.getAvatar()));
	}
	
	 @Override
	public boolean onContextItemSelected(MenuItem item) {
		 switch (item.getItemId()){
		 	case R.id.friendslist_context_notify_user:{
		 		
		 		if(selectedFriend != null && RosterListenerService.user != null){
		 			// Toggles the friend's membership and mirrors it in isOnNotificationList,
		 			// which getView reads to show or hide the bell icon.
		 			if(RosterListenerService.user.isFriendInNotificationListJabberID(selectedFriend)){
		 				RosterListenerService.user.removeFriendFromNotificationList(selectedFriend);
		 				selectedFriend.isOnNotificationList  = false;
		 			}
		 			else{
		 				RosterListenerService.user.addFriendToNotificationList(selectedFriend);
		 				selectedFriend.isOnNotificationList  = true;
		 			}
					((FastChatApplication)getApplication()).saveNotificationList(RosterListenerService.user);
					// The list is saved and then reloaded into the user object, so the in-memory
					// list matches what was stored.
					RosterListenerService.user.setNotificationList(((FastChatApplication)getApplication()).loadNotificationList());
					adapter.notifyDataSetChanged();
		 		}
		 		
				 break;
			}
		 }
		 
		 return super.onContextItemSelected(item);
	}
	 

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
    	public String facebookID;
    	public ImageView avatar;
    	public TextView name;
    	public TextView chatmsg;
		public ImageView notifyIcon;
		public ImageView statusIcon;
    }
	
   /**
    * Owns two lists: mOriginal is the full sorted roster that searches start from, and mObject is
    * the latest filtered result. The ArrayAdapter's own contents are what getView reads through
    * getCount and getItem.
    */
   class FriendAdapter extends ArrayAdapter<Friend> {

		private LayoutInflater inflator;
		private Context context;
		private Bitmap icon;
		private FriendFilter filter;
		private ArrayList<Friend> mObject;
		private ArrayList<Friend> mOriginal;
		
		//FriendAdapter constructor, gets the array of friends to display
		public FriendAdapter(Context context, ArrayList<Friend> objects){
			// The id goes to ArrayAdapter only; rows come from getView, which inflates
			// listview_item itself.
			super(context, R.id.friendname, objects);
			mObject = objects;
			// The copy keeps the filter's source apart from the list that the adapter clears and
			// refills.
			mOriginal = new ArrayList<Friend>(objects);
			this.context = context;
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			//default avatar icon, shown in the avatar view of recycled rows
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon); 
		}

		@Override
		public Filter getFilter() {
			if (filter == null){
				filter = new FriendFilter();
			}
			return filter;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		/**
		 * Rebuilds the roster from RosterListenerService in the current contact mode, sorts it and
		 * makes it the new mOriginal. It then reapplies the last search word, so a search typed
		 * earlier stays in effect after a refresh.
		 */
		public void changeList(){
			if(FastChatApplication.getInstance().isShowAllContacts()){
				mObject.clear();
				mObject.addAll(RosterListenerService.getFriendMap().values());
			}else{
				mObject = RosterListenerService.getOnlineFriends();
			}
			
			if(mObject != null){
				Sort.sorting(mObject);
			
				mOriginal = new ArrayList<Friend>(mObject);
			}
			
			// getFilter() creates the filter if needed, so filter is non-null when filterWord is
			// read on the same line.
			getFilter().filter(filter.filterWord);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder viewHolder;
		
			// getView only fills the row when position is still inside the adapter's current
			// contents.
			int count = getCount();
			if(position < count){
				Friend f = getItem(position);
				
				if (rowView == null) {

					rowView = inflator.inflate(R.layout.listview_item, null);
					
	                viewHolder = new ViewHolder();
	                viewHolder.name = (TextView) rowView.findViewById(R.id.friendname);

	            	viewHolder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
					viewHolder.statusIcon = (ImageView) rowView.findViewById(R.id.status_icon);
					viewHolder.chatmsg = (TextView) rowView.findViewById(R.id.chatmsg);
					viewHolder.notifyIcon = (ImageView) rowView.findViewById(R.id.notify_icon);

	                rowView.setTag(viewHolder);
	      
	            } else{
	                viewHolder = (ViewHolder) rowView.getTag();
               		// A recycled row still shows the previous friend, so its avatar, message line,
               		// background and name are reset to defaults before the new friend's data is
               		// applied.
               		viewHolder.avatar.setImageBitmap(icon);
               		viewHolder.chatmsg.setText("");
               		viewHolder.chatmsg.setVisibility(View.GONE);
               		rowView.setBackgroundResource(R.layout.friendslist_background_read);
               		viewHolder.name.setText("");
	            } 
				
				//remember which friend this row shows
				viewHolder.facebookID = f.getFacebookID();
				
				Bitmap statusIcon;
				
				//set friend's name text
				try{
					viewHolder.name.setText(f.getName());
					
					//set current status icon if available
					if(f.getPresence() != null)
						if(f.getPresence().isAvailable()){
							statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.online_icon);
						}else{
							statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.offline_icon);
						}
					else
						statusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.offline_icon);
				
					//set current avatar (the default icon stays if the avatar hasn't been loaded yet)
					if(f.getAvatar() != null){
						// With unread messages the row shows the last message and the unread
						// background, and the name is prefixed with the count; for example, 3
						// unread from Anna shows "(3) Anna". The message icon is painted at the
						// top-left of a new bitmap the size of the avatar, so the friend's own
						// avatar bitmap is not changed.
						if(f.isUnReadedMessages()){
							viewHolder.chatmsg.setVisibility(View.VISIBLE);
							viewHolder.chatmsg.setText(f.getLastMessage());
							viewHolder.name.setTextColor(Color.BLACK);
							viewHolder.name.setText("(" + f.getUnReadedMsgCount() + ") " + f.getName());
							rowView.setBackgroundResource(R.layout.friendslist_background_unread);

							Paint paint = new Paint();
							Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.message_icon);
							Bitmap fullbmp = Bitmap.createBitmap(f.getAvatar().getWidth(), f.getAvatar().getHeight(), f.getAvatar().getConfig());
							Canvas canvas = new Canvas(fullbmp);
							canvas.drawBitmap(f.getAvatar(), 0, 0, paint);
							canvas.drawBitmap(icon, 0, 0, paint);
							viewHolder.avatar.setImageBitmap(fullbmp);
						}
						else{
							viewHolder.name.setTextColor(Color.BLACK);
							viewHolder.chatmsg.setVisibility(View.GONE);
							viewHolder.chatmsg.setText("");
							rowView.setBackgroundResource(R.layout.friendslist_background_read);
							viewHolder.avatar.setImageBitmap(f.getAvatar());
						}
					}
						
					// While the friend is typing, the typing icon is drawn over a copy of the
					// status icon and the name turns red; this overrides the black set in the
					// avatar branch above.
					if(f.isTyping){

						Paint paint = new Paint();
						Bitmap fullbmp = Bitmap.createBitmap(statusIcon.getWidth(), statusIcon.getHeight(), statusIcon.getConfig());

						Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_typing);
						Canvas canvas = new Canvas(fullbmp);
						canvas.drawBitmap(statusIcon, 0, 0, paint);
						canvas.drawBitmap(icon, 0, 0, paint);

						statusIcon = fullbmp;
						viewHolder.name.setTextColor(Color.RED);
					} else {
						viewHolder.name.setTextColor(Color.BLACK);
					}

					//set status icon
					viewHolder.statusIcon.setImageBitmap(statusIcon);
					

					if(f.isOnNotificationList)
						viewHolder.notifyIcon.setVisibility(View.VISIBLE);
					else
						viewHolder.notifyIcon.setVisibility(View.GONE);

				}catch(Exception e){
					e.printStackTrace();
				}
			}

			return rowView;
		}
		
	
		/**
		 * Matches case-insensitively against each friend's name and sorts the matches. It
		 * remembers the last constraint in filterWord so changeList can run the same search again.
		 */
		private class FriendFilter extends Filter{

			CharSequence filterWord;

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				filterWord = prefix;
				FilterResults results = new FilterResults();
				ArrayList<Friend> values = mOriginal;

				// An empty or null search shows a sorted copy of the whole roster.
				if (prefix == null || prefix.length() == 0) {
					ArrayList<Friend> list = new ArrayList<Friend>(mOriginal);
					if(list != null)
						Sort.sorting(list);

					results.values = list;
					results.count = list.size();
				} else {
					String prefixString = prefix.toString().toLowerCase();

					ArrayList<Friend> vv = new ArrayList<Friend>(values);
					int count = vv.size();

					ArrayList<Friend> newValues = new ArrayList<Friend>();

					for (int i = 0; i < count; i++) {
						Friend value = vv.get(i);
						String valueText = value.getName().toLowerCase();

						// First match against the whole, non-splitted value
						if (valueText.contains(prefixString)) {
							newValues.add(value);
						} else {
							// Each space-separated word is also tested to see whether it starts
							// with the typed text.
							String[] words = valueText.split(" ");
							int wordCount = words.length;

							// Start at index 0, in case valueText starts with space(s)
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						}
					}

					if(newValues != null)
						Sort.sorting(newValues);

					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread. It stores the result as mObject, refills the
				// ArrayAdapter's contents with it and invalidates the list so every row is
				// rebound.
				mObject = (ArrayList<Friend>) results.values;
				FriendAdapter.this.clear();
				for (int i = 0, l = results.count; i < l; i++) {
					FriendAdapter.this.add(((ArrayList<Friend>) results.values).get(i));
				}
				FriendAdapter.this.notifyDataSetInvalidated();
			}

		}

   }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering runs in the background, and the list changes only when publishResults
			// delivers the result.
			adapter.getFilter().filter(s);
			adapter.notifyDataSetChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the friend from the filtered list at the tapped position, then opens ChatActivity
		// with that friend's Facebook ID.
		Friend selectedFriend = (Friend) listView.getItemAtPosition(position);
		if(selectedFriend != null){
			Intent i = new Intent(MainActivity.this, ChatActivity.class);
			i.putExtra(ChatActivity.FRIEND_ID, selectedFriend.getFacebookID());

			startActivity(i);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends, and marks MainActivity as visible in the
		// application's activity status.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.onEvent("friends_list");
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.MainActivity, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Paired with onStart, this marks MainActivity as not visible.
		FastChatApplication.getInstance().setActivityStatus(FastChatApplication.ActivitiesName.MainActivity, false);
	}
}
