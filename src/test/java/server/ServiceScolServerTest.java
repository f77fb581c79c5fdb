/*
 * Runs serviceMain on a free port in a pool thread and connects a client. It then raises the
 * shutdown flag and expects serviceMain to return 0 and the client's socket to be closed.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServiceScolServerTest {
	/** Stops as the service manager would, through the inherited flag. */
	static class StoppableService extends ServiceScolServer {
		void stop() {
			shutdown = true;
		}
	}

	@Test
	public void serviceAcceptsClientsAndClosesThemOnStop() throws Exception {
		StoppableService service = new StoppableService();
		String port = Integer.toString(ScolClient.freePort());
		CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> {
			try {
				return service.serviceMain(new String[] { port });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The constructor retries until the service listens, so the client is connected before
		// stop.
		ScolClient client = new ScolClient(Integer.parseInt(port));
		service.stop();
		assertEquals(Integer.valueOf(0), result.get(5, TimeUnit.SECONDS));
		assertNull(client.readBody());
	}
}
