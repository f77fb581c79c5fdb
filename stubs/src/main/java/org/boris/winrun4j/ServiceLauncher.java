/*
 * Stand-in for the WinRun4J launcher and the Windows service manager: creates the service class
 * named by the first argument and runs serviceMain with the remaining arguments. When the process
 * is asked to end (Ctrl-C or SIGTERM), it sets shutdown, as the service manager's stop would, and
 * waits for serviceMain to return.
 */
package org.boris.winrun4j;

import java.util.Arrays;

public class ServiceLauncher {
	public static void main(String[] args) throws Exception {
		final AbstractService service = (AbstractService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		final Thread serviceThread = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				service.shutdown = true;
				try {
					serviceThread.join();
				} catch (InterruptedException e) {
				}
			}
		});
		service.serviceMain(Arrays.copyOfRange(args, 1, args.length));
	}
}
