package com.beldano.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's settings live in the default SharedPreferences, where preference screens and
 * listeners register too.
 */
public class AppPreferences {

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A list stored as one string, its items joined by newlines; an absent key gives an empty list.
	 */
	protected static ArrayList<String> getStringList(Context context, String key) {
		String value = getPreferences(context).getString(key, "");
		ArrayList<String> result = new ArrayList<>();
		if (!value.isEmpty()) result.addAll(Arrays.asList(value.split("\n")));
		return result;
	}

	protected static void putStringList(Context context, String key, ArrayList<String> list) {
		getPreferences(context).edit().putString(key, TextUtils.join("\n", list)).apply();
	}
}
