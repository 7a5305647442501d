/*
 * Sends one JSON body by HTTP POST and turns the outcome into a MyMessage, so callers get a result
 * instead of an exception.
 */
package com.testin.commplatform.util;

import com.testin.commplatform.entry.MyMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TestinNetwork {

	/**
	 * posts json to url
	 *
	 * @return flag true with the answer's body on HTTP 200, else flag false with the error's text
	 */
	public static MyMessage post(String url, String json) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second limits on connecting and on each read stop a dead server from holding the
			// calling thread for long.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes(StandardCharsets.UTF_8));
			out.close();

			int code = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, counts as failure, and the
			// body is then not read.
			if (code != HttpURLConnection.HTTP_OK) {
				return new MyMessage(false, "HTTP " + code + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			return new MyMessage(true, body.toString("UTF-8"));
		} catch (Exception e) {
			// Malformed URLs, refused connections and timeouts all end here with the exception's
			// text, as the refused-port test expects.
			return new MyMessage(false, e.toString());
		} finally {
			// disconnect runs on every path, including the early non-200 return.
			if (conn != null)
				conn.disconnect();
		}
	}
}
