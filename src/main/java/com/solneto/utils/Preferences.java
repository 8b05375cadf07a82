package com.solneto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Values over one SharedPreferences file. Complex data is a Serializable object kept as a Base64
 * string, so its key also reads as a plain string.
 */
public class Preferences {

	private static final String NAME = "preferences";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getPreferences(Context context, String key, String defaultValue) {
		return get(context).getString(key, defaultValue);
	}

	public static void setPreferences(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static void storeComplexDataInPreference(Context context, String key, Object data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			out.close();
			setPreferences(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when nothing, or nothing readable, is stored under key.
	 */
	public static Object getComplexDataInPreference(Context context, String key) {
		String stored = getPreferences(context, key, "");
		if (stored.length() == 0) return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)));
			Object data = in.readObject();
			in.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
