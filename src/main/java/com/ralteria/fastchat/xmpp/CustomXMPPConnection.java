/*
 * Extends Smack's XMPPConnection, handing the given configuration straight to the superclass and
 * adding no behaviour of its own.
 */
package com.ralteria.fastchat.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class CustomXMPPConnection extends XMPPConnection {
    public CustomXMPPConnection(ConnectionConfiguration connectionConfiguration) {
        super(connectionConfiguration);
    }
}
