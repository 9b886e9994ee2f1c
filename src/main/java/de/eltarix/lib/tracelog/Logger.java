package de.eltarix.lib.tracelog;

import kotlin.text.StringsKt;

/**
 * A static singleton class as implementation of Traces.
 *
 */
public final class Logger {

    /**
     * Sets, if a native logging implementation will be used.
     *
     * @param driver - The native logging driver.
     * @param level - The new log level.
     */
    public static void useNativeLogger(final TraceLog.NativeLogger driver, final TraceLog.LogLevel level) {
        // Installs the native driver on the shared TraceLog and then applies the level.
        m_Logger.setNativeLogger$baseapp_lib_jniRelease(driver);
        m_Logger.setLogLevel(level);
    }

    /**
     * Returns, if a log file is open at the moment.
     *
     * @return true, if log file is open.
     */
    public static boolean isLogOpened() {
        final TraceLog.NativeLogger logger = m_Logger.getNativeLogger$baseapp_lib_jniRelease();
        // Without a native driver this reports false.
        return null != logger && (true == logger.isLogOpened());
    }

    /**
     * Sets the log level.
     *
     * @param level - The new log level.
     */
    public static void setLogLevel(final TraceLog.LogLevel level) {
        m_Logger.setLogLevel(level);
    }

    /**
     * Open log file and writes the header and the operating system description.
     *
     * @param filePath - The file name without extension.
     * @param maximFileSize - The maximal size of this log file until automatic rotation.
     * @param header - A message string as title of the file
     * @return true - file open was successful
     */
    public static boolean openLogFile(final String filePath, final int maximFileSize, final String header) {
        final boolean ret;
        final TraceLog.NativeLogger logger = m_Logger.getNativeLogger$baseapp_lib_jniRelease();
        // The header and OS line are written only when this call opened the file. If the file is
        // already open, or there is no driver, it returns false and writes nothing.
        if (null != logger && (true == logger.openLogFile(filePath, maximFileSize))) {
            ret= true;
            // A null or blank header is skipped. The OS description is still written.
            if (null != header && !StringsKt.isBlank(header)) {
                m_Logger.debugMsg(header);
            }
            m_Logger.debugMsg(Idents.INSTANCE.getOpSystem());
        } else  {
            ret = false;
        }
        return ret;
    }

    /**
     * Close log file.
     */
    public static void closeLogFile() {
        final TraceLog.NativeLogger logger = m_Logger.getNativeLogger$baseapp_lib_jniRelease();
        // Without a driver this is a no-op.
        if (null != logger) {
            logger.closeLogFile();
        }
    }

    /**
     * Returns the file path of m_logger file.
     *
     * @return The file path
     */
    public static String getLogFilePath() {
        // Returns null when no native driver is installed.
        String path = null;
        final TraceLog.NativeLogger logger = m_Logger.getNativeLogger$baseapp_lib_jniRelease();
        if (null != logger)  {
            path = logger.getLogFilePath();
        }
        return path;
    }

    /**
     * Enqueues an Error message.
     *
     * @param fmtMsg - The message format, which will be queued.
     * @param params - The fmtParams, which will be added to the format
     */
    public static void e(final String fmtMsg, final Object...params) {
        // Every method delegates to the one shared TraceLog, so all callers share its driver and
        // level.
        m_Logger.errorMsg(fmtMsg, params);
    }

    /**
     * Enqueues a Debug message.
     *
     * @param fmtMsg - The message format, which will be queued.
     * @param params - The fmtParams, which will be added to the format.
     */
    public static void d(final String fmtMsg, final Object...params)  {
        m_Logger.debugMsg(fmtMsg, params);
    }

    /**
     * Enqueues a Verbose message.
     *
     * @param fmtMsg - The message format, which will be queued.
     * @param params - The fmtParams, which will be added to the format.
     */
    public static void v(final String fmtMsg, final Object...params) {
        m_Logger.verboseMsg(fmtMsg, params);
    }

    /**
     * Enqueues an Info message.
     *
     * @param fmtMsg - The message format, which will be queued.
     * @param params - The fmtParam, which will be added to the format.
     */
    public static void i(final String fmtMsg, final Object... params) {
        m_Logger.infoMsg(fmtMsg, params);
    }

    /**
     * Enqueues a CallStack Message with an exception as chapter.
     *
     * @param exc - The exception.
     * @param chapter - The chapter, which describes the section or method.
     */
    public static void e(final Throwable exc, final String chapter) {
        // A Throwable as the first argument selects this overload rather than the format variant,
        // e.g. e(exc, "wifi").
        m_Logger.errorMsg(exc, chapter);
    }

    /**
     * Enqueues a CallStack Message with an exception only.
     *
     * @param exc - The exception.
     */
    public static void ex(final Throwable exc) {
        m_Logger.exceptionMsg(exc);
    }

    /**
     * Enqueues a begin-method message as part of a call-stack.
     */
    public static void fe() {
        // Also called from JniBase.finalize, so it may run on the finalizer thread.
        m_Logger.funcEntry();
    }

    /**
     * Enqueues an ending-method message as part of a call-stack.
     */
    public static void fx() {
        m_Logger.funcExit();
    }

    /**
     * Defines a static logger implementation.
     */
    private static final TraceLog m_Logger;

    /**
     * Static constructor to define some globals.
     */
    static {
        // Static initialization runs in textual order, so m_Logger is set before INSTANCE is
        // created and before any call through it.
        m_Logger = new TraceLog();
    }

    /*	#################### 		Constants 	######################	*/

    /**
     * The static singleton instance of this object.
     */
    public static final Logger INSTANCE = new Logger();

    /**
     * Singleton instance - can only instantiate by itself.
     */
    private Logger() {
    }
}
