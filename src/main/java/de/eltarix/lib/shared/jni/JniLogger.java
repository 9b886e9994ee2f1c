package de.eltarix.lib.shared.jni;

import android.util.Log;

import de.eltarix.lib.tracelog.TraceLog;

/**
 * Forwards TraceLog messages to the native logger. All messages are dropped while no log file is
 * open.
 */
public final class JniLogger implements TraceLog.NativeLogger {
	private boolean m_IsLogOpened;

	/**
	 * Adds an error message to the message queue. 
	 * 
	 * @param filePath - The name of the function's file
	 * @param funcName - The name of the matching method
	 * @param fileLine - The former line of this message
	 * @param message - The message, which will be queued.
	 */
	@Override
	public void logError(final String filePath, final String funcName, final int fileLine, final String message) {
		// Messages sent before openLogFile or after closeLogFile are silently dropped.
		if (m_IsLogOpened) {
			// The level crosses to native code as the enum ordinal, so the native side depends on
			// the declaration order of LogLevel. Reordering the enum changes the levels written.
			jniLogMessage(filePath, funcName, fileLine, message, TraceLog.LogLevel.Error.ordinal());
		}
	}
	
	/**
	 * Add a debug message to the message queue. 
	 * 
	 * @param filePath - The name of the function's file
	 * @param funcName - The name of the matching method
	 * @param fileLine - The former line of this message
	 * @param message - The message, which will be queued.
	 */
	@Override
	public void logDebug(final String filePath, final String funcName, final int fileLine, final String message) {
		if (m_IsLogOpened) {
			jniLogMessage(filePath, funcName, fileLine, message, TraceLog.LogLevel.Debug.ordinal());
		}
	}
	
	/**
	 * Add verbose message to the message queue.
	 *
	 * @param filePath - The name of the function's file
	 * @param funcName - The name of the matching method
	 * @param fileLine - The former line of this message
	 * @param message - The message, which will be queued.
	 */
	@Override
	public void logVerbose(final String filePath, final String funcName, final int fileLine, final String message) {
		if (m_IsLogOpened) {
			jniLogMessage(filePath, funcName, fileLine, message, TraceLog.LogLevel.Verbose.ordinal());
		}
	}
	
	/**
	 * Enqueues a message, containing an exception.
	 * 
	 * @param filePath - The name of the function's file
	 * @param funcName - The name of the matching method
	 * @param fileLine - The former line of this message
	 * @param exc - The exception, which will be queued.
	 */
	@Override
	public void logException(final String filePath, final String funcName, final int fileLine, final Throwable exc) {
		if (m_IsLogOpened) {
			// The stack trace is sent as plain text at Error level.
			final String msg = Log.getStackTraceString(exc);
			jniLogMessage(filePath, funcName, fileLine, msg, TraceLog.LogLevel.Error.ordinal());
		}
	}

	/**
	 * Adds an info message to the message queue.
	 *
	 * @param filePath - The name of the function's file
	 * @param funcName - The name of the matching method
	 * @param fileLine - The former line of this message
	 * @param message - The message, which will be queued.
	 */
	@Override
	public void logInfo(final String filePath, final String funcName, final int fileLine, final String message) {
		if (m_IsLogOpened) {
			jniLogMessage(filePath, funcName, fileLine, message, TraceLog.LogLevel.Info.ordinal());
		}
	}

	/**
	 * Close log file.
	 */
	@Override
	public void closeLogFile() {
		// The native close is called even when no file was opened. After it, messages are dropped
		// again.
		jniCloseTraceFile();
		m_IsLogOpened= false;
	}

	/**
	 * Open log file, if it is not already opened.
	 *
	 * @param filePath - The path to the trace file
	 * @param maximFileSize - The maximal size until the next switch
	 * @return true, if log file was opened;
	 */
	@Override
	public boolean openLogFile(final String filePath, final int maximFileSize)  {
		final boolean success;
		// Only the first call takes effect. Further calls return false and keep the old path until
		// closeLogFile resets the flag.
		if (!m_IsLogOpened)  {
			m_IsLogOpened= true;
			jniSetTracePath(filePath, maximFileSize);
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Sets the global log level.
	 *
	 * @param level - The new level.
	 */
	@Override
	public void setLogLevel(final TraceLog.LogLevel level) {
		// Passed as an ordinal like the message levels. This works whether or not a file is open.
		jniSetLogLevel(level.ordinal());
	}

	/**
	 * Returns the file path of m_logger file.
	 *
	 * @return The file path
	 */
	@Override
	public String getLogFilePath() {
		// Queries the native side directly, even when no file is open.
		return jniGetTraceFile();
	}

	/**
	 * Returns, if the native logger is opened
	 *
	 * @return true, if log file is opened
	 */
	@Override
	public boolean isLogOpened() {
		return m_IsLogOpened;
	}

	/**
	 * Closes the former open trace file
	 */
	private native void jniCloseTraceFile();

	/**
	 * Returns the current log file path.
	 *
	 * @return the path
	 */
	private native String jniGetTraceFile();

	/**
	 * Write a log message.
	 *
	 * @param filePath - The path of the filePath, that written the message
	 * @param funcName - The name of the method
	 * @param fileLine - The line by calling the logger
	 * @param msg - The message
	 * @param logMode - The running log mode INFO, DEBUG, ERROR (=LogLevel)
	 */
	private native void jniLogMessage(final String filePath, final String funcName, final int fileLine,
			final String msg, final int logMode);

	/**
	 * Defines a new log level.
	 *
	 * @param level - The log level (LogLevel)
	 */
	private native void jniSetLogLevel(final int level);

	/**
	 * Switch to a new file
	 *
	 * @param filePath - The path to the trace file
	 * @param maximFileSize - The maximal size until the next switch
	 */
	private native void jniSetTracePath(final String filePath, final int maximFileSize);
}
