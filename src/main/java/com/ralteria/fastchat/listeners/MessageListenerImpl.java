/*
 * Receives packets as a Smack packet listener and ignores each one, since processPacket has an
 * empty body.
 */
package com.ralteria.fastchat.listeners;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class MessageListenerImpl implements PacketListener {

	
	@SuppressWarnings("unused")
	private static final String TAG = MessageListenerImpl.class.getName();

	@Override
	public void processPacket(Packet packet) {
	}
	
}
