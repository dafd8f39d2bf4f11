/*
 * Thin wrapper over android.util.Log that writes either under a fixed tag or under the simple name
 * of a given class, with most methods gated by the DEBUG constant.
 */
package com.beldavio.utils;

public class Log {
		/**
		 * Setting this to false silences every method except d(String), which logs without
		 * checking it.
		 */
		private static final boolean DEBUG = true;
		private static final String TAG = "com.beldavio.log";
	
		public static void v(String tag, String msg) {
			if(DEBUG)
				android.util.Log.v(tag, msg);
		}
		public static void v(String tag, String msg, Throwable tr) {
			if(DEBUG)
				android.util.Log.v(tag, msg, tr);
		}
		public static void i(String msg) {
			if(DEBUG)
				android.util.Log.i(TAG, msg);
		}
		public static void i(Class<?> cls, String msg) {
			if(DEBUG)
				android.util.Log.i(cls.getSimpleName(), msg + "");
		}
		/**
		 * Appending "" turns a null msg into the text null before it reaches android.util.Log.
		 */
		public static void d(String msg) {
			android.util.Log.d(TAG, msg + "");
		}
		public static void d(Class<?> cls, String msg) {
			if(DEBUG)
				android.util.Log.d(cls.getSimpleName(), msg + "");
		}
		public static void e(String msg) {
			if(DEBUG)
				android.util.Log.e(TAG, msg + "");
		}
		public static void e(Class<?> cls, String msg) {
			if(DEBUG)
				android.util.Log.e(cls.getSimpleName(), msg + "");
		}
		public static void w(String msg) {
			if(DEBUG)
				android.util.Log.w(TAG, msg);
		}
		public static void w(Class<?> cls, String msg) {
			if(DEBUG)
				android.util.Log.w(cls.getSimpleName(), msg + "");
		}
}
