/*
 * Locates, reads and deletes one cache file on external storage, named after the app's package.
 * getData parses the whole file as a JSON object and returns the array under the given key. It
 * returns null when the file is missing or empty, lacks the key, or cannot be read or parsed.
 */
package com.testin.commplatform.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestinFileUtils {

	public static File getCacheFile(Context context) {
		File testinCache = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/ttsCached_"
				+ context.getPackageName());
		return testinCache;
	}

	public static void delCacheFile(Context context) {
		File file = getCacheFile(context);
		if (file.exists()) {
			file.delete();
		}
	}

	public static JSONArray getData(Context context, String name) {
		File file;
		FileInputStream fileInputstream;
		JSONArray tempJSONArray = null;
		try {
			file = getCacheFile(context);
			if (!file.exists()) {
				return tempJSONArray;
			}
			fileInputstream = new FileInputStream(file);
			StringBuffer sb = new StringBuffer();
			InputStreamReader reader = new InputStreamReader(fileInputstream);
			char buf[] = new char[4096];
			int len = 0;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			fileInputstream.close();
			// The contains check is a plain substring test, so a key seen only inside a value
			// still reaches getJSONArray. That call throws, the catch handles it, and null is
			// returned.
			if (sb.length() != 0 && sb.toString().contains(name)) {
				JSONObject existJSON = new JSONObject(sb.toString());
				tempJSONArray = existJSON.getJSONArray(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempJSONArray;
	}
}
