/*
 * Stand-in for the Facebook Android SDK's sign-in object (see README). Sign-in is not rebuilt:
 * authorize completes with the access token named by the system property facebook.access_token,
 * as a phone that is signed in to Facebook would. request does a real HTTPS GET of the Graph API.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

    public static final String TOKEN_PROPERTY = "facebook.access_token";

    private final String appId;
    private String accessToken;
    private long accessExpires;

    /**
     * The SDK's constructor throws IllegalArgumentException for a null app ID; this one accepts
     * it.
     */
    public Facebook(String appId) {
        this.appId = appId;
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.length() == 0) {
            listener.onError(new DialogError("not signed in to Facebook (" + TOKEN_PROPERTY + " is not set) for app " + appId));
            return;
        }
        setAccessToken(token);
        setAccessExpires(0);
        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", "0");
        listener.onComplete(values);
    }

    /**
     * Empty here; in the SDK it finishes a sign-in begun in the Facebook app from the activity
     * result.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void extendAccessTokenIfNeeded(Context context, Object serviceListener) {
    }

    /** A token is set and, unless the expiry is 0 (never), not yet expired. */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Only clears the token and expiry and always returns "true"; the SDK's logout also calls
     * Facebook to end the session.
     */
    public String logout(Context context) throws IOException {
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }

    /** GET https://graph.facebook.com/graphPath with the access token; the body, error bodies too. */
    public String request(String graphPath) throws IOException {
        String url = "https://graph.facebook.com/" + graphPath + (graphPath.contains("?") ? "&" : "?") + "format=json";
        if (isSessionValid())
            url += "&access_token=" + URLEncoder.encode(accessToken, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        in.close();
        return body.toString("UTF-8");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }
}
