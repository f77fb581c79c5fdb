/*
 * Stand-in for WinRun4J's EventLog: instead of the Windows event log, each report is one line on
 * standard error with the source, the type (1 error, 4 information) and the message.
 */
package org.boris.winrun4j;

public class EventLog {
	public static void report(String source, int type, String message) {
		System.err.println(source + " [" + type + "] " + message);
	}
}
