package de.eltarix.lib.tracelog;

import android.util.Log;

import java.util.Locale;

/**
 * Logs to the Android log and, when a native logger is set, to its log file, filtered by the
 * current level. Building an instance makes it the default uncaught-exception handler for all
 * threads.
 */
public final class TraceLog implements Thread.UncaughtExceptionHandler {

    /**
     * The level checks compare values one by one, not by order. Verbose enables everything. Info
     * enables info, debug and error. Debug enables debug and error. Error enables only errors. Off
     * enables nothing.
     */
    public enum LogLevel { Off, Verbose, Info, Debug,  Error }

    /**
     * Interface of a native logger implementation.<br>
     */
    public interface NativeLogger {

        /**
         * Get the path used for the current open log file.
         * @return
         *  The logfile path
         */
        public String getLogFilePath();

        /**
         * Opens a logfile with the given path and file name for write access.
         * @param aLogFilePath    The path and file name.
         * @param aLoggingLevel   The logging level.
         * @return Returns true if the logfile was opened successfully.
         */
        boolean openLogFile(String aLogFilePath, int aLoggingLevel);

        /**
         * Returns true if any logfile is already opened.
         * @return True = logfile opened.
         */
        boolean isLogOpened();

        /**
         * Sets a new log level at runtime.
         * @param aLoggingLevel    New logging level to set.
         */
        void setLogLevel(LogLevel aLoggingLevel);

        /**
         * Closes the currently open logfile.
         */
        void closeLogFile();

        /**
         * Writes a ERROR message into the log file.<br>
         * @param aFileName         The file name were the error occurs.
         * @param aFuncName         The function name were the error occurs.
         * @param aLineNumber       The line number were the error occurs.
         * @param aLogMsg           The log message.
         */
        void logError(String aFileName, String aFuncName, int aLineNumber, String aLogMsg);

        /**
         * Writes a INFO message into the log file.<br>
         * @param aFileName         The file name were the info occurs.
         * @param aFuncName         The function name were the info occurs.
         * @param aLineNumber       The line number were the info occurs.
         * @param aLogMsg           The log message.
         */
        void logInfo(String aFileName, String aFuncName, int aLineNumber, String aLogMsg);

        /**
         * Writes a DEBUG message into the log file.<br>
         * @param aFileName         The file name were the debug message occurs.
         * @param aFuncName         The function name were the debug message occurs.
         * @param aLineNumber       The line number were the debug message occurs.
         * @param aLogMsg           The log message.
         */
        void logDebug(String aFileName, String aFuncName, int aLineNumber, String aLogMsg);

        /**
         * Writes a VERBOSE message into the log file.<br>
         * @param aFileName         The file name were the verbose message occurs.
         * @param aFuncName         The function name were the verbose message occurs.
         * @param aLineNumber       The line number were the verbose message occurs.
         * @param aLogMsg           The log message.
         */
        void logVerbose(String aFileName, String aFuncName, int aLineNumber, String aLogMsg);

        /**
         * Writes an exception into the log file.<br>
         * @param aFileName         The file name were the exception occurs.
         * @param aFuncName         The function name were the exception occurs.
         * @param aLineNumber       The line number were the exception occurs.
         * @param aExceptionE       The exception to log.
         */
        void logException(String aFileName, String aFuncName, int aLineNumber, Throwable aExceptionE);
    }

    /**
     * The previous handler is saved before it is replaced, so uncaughtException can hand a crash
     * on to it.
     */
    public TraceLog() {
        m_OldExcHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Finds the frame of the code that called the public log method, or returns null. The caller
     * sits two frames below this method. For example, with frames [getStackTrace, getCallingInfo,
     * infoMsg, caller], this method is at 1 and the caller at 3. This only holds while every
     * public log method calls this one directly.
     */
    private final StackTraceElement getCallingInfo() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        final int elementCount = stackTraceElements.length;
        for( int aElemIdx = 0; aElemIdx < elementCount; aElemIdx++) {
            if("getCallingInfo".equals(stackTraceElements[aElemIdx].getMethodName())) {
                aElemIdx += 2;
                if(aElemIdx < elementCount) {
                    StackTraceElement trcElem = stackTraceElements[aElemIdx];
                    // Compiler generated accessor methods are skipped and the search goes on
                    if(!trcElem.getMethodName().startsWith("access$")) {
                        // Calls made through the Logger wrapper add one more frame, so the frame
                        // after it is returned. This name must match that class's full name
                        // exactly.
                        if("de.eltarix.lib.tracelog.Logger".equals(trcElem.getClassName())) {
                            aElemIdx += 1;
                            if(aElemIdx < elementCount) {
                                return stackTraceElements[aElemIdx];
                            }
                        }
                        return trcElem;
                    }
                }
            }
        }
        return null;
    }

