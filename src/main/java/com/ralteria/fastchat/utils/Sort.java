/*
 * Reorders a friend list in place into three groups, each sorted by Friend's natural order:
 * offline friends with unread messages first, then online friends, then the remaining offline
 * friends.
 */
package com.ralteria.fastchat.utils;

import com.ralteria.fastchat.data.Friend;

import java.util.ArrayList;
import java.util.Collections;

import org.jivesoftware.smack.packet.Presence;

public class Sort {

	private static ArrayList<Friend> online = new ArrayList<Friend>();
	private static ArrayList<Friend> offline = new ArrayList<Friend>();
	private static ArrayList<Friend> offlineFriendsWithUnreadMsg = new ArrayList<Friend>();

	/**
	 * Works from a copy because the caller's list is cleared and refilled. It is synchronized
	 * because the three group lists are static and shared between calls.
	 */
	public synchronized static void sorting(ArrayList<Friend> arrayList) {

		online.clear();
		offline.clear();
		offlineFriendsWithUnreadMsg.clear();

		ArrayList<Friend> arrayListTMP = new ArrayList<Friend>(arrayList);
		int size = arrayListTMP.size();

		arrayList.clear();

		for (int i = 0; i < size; i++) {

			// A null presence counts as offline. An unread friend whose presence is available goes
			// to the online group instead.
			if (arrayListTMP.get(i).isUnReadedMessages() && arrayListTMP.get(i).getPresence() == null
					|| arrayListTMP.get(i).isUnReadedMessages() && arrayListTMP.get(i).getPresence().getType().equals(Presence.Type.unavailable)) {
				offlineFriendsWithUnreadMsg.add(arrayListTMP.get(i));
			} else if (arrayListTMP.get(i).getPresence() != null && arrayListTMP.get(i).getPresence().isAvailable()) {
				online.add(arrayListTMP.get(i));
			} else {
				offline.add(arrayListTMP.get(i));
			}
		}

		Collections.sort(offlineFriendsWithUnreadMsg);
		Collections.sort(online);
		Collections.sort(offline);

		if (offlineFriendsWithUnreadMsg.size() > 0) {
			arrayList.addAll(offlineFriendsWithUnreadMsg);
		}

		if (online.size() > 0) {
			arrayList.addAll(online);
		}

		if (offline.size()>0) {
			arrayList.addAll(offline);
		}
	}
}
