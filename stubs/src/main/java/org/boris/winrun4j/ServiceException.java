/*
 * Stand-in for WinRun4J's ServiceException: the checked exception serviceMain declares.
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {
}
