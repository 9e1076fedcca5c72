/*
 * Smack SASL mechanism for the X-FACEBOOK-PLATFORM login. Smack calls authenticate with the three
 * login values, which are stored, and an auth stanza naming the mechanism is sent. The server's
 * challenge then comes back through challengeReceived, which answers it with respond. The key and
 * token must be set before the challenge arrives, because respond reads them from the fields.
 */
package com.ralteria.fastchat.utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL X-FACEBOOK-PLATFORM: login(apiKey, accessToken, resource) hands the API key and the access
 * token in as user name and password; the server's challenge (version, method, nonce) is answered
 * with method, nonce, access_token, api_key, call_id and v, form-encoded and base64-encoded.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	public static final String NAME = "X-FACEBOOK-PLATFORM";

	private String apiKey = "";
	private String accessToken = "";

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected void authenticate() throws IOException, XMPPException {
		// Sends only the mechanism name with no initial text; the credentials go out later, in the
		// response to the challenge.
		getSASLAuthentication().send(new AuthMechanism(getName(), null));
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		this.apiKey = apiKey;
		this.hostname = host;
		this.accessToken = accessToken;
		// The fields are set first because respond reads them when the challenge arrives.
		authenticate();
	}

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		getSASLAuthentication().send(new Response(respond(challenge)));
	}

	/**
	 * The base64 answer to a base64 challenge.
	 */
	public String respond(String challenge) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		// The challenge decodes to a form string such as "version=1&method=m&nonce=n", split on
		// each ampersand.
		for (String pair : new String(StringUtils.decodeBase64(challenge), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			// A pair with no "=" or with an empty key is skipped; for a repeated key the later
			// value wins.
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		// The challenge must carry method and nonce, which are echoed back; call_id is the current
		// time in milliseconds, so it is different on every call.
		String response = "method=" + URLEncoder.encode(params.get("method"), "UTF-8")
				+ "&nonce=" + URLEncoder.encode(params.get("nonce"), "UTF-8")
				+ "&access_token=" + URLEncoder.encode(accessToken, "UTF-8")
				+ "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
				+ "&call_id=" + System.currentTimeMillis()
				+ "&v=1.0";
		// The false flag asks Smack for base64 without line breaks, so the response stays a single
		// unbroken string.
		return StringUtils.encodeBase64(response.getBytes("UTF-8"), false);
	}
}
