/*
 * A mutable holder that a request task fills through the setters and its callback reads through
 * the getters. Every field starts empty, so a response with only an error code set reads as no
 * object, no array, type 0 and no extra string.
 */
package com.ralvanex.acountry.socnetapi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a request task returns: an error code (0 on success, negative on failure), the parsed
 * object or array, and for MoiMir's profile queries the query type and an extra string.
 */
public class JSONResponce {
	/**
	 * The query types a response may carry; the default 0 matches none of them.
	 */
	public static final int UserProfileQuery = 1;
	public static final int FriendsProfilesQuery = 2;
	public static final int UsersProfilesQuery = 3;

	private int errorCode = 0;
	private JSONObject jsonObject = null;
	private JSONArray jsonArray = null;
	private int type = 0;
	private String extraDataStr = null;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public void setJSONObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public JSONArray getJSONArray() {
		return jsonArray;
	}

	public void setJSONArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getExtraDataStr() {
		return extraDataStr;
	}

	public void setExtraDataStr(String extraDataStr) {
		this.extraDataStr = extraDataStr;
	}
}
