/*
 * Converts JSON responses from Facebook into app objects: a friend list, a user, and a profile
 * update time in epoch milliseconds.
 */
package com.ralteria.fastchat.utils;

import com.flurry.android.FlurryAgent;
import com.ralteria.fastchat.data.Friend;
import com.ralteria.fastchat.data.User;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

	/**
	 * Builds a Friend from each element's id and name in the data array; optString yields an empty
	 * string for a missing key. On malformed JSON, it logs the raw response to Flurry as an
	 * exception event and returns null.
	 */
	public static ArrayList<Friend> friendArrayList(String response) {

		ArrayList<Friend> retvalue = new ArrayList<Friend>();

		try {

			JSONObject json = new JSONObject(response);

			JSONArray data = json.getJSONArray("data");

			if (data != null) {

				int size = data.length();

				for (int i = 0; i < size; i++) {

					Friend item = new Friend();

					item.setFacebookID(data.getJSONObject(i).optString("id"));

					item.setName(data.getJSONObject(i).optString("name"));

					retvalue.add(item);
				}
			}

		} catch (JSONException e) {

			Map<String, String> params = new HashMap<String, String>();

			params.put(Constants.FLURRY_METHOD, "Parser.friendArrayList");

			params.put(Constants.FLURRY_PARAMS_NAME, "serverResponse");

			params.put(Constants.FLURRY_PARAMS_VALUE, response);

			FlurryAgent.logEvent(Constants.FLURRY_EXCEPTION, params);

			retvalue = null;
		}

		return retvalue;
	}

	/**
	 * Parses updated_time with StringManipulation's pattern. A missing key gives an empty string,
	 * which fails to parse, so any bad input returns 0.
	 */
	public static long lastUpdateTime(String response) {
		try {
			JSONObject json = new JSONObject(response);

			String updated_time = json.optString("updated_time");

			Date myDate = StringManipulation.simpleDateFormatUpdatedTime.parse(updated_time);

			return myDate.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {

		}

		return 0l;
	}

	/**
	 * Returns a User with its id and names, or null when the response isn't valid JSON.
	 */
	public static User parseMe(String response) {

		User retvalue = new User();

		try {

			JSONObject json = new JSONObject(response);

			retvalue.setFacebookID(json.optString("id"));
			retvalue.setVisibleName(json.optString("name"));
			retvalue.setFirstName(json.optString("first_name"));
			retvalue.setLastName(json.optString("last_name"));

		} catch (JSONException e) {

			retvalue = null;
		}

		return retvalue;
	}
}