    private void writeLog(String aMessage, LogLevel aLevel, StackTraceElement aCallInfo) {
        if(nativeLogger == null) return;
        String fileName = aCallInfo != null ? aCallInfo.getFileName() : null;
        if(fileName == null) fileName = "!File!";
        String funcName = aCallInfo == null ? "!Func!" : aCallInfo.getClassName() + "." + aCallInfo.getMethodName();
        int lineNo = aCallInfo == null ? 0 : aCallInfo.getLineNumber();
        switch(aLevel) {
            case Error:
                nativeLogger.logError(fileName, funcName, lineNo, aMessage);
                break;
            case Info:
                nativeLogger.logInfo(fileName, funcName, lineNo, aMessage);
                break;
            case Debug:
                nativeLogger.logDebug(fileName, funcName, lineNo, aMessage);
                break;
            // Any other level, including Off, is written as verbose.
            case Verbose:
            default:
                nativeLogger.logVerbose(fileName, funcName, lineNo, aMessage);
                break;
        }
    }


    /**
     * Logs an info message to the Android log depending on the log level.
     * @param aFormat   The info message.
     */
    public final void infoMsg(String aFormat, Object... aArgs) {
        if(m_LogLevel == LogLevel.Info || m_LogLevel == LogLevel.Verbose) {
            String message = aFormat;
            // Format only when arguments are given, so a message with a literal '%' and no
            // arguments is passed through unparsed. Locale.US keeps number formatting independent
            // of the device locale.
            if(aArgs.length != 0) message = String.format(Locale.US, aFormat, aArgs);
            StackTraceElement callInfo = getCallingInfo();
            Log.i(callInfo == null ? "[i]" : callInfo.toString(), message);
            writeLog(message, LogLevel.Info, callInfo);
        }
    }

    /**
     * Logs an error message to the Android log and/or to a logfile, depending on the log level.
     * @param aFormat  The error message
     */
    public final void errorMsg(String aFormat, Object... aArgs) {
        if(m_LogLevel != LogLevel.Off) {
            String message = aFormat;
            if(aArgs.length != 0) message = String.format(Locale.US, aFormat, aArgs);
            StackTraceElement callInfo = getCallingInfo();
            Log.e(callInfo == null ? "[e]" : callInfo.toString(), message);
            writeLog(message, LogLevel.Error, callInfo);
        }
    }

    /**
     * Logs an error message for an exception to the Android log and/or to a logfile,
     * depending on the log level.
     * @param aExcp     The exception with location information.
     * @param aExcPrefix  Text placed before the exception message.
     */
    public final void errorMsg(Throwable aExcp, String aExcPrefix) {
        if(m_LogLevel != LogLevel.Off) {
            String prfx;
            // The prefix must not be null. For example, prefix " load " gives "load
            // (java.io.IOException) msg", and a blank prefix gives "(java.io.IOException) msg".
            // When the exception has no message, its toString() is used instead.
            if(aExcPrefix.trim().isEmpty()) {
                prfx = "(";
            }
            else {
                prfx = aExcPrefix.trim() + " (";
            }
            String msg = prfx + aExcp.getClass().getName() + ") " +
                    (aExcp.getMessage() != null ? aExcp.getMessage() : aExcp.toString());
            StackTraceElement callInfo = getCallingInfo();
            Log.e(callInfo == null ? "[e]" : callInfo.toString(), msg);
            writeLog(msg, LogLevel.Error, callInfo);
        }
    }

    /**
     * Logs an error message for an exception to the Android log and/or to a logfile,
     * depending on the log level.
     * @param aExcp     The exception with location information.
     */
    public final void exceptionMsg(Throwable aExcp) {
        if(m_LogLevel != LogLevel.Off) {
            StackTraceElement callInfo = getCallingInfo();
            Log.e(callInfo == null ? "[e]" : callInfo.toString(), aExcp.getMessage(), aExcp);

            // Repeats writeLog's placeholder rules because logException takes the Throwable itself
            // rather than a text.
            String fileName = callInfo != null ? callInfo.getFileName() : null;
            if(fileName == null) fileName = "!File!";
            String funcName = callInfo == null ? "!Func!" : callInfo.getClassName() + "." + callInfo.getMethodName();
            int lineNo = callInfo != null ? callInfo.getLineNumber() : 0;

            if(nativeLogger != null) nativeLogger.logException(fileName, funcName, lineNo, aExcp);

        }
    }

