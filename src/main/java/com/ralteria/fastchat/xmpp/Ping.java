/*
 * Builds an XMPP ping IQ whose child element is an empty ping in the urn:xmpp:ping namespace. The
 * same class also serves as the provider for incoming pings.
 */
package com.ralteria.fastchat.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Ping extends IQ implements IQProvider {
    @Override
    public void setTo(String to) {
        super.setTo(to);
    }

    @Override
    public void setFrom(String from) {
        super.setFrom(from);
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns=\'urn:xmpp:ping\'/>";
    }

    @Override
    public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
        // The parser is not read, so every parsed ping is this provider instance itself.
        return this;
    }
}
