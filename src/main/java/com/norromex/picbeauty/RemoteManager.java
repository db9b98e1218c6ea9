/*
 * Keeps a remotely controlled ad switch: updateConfig fetches a JSON document over HTTP in a
 * background task, stores whether its adSwitch value equals "1" in the app's default shared
 * preferences, and adSwitch reads that stored flag back. Until updateConfig has loaded preferences
 * and a fetched value has been stored, adSwitch reports true.
 */
package com.norromex.picbeauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norromex.picbeauty.utility.EncodeHelper;
import com.norromex.picbeauty.utility.JsonHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

//远程配置管理
public class RemoteManager {
	static RemoteManager instance = null;
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static RemoteManager sharedManager() {
		if (instance == null) {
			instance = new RemoteManager();
		}
		return instance;
	}
	
	private RemoteManager() {}
	
	SharedPreferences mPreferences = null;
	
	static final String KEY_AD_SWITCH = "adSwitch";
	
	
    public boolean smartUpdate() {
    	return false;
    }
    
    public boolean adSwitch() {
    	// Defaults to true when updateConfig has not yet loaded preferences or no fetch has stored
    	// a value.
    	if (mPreferences == null || !mPreferences.contains(KEY_AD_SWITCH)) {
    		return true;
    	}
    	return mPreferences.getBoolean(KEY_AD_SWITCH, true);
    }
    
    static final String SERVICE_URL = "http://picbeauty-config.example/Upgrade/com.norromex.picbeauty.json";
    
    public void updateConfig(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		@SuppressWarnings("unchecked")
		AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
			
	    	@Override
	    	protected String doInBackground(Void... arg0) {
				// Stays empty when the connection or read throws, because the catch below discards
				// the error.
				String result = "";
				try {
					URL url = new URL(SERVICE_URL);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setReadTimeout(5000);
					conn.setRequestMethod("GET");
					InputStream inStream = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
					StringBuffer sb = new StringBuffer();
					String inputLine;
					while ((inputLine = reader.readLine()) != null) {
						sb.append(inputLine).append("\n");
					}
					result = sb.toString();
					reader.close();
				} catch (Exception e) {
				}
				return result;
			}
	    	@Override
	    	protected void onPostExecute(String result) {
	    		if (result != null) {
	        		Map<String, Object> config = JsonHelper.toMap(result);
	        		if (config != null) {
	        			String adSwitchValue = EncodeHelper.decodeString(config, KEY_AD_SWITCH);
	        			// Any value other than exactly "1", including a missing key, stores false,
	        			// so "0" or "true" both turn ads off.
	        			boolean adOn = adSwitchValue != null && adSwitchValue.equals("1");
	        			// onPostExecute runs after the fetch, so mPreferences was already set in
	        			// updateConfig before the task started.
	        			mPreferences.edit().putBoolean(KEY_AD_SWITCH, adOn).commit();
	        		}
	        	}
	    	}  
	    };
	    task.execute();
    }
}