    /**
     * Logs a debug message to the Android log depending on the log level.
     * @param aFormat   The debug message.
     */
    public final void debugMsg(String aFormat, Object... aArgs) {
        // Info also enables debug messages.
        if(m_LogLevel == LogLevel.Debug || m_LogLevel == LogLevel.Info || m_LogLevel == LogLevel.Verbose) {
            String message = aFormat;
            if(aArgs.length != 0) message = String.format(Locale.US, aFormat, aArgs);
            StackTraceElement callInfo = getCallingInfo();
            Log.d(callInfo == null ? "[d]" : callInfo.toString(), message);
            writeLog(message, LogLevel.Debug, callInfo);
        }
    }

    public final void verboseMsg(String aFormat, Object... aArgs) {
        if(m_LogLevel == LogLevel.Verbose) {
            String message = aFormat;
            if(aArgs.length != 0) message = String.format(Locale.US, aFormat, aArgs);
            StackTraceElement callInfo = getCallingInfo();
            Log.v(callInfo == null ? "[v]" : callInfo.toString(), message);
            writeLog(message, LogLevel.Verbose, callInfo);
        }
    }

    /**
     * Fixed entry and exit markers, written only at Verbose.
     */
    public final void funcEntry() {
        if(m_LogLevel == LogLevel.Verbose) {
            StackTraceElement callInfo = getCallingInfo();
            Log.v(callInfo == null ? "[v]" : callInfo.toString(), "FUNC-ENTRY");
            writeLog("FUNC-ENTRY", LogLevel.Verbose, callInfo);
        }
    }

    public final void funcExit() {
        if(m_LogLevel == LogLevel.Verbose) {
            StackTraceElement callInfo = getCallingInfo();
            Log.v(callInfo == null ? "[v]" : callInfo.toString(), "FUNC-EXIT");
            writeLog("FUNC-EXIT", LogLevel.Verbose, callInfo);
        }
    }

    @Override
    public void uncaughtException(Thread aThread, Throwable aExc) {
        if(m_LogLevel != LogLevel.Off) {
            if(nativeLogger != null) nativeLogger.logError("CoreLogger.kt", "uncaughtException", 0, aExc.toString());
            for (StackTraceElement trcElem : aExc.getStackTrace()) {
                if(nativeLogger != null) nativeLogger.logError("CoreLogger.kt", "uncaughtException", 0, trcElem.toString());
            }
            Throwable exc = aExc.getCause();
            if (exc == null) {
                if(nativeLogger != null) nativeLogger.logError("CoreLogger.kt", "uncaughtException",
                        0, "Cause is not available!");
            }
            else {
                if(nativeLogger != null) nativeLogger.logError("CoreLogger.kt", "uncaughtException", 0,
                        "Caused by");
                for (StackTraceElement trcElem : exc.getStackTrace()) {
                    if(nativeLogger != null) nativeLogger.logError("CoreLogger.kt", "uncaughtException", 0,
                            trcElem.toString());
                }
            }
            Log.e("uncaughtException", aExc.getMessage(), aExc);
        }

        // If the saved handler is another TraceLog, the same crash would be logged twice, so the
        // process exits with status 1 instead.
        if(m_OldExcHandler != null && !(m_OldExcHandler instanceof TraceLog)) {
            m_OldExcHandler.uncaughtException(aThread, aExc);
        }
        else {
            System.exit(1);
        }
    }

    private final Thread.UncaughtExceptionHandler m_OldExcHandler;
    /**
     * Nothing is logged until setLogLevel is called.
     */
    private LogLevel m_LogLevel = LogLevel.Off;

    private NativeLogger nativeLogger;

    /**
     * The method sets the current used log level.
     * @param level     The new log level
     */
    public final void setLogLevel(LogLevel level) {
        // Only a native logger set before this call receives the level; setting a native logger
        // does not pass the level on.
        m_LogLevel = level;
        if(nativeLogger != null) nativeLogger.setLogLevel(level);
    }

    /**
     * Passing null detaches the native logger, after which only the Android log is written.
     */
    public final void setNativeLogger$baseapp_lib_jniRelease(NativeLogger aNativeLoggger) {
        nativeLogger = aNativeLoggger;
    }

    /**
     * The method returns the currently set native logger instance.
     * @return Native logger or null if not set!
     */
    public final NativeLogger getNativeLogger$baseapp_lib_jniRelease() {
        return nativeLogger;
    }

}
