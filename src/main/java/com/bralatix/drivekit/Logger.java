/*
 * Routes tagged messages to a log4j logger and, while log capture is enabled, also to a
 * gzip-compressed file in app storage. The logging methods and startLogCapture first call
 * ensureConfigured. On its first run it takes the context and log level from DataAgent and
 * StaticConfig, then opens or closes the capture file to match the stored flag. The static writer,
 * file and context are shared state guarded by the class lock of the synchronized methods. Capture
 * stops by itself once the file's on-disk length reaches 10 MB.
 */
package com.bralatix.drivekit;

import android.content.Context;

import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

public final class Logger {
	private static final String LOG_TAG = "Logger";

	/**
	 * All output goes through this one log4j logger named "com.bralatix". Its root level is set
	 * from StaticConfig during configuration.
	 */
	private static final org.apache.log4j.Logger sLogger = org.apache.log4j.Logger.getLogger("com.bralatix");

	/**
	 * Equals 10 × 1024 × 1024 = 10,485,760 bytes, compared against the compressed file's length on
	 * disk.
	 */
	private static final int MAX_LOG_FILE_SIZE_IN_BYTES = (10 * 1024 * 1024);

	private static boolean sConfigured = false;

	private static Context sContext;
	private static PrintWriter sLogPrintWriter;
	private static File sLogFile;

	/**
	 * Runs its setup only once per process. Its callers all hold the class lock, so two threads
	 * cannot configure at the same time.
	 */
	private static void ensureConfigured() {
		if (!sConfigured) {
            sContext = DataAgent.getContext();

			LogConfigurator configurator = new LogConfigurator();
			configurator.setUseFileAppender(false);
			configurator.setRootLevel(StaticConfig.getLogLevel());
			configurator.configure();

			boolean logCaptureEnabled = DataAgent.logCaptureIsEnabled();
			if (logCaptureEnabled) {
				// Ensure log capture file is open
				ensureLogCaptureFileOpen();
			} else {
				// Ensure log capture file is closed
				ensureLogCaptureFileClosed();
			}

			sConfigured = true;
		}
	}

	public static synchronized void startLogCapture() {
		ensureConfigured();
		DataAgent.setLogCaptureIsEnabled(true);

		// Ensure log capture file is open
		ensureLogCaptureFileOpen();
	}

	/**
	 * Reuses an already open writer. Otherwise it opens the file in append mode behind buffering,
	 * gzip and a character writer. Each open appends a new gzip member, so a reopened file holds
	 * several concatenated gzip streams. On failure the error goes only to log4j and the method
	 * returns false.
	 */
	private static synchronized boolean ensureLogCaptureFileOpen() {
		boolean isOpen = true;
		if (sLogPrintWriter == null) {
			String fileName = StaticConfig.getDebugLogFileName();
			sLogFile = sContext.getFileStreamPath(fileName);

			try {
				FileOutputStream fos = sContext.openFileOutput(fileName, Context.MODE_APPEND);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				GZIPOutputStream gos = new GZIPOutputStream(bos);
				OutputStreamWriter osw = new OutputStreamWriter(gos);
				BufferedWriter bw = new BufferedWriter(osw);
				sLogPrintWriter = new PrintWriter(bw);
				sLogger.info("Started logging to '" + fileName + "'");
			} catch (Exception e) {
				logErrorWithException(LOG_TAG, "Unable to open log capture file", e);
				isOpen = false;
			}
		}

		return isOpen;
	}

	/**
	 * Returns the last capture file, which stays set after closing. It is null if no file was ever
	 * opened.
	 */
	public static synchronized File stopLogCapture() {
		DataAgent.setLogCaptureIsEnabled(false);

		// Ensure log capture file is closed
		ensureLogCaptureFileClosed();

		return sLogFile;
	}

	private static void ensureLogCaptureFileClosed() {
		if (sLogPrintWriter != null) {
			// Closing the PrintWriter finishes the gzip stream, so the file is only complete after
			// this call.
			sLogPrintWriter.flush();
			sLogPrintWriter.close();

			sLogPrintWriter = null;
		}
	}

	private static void logErrorWithException(String tag, String message, Exception e) {
		String fullMessage = tag + ": " + message;
		sLogger.error(fullMessage);
		sLogger.error(tag + ": Exception: " + e + ", message = " + e.getMessage(), e);
	}

	private static void logToFileIfRequired(String message, Exception e) {
		if (sLogPrintWriter != null) {
			sLogPrintWriter.println(message);

			if (e != null) {
				e.printStackTrace(sLogPrintWriter);
			}

			// The size check runs after each write, but the buffer and gzip layers hold data back.
			// The file can therefore pass the limit before capture stops.
			if (sLogFile.length() >= MAX_LOG_FILE_SIZE_IN_BYTES) {
				stopLogCapture();
			}
		}
	}

	private static void logToFileIfRequired(String message) {
		logToFileIfRequired(message, null);
	}

	public static synchronized void i(String tag, String message) {
		ensureConfigured();

		String fullMessage = tag + ": " + message;
		sLogger.info(fullMessage);
		logToFileIfRequired(fullMessage);
	}

	public static synchronized void d(String tag, String message) {
		ensureConfigured();

		String fullMessage = tag + ": " + message;
		sLogger.debug(fullMessage);
		logToFileIfRequired(fullMessage);
	}

	public static synchronized void e(String tag, String message) {
		ensureConfigured();

		String fullMessage = tag + ": " + message;
		sLogger.error(fullMessage);
		logToFileIfRequired(fullMessage);
	}

	/**
	 * Sends two error lines to log4j, the second carrying the exception. The capture file gets the
	 * message followed by the stack trace.
	 */
	public static synchronized void e(String tag, String message, Exception e) {
		ensureConfigured();

		logErrorWithException(tag, message, e);
		logToFileIfRequired(tag + ": " + message, e);
	}
}
