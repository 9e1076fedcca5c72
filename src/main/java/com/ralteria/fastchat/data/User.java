/*
 * Keeps a user's profile, six notification preference flags and a list of friends' jabberIDs. The
 * class is Serializable, but the avatar is transient, so a deserialized User comes back with a
 * null avatar. The list is created on the first add and treated as empty while null. It can be
 * queried either by a friend's jabberID or by matching the friend's Facebook ID against an ID
 * extracted from each stored entry.
 */
package com.ralteria.fastchat.data;

import android.graphics.Bitmap;

import com.ralteria.fastchat.utils.StringManipulation;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

    private String visibleName;
    private String facebookID;
    private String firstName;
    private String lastName;

    /**
     * Not serialized; callers must set it again after restoring a User.
     */
    private transient Bitmap avatar;

    /**
     * All six flags default to false until set.
     */
    private boolean notificationMsgSoundAllow;
    private boolean notificationMsgVibraAllow;
    private boolean notificationFriendSoundAllow;
    private boolean notificationFriendVibraAllow;
    private boolean statusNotificationMsgAllow;
    private boolean statusNotificationPresenceAllow;

    /**
     * Holds jabberIDs, not Facebook IDs; null until setNotificationList or the first
     * addFriendToNotificationList.
     */
    private ArrayList<String> notificationList;


    public boolean isNotificationMsgSoundAllow() {
        return notificationMsgSoundAllow;
    }

    public void setNotificationMsgSoundAllow(boolean notificationMsgSoundAllow) {
        this.notificationMsgSoundAllow = notificationMsgSoundAllow;
    }

    public boolean isNotificationMsgVibraAllow() {
        return notificationMsgVibraAllow;
    }

    public void setNotificationMsgVibraAllow(boolean notificationMsgVibraAllow) {
        this.notificationMsgVibraAllow = notificationMsgVibraAllow;
    }

    public boolean isNotificationFriendSoundAllow() {
        return notificationFriendSoundAllow;
    }

    public void setNotificationFriendSoundAllow(boolean notificationFriendSoundAllow) {
        this.notificationFriendSoundAllow = notificationFriendSoundAllow;
    }

    public boolean isNotificationFriendVibraAllow() {
        return notificationFriendVibraAllow;
    }

    public void setNotificationFriendVibraAllow(boolean notificationFriendVibraAllow) {
        this.notificationFriendVibraAllow = notificationFriendVibraAllow;
    }

    public boolean isStatusNotificationMsgAllow() {
        return statusNotificationMsgAllow;
    }

    public void setStatusNotificationMsgAllow(boolean statusNotificationMsgAllow) {
        this.statusNotificationMsgAllow = statusNotificationMsgAllow;
    }

    public boolean isStatusNotificationPresenceAllow() {
        return statusNotificationPresenceAllow;
    }

    public void setStatusNotificationPresenceAllow(boolean statusNotificationPresenceAllow) {
        this.statusNotificationPresenceAllow = statusNotificationPresenceAllow;
    }

    /**
     * Returns the list itself or null, so callers must handle null, and edits to it change this
     * user's list.
     */
    public ArrayList<String> getNotificationList() {
        return notificationList;
    }

    public void setNotificationList(ArrayList<String> notificationList) {
        this.notificationList = notificationList;
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry; a null list makes this a
     * no-op.
     */
    public void removeFriendFromNotificationList(Friend friend) {
        if (notificationList != null) {
            notificationList.remove(friend.getJabberID());
        }
    }

    /**
     * No duplicate check: adding the same friend twice stores two entries, and a single remove
     * then leaves one, so isFriendInNotificationListJabberID still returns true.
     */
    public void addFriendToNotificationList(Friend friend) {
        if (notificationList == null) {
            notificationList = new ArrayList<String>();
        }

        notificationList.add(friend.getJabberID());
    }

    public boolean isFriendInNotificationListJabberID(Friend friend) {
        if (notificationList == null) {
            return false;
        }

        return notificationList.contains(friend.getJabberID());
    }

    /**
     * Each stored jabberID is reduced by StringManipulation.getFB_ID and compared with the
     * friend's Facebook ID, returning on the first match; the friend's Facebook ID must be
     * non-null because equals is called on it.
     */
    public boolean isFriendInNotificationListFacebookID(Friend friend) {
        if (notificationList == null || notificationList.size() < 1) {
            return false;
        }

        for (String identifier : notificationList) {
            if (friend.getFacebookID().equals(StringManipulation.getFB_ID(identifier))) {
                return true;
            }
        }
        return false;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
