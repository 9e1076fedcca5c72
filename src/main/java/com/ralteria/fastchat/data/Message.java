/*
 * Holds one message's timestamp, body and sender, and renders the timestamp through the date
 * format shared in StringManipulation.
 */
package com.ralteria.fastchat.data;

import com.ralteria.fastchat.utils.StringManipulation;

import java.util.Date;

/**
 * One chat message. A null or empty sender marks the user's own message.
 */
public class Message {

    /**
     * Milliseconds since the epoch, as new Date expects; 0 stands for the epoch itself.
     */
    private long time;
    private String body;
    private String from;

    public Message(long time, String body, String from) {
        this.time = time;
        this.body = body;
        this.from = from;
    }

    public String getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Builds a fresh Date on each call and leaves the stored long unchanged.
     */
    public String getFormattedTime() {
        return StringManipulation.simpleDateFormat.format(new Date(time));
    }
}
