/*
 * Reads and writes booleans in the private "config" shared preferences file. Both methods keep one
 * static SharedPreferences handle, created lazily from whichever Context arrives first.
 */
package app.book;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {

    private static SharedPreferences preferences = null;
    private static String tag = ConfigPrefs.class.getSimpleName();
    public static void saveBoolean(Context context, String key, boolean value){
    	if(preferences == null){
    		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    	}
    	// commit writes synchronously on the calling thread, and its success result is discarded.
    	preferences.edit().putBoolean(key, value).commit();
    }
    
    public static boolean loadBoolean(Context context, String key, boolean defaultValue){
    	if(preferences == null){
    		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    	}
    	return preferences.getBoolean(key, defaultValue);
    }
    
}
