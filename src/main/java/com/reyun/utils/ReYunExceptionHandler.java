/*
 * Collects crash details for a listener, then hands the crash on to whatever default handler was
 * installed before. The first createExceptionHandler call installs a single instance as the
 * process-wide default handler; each later call only swaps the listener.
 */
package com.reyun.utils;

import java.util.HashMap;
import java.util.Map;

public class ReYunExceptionHandler implements Thread.UncaughtExceptionHandler {

	public interface UncaughtExceptionListener {
		public void onUncaughtException(Map<String, Object> extra);
	}

	private static ReYunExceptionHandler mHandler;
	private Thread.UncaughtExceptionHandler exceptionHandler;
	private UncaughtExceptionListener mListener;
	private Map<String, Object> extra = new HashMap<String, Object>();

	/**
	 * Saves the existing default before replacing it, so crashes can still be passed on to it.
	 */
	private ReYunExceptionHandler() {
		exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static void createExceptionHandler(UncaughtExceptionListener listener) {
		if (mHandler == null) {
			mHandler = new ReYunExceptionHandler();
		}
		mHandler.mListener = listener;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Fills the same map on every call, overwriting reason and callstack; frames are joined
		// with a trailing space each, so two frames become "a b ".
		extra.put("reason", ex.toString());
		StackTraceElement[] trace = ex.getStackTrace();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < trace.length; i++) {
			builder.append(trace[i].toString() + " ");
		}
		extra.put("callstack", builder.toString());
		mListener.onUncaughtException(extra);
		// Runs after the listener, so the earlier default handler still sees the crash.
		exceptionHandler.uncaughtException(thread, ex);
	}

}
