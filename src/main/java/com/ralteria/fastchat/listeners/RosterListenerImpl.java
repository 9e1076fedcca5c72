/*
 * Forwards roster changes from the Smack connection to the FastChatApplication instance, keyed by
 * the id that StringManipulation.getFB_ID takes from each address. Added and updated entries go to
 * updateEntries and are then logged from the friend map. Deleted entries are removed from that
 * map, and presence changes go to the application's presenceChanged.
 */
package com.ralteria.fastchat.listeners;

import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.utils.Logger;
import com.ralteria.fastchat.utils.StringManipulation;

import java.util.Collection;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class RosterListenerImpl implements RosterListener {

	private static final String TAG = RosterListenerImpl.class.getName();
	
	
	@Override
	public void entriesAdded(Collection<String> strings) {
		StringBuilder sBuffer = new StringBuilder();
		for(String s : strings) {
			// Emptied on each pass so the builder holds only the current entry's id, not the ids
			// of earlier entries appended after it.
			sBuffer.delete(0, sBuffer.length());
			sBuffer.append(StringManipulation.getFB_ID(s));
			FastChatApplication.getInstance().updateEntries(sBuffer.toString(), s);
			Logger.d(TAG + "(entriesAdded): ", FastChatApplication.getInstance().getFriendMap().get(sBuffer.toString()).toString());
		}
	}

	@Override
	public void entriesUpdated(Collection<String> strings) {
		StringBuilder sBuffer = new StringBuilder();
		for(String s : strings) {
			sBuffer.delete(0, sBuffer.length());
			sBuffer.append(StringManipulation.getFB_ID(s));
			FastChatApplication.getInstance().updateEntries(sBuffer.toString(), s);
			Logger.d(TAG + "(entriesUpdated): ", FastChatApplication.getInstance().getFriendMap().get(sBuffer.toString()).toString());
		}
	}

	@Override
	public void entriesDeleted(Collection<String> strings) {
		StringBuilder sBuffer = new StringBuilder();
		for(String s : strings) {
			sBuffer.delete(0, sBuffer.length());
			sBuffer.append(StringManipulation.getFB_ID(s));
			// remove returns the dropped Friend, or null when the id was absent, and
			// String.valueOf logs that null as the text null.
			Logger.d(TAG + "(entriesDeleted): ", String.valueOf(FastChatApplication.getInstance().getFriendMap().remove(sBuffer.toString())));
		}
		// The view refresh runs once after the whole batch and is skipped when no main activity is
		// registered.
		if (RosterListenerService.mainActivity != null) RosterListenerService.mainActivity.updateChangedView();
	}

	@Override
	public void presenceChanged(Presence presence) {		
		String fbID = StringManipulation.getFB_ID(presence.getFrom());
		FastChatApplication.getInstance().presenceChanged(fbID,presence);
	}
}
