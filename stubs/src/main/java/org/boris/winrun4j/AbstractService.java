/*
 * Stand-in for WinRun4J's AbstractService, which is not served by any registry here. It holds only
 * what the project calls: the serviceMain entry point and the shutdown flag that the service polls.
 * ServiceLauncher, beside it, sets the flag when the process is asked to end.
 */
package org.boris.winrun4j;

public abstract class AbstractService {
	protected volatile boolean shutdown = false;

	public abstract int serviceMain(String[] args) throws ServiceException;
}
