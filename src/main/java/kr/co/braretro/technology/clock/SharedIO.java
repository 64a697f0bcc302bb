/*
 * Reads and writes single string values in private preference files named per call, opening the
 * file on each call through the stored Context.
 */
package kr.co.braretro.technology.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class SharedIO {
	private SharedPreferences prefs;
	Context context;
	public SharedIO(Context ctx) {
		this.context = ctx;
	}
	public final String readString(String file, String key, String defValue) {
		prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		// If the stored value is not a String, the ClassCastException is swallowed and "" is
		// returned instead of defValue.
		String value = "";
		try
		{
			value = prefs.getString(key,defValue);
		}
		catch(ClassCastException exception)
		{
			
		}
		return value;
	}
	//保存字符串数据至preference
	public final void writeString(String file, String key,String value) {
		Log.d("SharedIO write","key="+key+", value="+value);
		prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously before returning.
		editor.commit();
	}
}
