/*
 * Each post starts a new thread that sends the JSON body to SERVER_URL plus the event name, reads
 * the reply and reports back through a main-looper Handler. Either onSuccess or onFailure is
 * posted, never both.
 */
package com.reyun.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts an event's JSON to the tracking server on a background thread. The listener is called on
 * the main thread.
 */
public class ReYunHttp {

	public static final String SERVER_URL = "http://log.trackingio.example/receive/tkio/";

	public interface IReYunHttpListener {
		void onSuccess(int statusCode, JSONObject response);

		void onFailure(Throwable error, String content);
	}

	public static void post(final String what, final JSONObject data, final IReYunHttpListener listener) {
		// Created on the calling thread but bound to the main looper, so callbacks run on the main
		// thread whatever thread calls post.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread("ReYunHttp " + what) {
			@Override
			public void run() {
				String content = null;
				Throwable error;
				try {
					// The event name is appended as the last path part; "GetTime", for example,
					// posts to SERVER_URL followed by "GetTime".
					HttpURLConnection con = (HttpURLConnection) new URL(SERVER_URL + what).openConnection();
					con.setConnectTimeout(10000);
					con.setReadTimeout(10000);
					con.setDoOutput(true);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
					OutputStream os = con.getOutputStream();
					os.write(data.toString().getBytes("UTF-8"));
					os.close();
					final int status = con.getResponseCode();
					// For status 400 and above the error stream is read; it may be null, and
					// content then stays null.
					InputStream is = status < 400 ? con.getInputStream() : con.getErrorStream();
					content = is == null ? null : read(is);
					con.disconnect();
					if (status >= 200 && status < 300) {
						// A body that is not a JSON object throws here and is reported through
						// onFailure together with the raw content.
						final JSONObject answer = new JSONObject(content);
						handler.post(new Runnable() {
							public void run() {
								listener.onSuccess(status, answer);
							}
						});
						return;
					}
					// Any status outside 200 to 299 reaches here, with the body passed on as
					// content.
					error = new IOException("HTTP " + status);
				} catch (Exception e) {
					error = e;
				}
				// Copied into final locals because the anonymous Runnable can only capture final
				// variables.
				final Throwable failure = error;
				final String failureContent = content;
				handler.post(new Runnable() {
					public void run() {
						listener.onFailure(failure, failureContent);
					}
				});
			}
		}.start();
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// The stream is closed after a full read. The bytes are decoded as UTF-8 only once all are
		// read, so multi-byte characters split across reads stay intact.
		is.close();
		return out.toString("UTF-8");
	}
}
