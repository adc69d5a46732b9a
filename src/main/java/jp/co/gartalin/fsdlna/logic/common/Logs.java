/*
 * Android logging helpers that prefix each message with the simple class name, line number and
 * method of the stack frame at a fixed index, and shorten package prefixes in the text. Every
 * method is guarded by the DEBUG constant, which is false, so as written all of them do nothing.
 */
package jp.co.gartalin.fsdlna.logic.common;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logs {
	private static final String TAG = "DLNAPlayer";

	public static final boolean DEBUG = false;

	/**
	 * Occurrences of the app's package prefix in a message are replaced with ".../" to shorten
	 * logged class names.
	 */
	private static final Pattern IGNORE_REGEXP = Pattern.compile("jp.co.gartalin.fsdlna.");

	public static void trace(Object self, String format, Object... args) {
		if (DEBUG) {
			Log.v(TAG, toLogMessage(self, Thread.currentThread().getStackTrace()[4], format, args));
		}
	}

	public static void debug(Object self, String format, Object... args) {
		if (DEBUG) {
			Log.d(TAG, toLogMessage(self, Thread.currentThread().getStackTrace()[4], format, args));
		}
	}

	public static void info(Object self, String format, Object... args) {
		if (DEBUG) {
			Log.i(TAG, toLogMessage(self, Thread.currentThread().getStackTrace()[4], format, args));
		}
	}

	public static void warn(Object self, String format, Object... args) {
		if (DEBUG) {
			Log.w(TAG, toLogMessage(self, Thread.currentThread().getStackTrace()[4], format, args));
		}
	}

	public static void warn(Object self, Throwable err) {
		if (DEBUG) {
			// Logs the exception's class first, then its message with the throwable attached so
			// Log.w appends the stack trace.
			warn(self, "%s thrown by exception.", err.getClass());
			Log.w(TAG, toLogMessage(self, Thread.currentThread().getStackTrace()[4], err.getMessage(), new Object[] {}), err);
		}
	}

	public static void error(Object self, String format, Object... args) {
		if (DEBUG) {
			Log.e(TAG, toLogMessage(self, Thread.currentThread().getStackTrace()[4], format, args));
		}
	}

	public static void error(Object self, Throwable err) {
		if (DEBUG) {
			error(self, "%s thrown by exception.", err.getClass());
			Log.e(TAG, toLogMessage(self, Thread.currentThread().getStackTrace()[4], err.getMessage(), new Object[] {}), err);
		}
	}

	private static String toLogMessage(Object self, StackTraceElement here, String format, Object[] args) {
		// The format is applied before shortening, so class names passed as arguments are
		// shortened too.
		String message = String.format(format, args);
		Matcher matcher = IGNORE_REGEXP.matcher(message);
		message = matcher.replaceAll(".../");
		return new StringBuilder(toPrefix(self, here)).append(message).toString();
	}

	private static String toPrefix(Object self, StackTraceElement here) {
		String fullName = here.getClassName();
		String className = fullName.substring(fullName.lastIndexOf(".") + 1);
		return new StringBuilder(className).append("#").append(here.getLineNumber()).append(" ").append(here.getMethodName())
				.append("()").append(" ").toString();
	}
}
