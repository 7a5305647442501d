/*
 * Merges a batch of records into the JSON cache file, either on a thread as a Runnable or by a
 * direct call to saveFile. The file holds one object whose keys map to arrays. saveFile reads the
 * whole file, appends each new item to its key's array, creating the array when it is missing, and
 * rewrites the file. The work runs under a lock on the class, so two saves through this class do
 * not interleave.
 */
package com.testin.commplatform.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds the items of a {key: [items]} object to that key's array in the cache file
 * (TestinFileUtils.getCacheFile). Other keys in the file stay as they are.
 */
public class TestinCacheFile implements Runnable {
	private Context context;
	private JSONObject cachejson;

	public TestinCacheFile(Context context, JSONObject cachejson) {
		this.context = context;
		this.cachejson = cachejson;
	}

	public void run() {
		saveFile();
	}

	public void saveFile() {
		// The agent thread and a crashing thread may both save.
		synchronized (TestinCacheFile.class) {
			try {
				File file = TestinFileUtils.getCacheFile(context);
				JSONObject existJSON = new JSONObject();
				if (file.exists() && file.length() > 0) {
					FileInputStream in = new FileInputStream(file);
					// The buffer is sized from the file length taken before the file is opened;
					// the loop stops early at end of stream, and only the bytes actually read are
					// parsed.
					byte[] buf = new byte[(int) file.length()];
					int read = 0;
					while (read < buf.length) {
						int len = in.read(buf, read, buf.length - read);
						if (len == -1)
							break;
						read += len;
					}
					in.close();
					existJSON = new JSONObject(new String(buf, 0, read, StandardCharsets.UTF_8));
				}
				Iterator<String> keys = cachejson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// A key whose value is not an array makes getJSONArray throw, which abandons
					// the whole save.
					JSONArray items = cachejson.getJSONArray(key);
					JSONArray existArray = existJSON.optJSONArray(key);
					if (existArray == null) {
						existArray = new JSONArray();
						existJSON.put(key, existArray);
					}
					for (int i = 0; i < items.length(); i++) {
						existArray.put(items.get(i));
					}
				}
				FileOutputStream out = new FileOutputStream(file);
				out.write(existJSON.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			} catch (Exception e) {
				// Any read, parse or write failure is logged and dropped, so that batch is lost.
				TestinLog.e(TestinConstants.ttsTag, "cache file save failed", e);
			}
		}
	}
}
