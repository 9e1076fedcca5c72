/*
 * Shared date formats and a helper that takes the Facebook ID out of a JID.
 */
package com.ralteria.fastchat.utils;

import java.text.SimpleDateFormat;

public class StringManipulation {

	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	public static SimpleDateFormat simpleDateFormatUpdatedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public static String getFB_ID(String jid) {
		String retvalue = "";

		if (jid == null) return retvalue;

		// Keeps the text before the first '@' and drops a leading '-', so "-123@host" gives "123";
		// null, no '@', or '@' first gives "".
		if (jid.indexOf("@") >= 1) {
			if (jid.startsWith("-"))
				retvalue = jid.substring(1, jid.indexOf("@")); // +1 to remove "-" character
			else
				retvalue = jid.substring(0, jid.indexOf("@"));
		}

		return retvalue;
	}
}
