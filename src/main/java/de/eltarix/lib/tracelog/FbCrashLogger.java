package de.eltarix.lib.tracelog;

/**
* A static singleton class which forwards to an exchangeable crash logger.
*
*/
public final class FbCrashLogger {

	/**
	 * A no-op default. Subclass it and pass the instance to activateLogger to receive crash
	 * reports.
	 */
	public static class FbCrashLogImpl {

		/**
		 * Logs a thrown exception. The default implementation does nothing.
		 *
		 * @param exc the Exception
		 * @param fncName the name of the relevant function
		 */
		public void logExc(final Exception exc, final String fncName)  {
		}

		/**
		 * Logs a message. The default implementation does nothing.
		 *
		 * @param msg the Message
		 */
		public void logMsg(final String msg) {
		}
	}

	/**
	 * Singleton - can not be instantiated.
	 */
	private FbCrashLogger() { }

	/**
	 * Sets a new implementation of the crash logger.
	 *
	 * @param logImpl - The new Logger implementation
	 */
	public static void activateLogger(final FbCrashLogImpl logImpl) {
		// Stored in a static field and shared by the single instance. Passing null turns
		// forwarding off.
		m_Logger = logImpl;
	}

	/**
	 * Uses the active crash logger to log the exception.
	 *
	 * @param exc the Exception
	 * @param fncName the name of the relevant function
	 */
	public static void logExc(final Exception exc, final String fncName) {
		// Calls are dropped until activateLogger has been called with a non-null implementation.
		if (null != m_Logger) {
			m_Logger.logExc(exc, fncName);
		}
	}

	/**
	 * Uses the active crash logger to log the message.
	 *
	 * @param msg the message
	 */
	public static void logMsg(final String msg) {
		if (null != m_Logger) {
			m_Logger.logMsg(msg);
		}
	}

	/*	#################### 		Constants 	######################	*/

	/**
	 * The static singleton instance of this object.
	 */
	public static final FbCrashLogger INSTANCE= new FbCrashLogger();

	/*	#################### 		Variables 	######################	*/

	/**
	 * The active logger implementation.
	 */
	private static FbCrashLogImpl m_Logger;
}
