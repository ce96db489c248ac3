/*
 * Base for IntentService subclasses that talk to the API, giving them the stored token, in-process
 * broadcasts through LocalBroadcastManager and the API SharedPreferences.
 */
package com.pelbetix.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.pelbetix.api.ApiHelper;

public abstract class ApiService extends IntentService {	
	private SharedPreferences apiPreferences = null;
	
	public ApiService(String name) {
		super(name);
	}

	protected String getAPIToken() {
		// Falls back to "none" when no token is stored, and reads the preferences afresh instead
		// of using the cached field.
		return ApiHelper.apiPreferences(this).getString("token", "none");
	}
	
	protected boolean broadcastLocalIntent(Intent localIntent) {
		return LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
	
	protected SharedPreferences getAPIPreferences() {
		if (apiPreferences == null) {
			apiPreferences = ApiHelper.apiPreferences(this);
		}
		
		return apiPreferences;
	}
	
}
