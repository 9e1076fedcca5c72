/*
 * Represents one chat contact: identity, presence, avatar, in-memory message history, unread
 * counter and typing indicator. The friend lazily opens its own Smack chat on the application's
 * XMPP connection and listens on it. Incoming chat states then set isTyping, can mark an offline
 * friend available, and refresh the main activity, any open chat activity and the application.
 * Equality goes by Facebook ID, sorting by converted name.
 */
package com.ralteria.fastchat.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralteria.fastchat.services.RosterListenerService;
import com.ralteria.fastchat.ui.FastChatApplication;
import com.ralteria.fastchat.utils.AsciiUtils;
import com.ralteria.fastchat.utils.Logger;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;

public class Friend implements ChatStateListener , Comparable<Friend> , Parcelable {


    private static final String tag = "FRIEND";
    /**
     * Arrival-ordered history; 10 is only the initial capacity, and the list grows without limit.
     */
    private ArrayList<Message> messages = new ArrayList<Message>(10);
    /**
     * Set by addMessage and cleared together with the counter whenever getMessages is called.
     */
    private boolean unReadedMessages;
    private int unReadedMsgCount;
    String name;
    String facebookID;
    String jabberID;
    Bitmap avatar;
    public boolean isTyping = false;
    public boolean isCheckedForRemoveFromNotifyList;
    Presence presence;
    Chat chat;
    boolean avatarLoaded;
    public boolean isOnNotificationList;
    /**
     * Last state seen by stateChanged; null before the first notification.
     */
    private ChatState prevState ;
    private boolean checkUpdateOnFB;


    /**
     * Fetching the history marks it read: the flag and counter reset before the live list is
     * returned, so edits to that list change this friend's history.
     */
    public ArrayList<Message> getMessages() {
        unReadedMessages = false;
        unReadedMsgCount = 0;
        return messages;
    }

    /**
     * Returns an empty string, not null, when the history is empty.
     */
    public String getLastMessage() {
        if (messages.size() > 0) {
            return messages.get(messages.size() - 1).getBody();
        }

        return "";
    }

    public int getUnReadedMsgCount() {
        return unReadedMsgCount;
    }

    public boolean isUnReadedMessages() {
        return unReadedMessages;
    }

    public void setUnReadedMessages(boolean unReadedMessages) {
        this.unReadedMessages = unReadedMessages;
    }

    public boolean isAvatarLoaded() {
        return avatarLoaded;
    }

    public void setAvatarLoaded(boolean avatarLoaded) {
        this.avatarLoaded = avatarLoaded;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    /**
     * Creates a chat only when none exists and a connected, authenticated connection with a chat
     * manager and a non-empty jabberID are available; a failing createChat leaves chat null, so
     * the next call retries.
     */
    public void checkChat() {
        if (chat == null) {
            if (FastChatApplication.getInstance() != null &&
                    FastChatApplication.getInstance().getXmppConnection() != null &&
                    FastChatApplication.getInstance().getXmppConnection().isConnected() &&
                    FastChatApplication.getInstance().getXmppConnection().isAuthenticated() &&
                    FastChatApplication.getInstance().getXmppConnection().getChatManager() != null &&
                    jabberID != null && jabberID.length() > 0) {
                try {
                    // Passing this registers the friend as the chat's listener, which routes the
                    // chat's state changes to stateChanged.
                    chat = FastChatApplication.getInstance().getXmppConnection().getChatManager().createChat(this.jabberID, this);
                } catch (Exception e) {
                    chat = null;

                }
            } else {
                chat = null;
            }
        }
    }


    @Override
    public String toString() {
        return "Friend{" +
                "name='" + name + '\'' +
                ", facebookID='" + facebookID + '\'' +
                ", jabberID='" + jabberID + '\'' +
                ", avatar=" + avatar +
                ", presence=" + presence +
                '}';
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        // A null or non-available presence ends the typing indicator.
        if (presence == null || !presence.isAvailable()) {
            if (isTyping) {
                isTyping = false;
            }
        }
        this.presence = presence;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getJabberID() {
        return jabberID;
    }

    public void setJabberID(String jabberID) {
        this.jabberID = jabberID;
    }

    /**
     * Null or empty bodies change nothing. Otherwise typing ends and the unread state follows the
     * flag: three unread adds give a count of 3, and one read add then resets it to 0.
     */
    public void addMessage(Message msg, boolean isUnreaded) {

        if (msg.getBody() != null && msg.getBody().length() > 0) {
            messages.add(msg);
            if (isTyping) {
                isTyping = false;
            }
            unReadedMessages = isUnreaded;
            if (unReadedMessages) {
                unReadedMsgCount++;
            } else {
                unReadedMsgCount = 0;
            }
        }
    }

    /**
     * Can still return null when no chat could be created.
     */
    public Chat getChat() {

        checkChat();
        return chat;
    }


    @Override
    public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
        Logger.d(tag, "friendProcessMessage: ");
    }

    /**
     * Both branches leave isTyping true only for composing: composing then active gives false, and
     * paused then composing gives true.
     */
    @Override
    public void stateChanged(Chat chat, ChatState chatState) {

        // Only composing marks the friend as typing.
        if (prevState != null) {
            if (prevState.equals(ChatState.composing) && chatState.equals(ChatState.active)) {
                isTyping = false;
            } else {
                if (chatState.equals(ChatState.composing)) {
                    isTyping = true;
                } else {
                    isTyping = false;
                }
            }
        } else {
            isTyping = chatState.equals(ChatState.composing);
        }
        prevState = chatState;

        // Any chat state implies the friend is online, so a missing or unavailable presence is
        // replaced by a local available one and the main view is refreshed;
        // RosterListenerService.mainActivity must be set here.
        if (presence == null || presence.getType().equals(Presence.Type.unavailable)) {
            presence = new Presence(Presence.Type.available);
            RosterListenerService.mainActivity.updateChangedView();
        }

        if (FastChatApplication.getInstance().chatActivity != null) {
            FastChatApplication.getInstance().chatActivity.updateTypingStatus();
        }

        FastChatApplication.getInstance().update();

    }

    /**
     * Equal whenever Facebook IDs match, whatever the names or jabberIDs; this friend's Facebook
     * ID must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof Friend && getFacebookID().equals(((Friend) o).getFacebookID())){
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    /**
     * Names pass through AsciiUtils.convertNonAscii and are then compared by String.compareTo,
     * which is case-sensitive and goes by character code.
     */
    @Override
    public int compareTo(Friend f) {
        return (AsciiUtils.convertNonAscii(getName()).compareTo(AsciiUtils.convertNonAscii(f.getName())));
    }

    /**
     * Sets the flag that isUpdateFromFBNeeded reports; nothing else here reads or writes it.
     */
    public void checkUpdateOnFB(boolean b) {
        checkUpdateOnFB = b;
    }

    public boolean isUpdateFromFBNeeded() {
        return checkUpdateOnFB;
    }
}
