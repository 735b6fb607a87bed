/*
 * Parses purchase JSON once and throws on bad text; a missing productId gives null, and a missing
 * developerPayload gives an empty string.
 */
package com.melrorio.Cyto.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	JSONObject mJson;

	public Purchase(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId", null);
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}

	public String toString() {
		return "Purchase: " + mJson;
	}
}
