/*
 * Runs the console server two ways. In this JVM it gets a log file, and the test checks the
 * greeting a client reads and the log line. In a child JVM it gets a non-numeric port, and the
 * test checks the usage text and the exit code.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScolServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void consoleServerGreetsClientsAndLogsToTheFile() throws Exception {
		File log = new File(folder.getRoot(), "server.log");
		// The log path goes in as the second argument, after the port.
		int port = ScolClient.startServer(log.getPath());
		ScolClient client = new ScolClient(port);
		assertTrue(client.id.matches("\\d+"));
		assertEquals("Guest_" + client.id, client.login);
		assertTrue(client.serverKey.matches("[0-9A-F]{100,}"));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Server started on " + port));
		client.socket.close();
	}

	@Test
	public void nonNumericPortPrintsUsageAndExitsZero() throws Exception {
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "server.ScolServer", "port").start();
		// Reading stderr to its end before waitFor keeps the child from blocking on a full pipe.
		String usage = new String(java.getErrorStream().readAllBytes());
		assertEquals(0, java.waitFor());
		assertTrue(usage.contains("Usage: java ScolServer [port] [logfile]"));
		assertTrue(usage.contains("\tlogfile the log file path."));
	}
}
