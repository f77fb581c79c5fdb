/*
 * Starts one console server for the class and talks to it through ScolClient sockets, each test
 * joining clients to a room and checking what comes back. sync drains earlier traffic by reading
 * up to the answer for an unset item. assertQuiet fails if anything arrives ahead of that answer.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The protocol jobs, over sockets, against one console server; each test has its own AppId. */
public class CliHandlerTest {
	/**
	 * Set once by startServer before any test runs; every test connects to this port.
	 */
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = ScolClient.startServer();
	}

	@Test
	public void secureSessionGivesAnAesKeyThatAesCommandsUse() throws Exception {
		ScolClient a = new ScolClient(port);
		// The key is 32 hex digits, that is 16 bytes.
		assertTrue(a.secure("app").matches("[0-9A-F]{32}"));
		a.message(CliHandler.iComFlagAES, "NIL", "setRoom", "r", "NIL");
		assertEquals("r", a.readUntil("getRoom", null)[2]);
		ScolClient keyless = new ScolClient(port);
		// NIL stands in for both the public key and the encrypted AppId; the server is expected to
		// answer nothing.
		keyless.message(0, "NIL", "setCliSecure", "NIL", "NIL");
		keyless.assertQuiet();
	}

	@Test
	public void loginIsFreeAcrossClientsWhateverTheCase() throws Exception {
		ScolClient a = ScolClient.join(port, "login", "r");
		ScolClient b = ScolClient.join(port, "login", "r");
		a.message(0, "NIL", "setLogin", "Walker", "NIL");
		assertEquals(a.id, b.readUntil("loginChanged", "Walker")[1]);
		b.message(0, "NIL", "setLogin", "walker", "NIL");
		// The second login differs only by case, so both clients are expected to see it as
		// walker_1.
		assertEquals(b.id, a.readUntil("loginChanged", "walker_1")[1]);
		assertEquals(b.id, b.readUntil("loginChanged", "walker_1")[1]);
	}

	@Test
	public void roomsAnnounceWhoComesAndGoes() throws Exception {
		ScolClient a = ScolClient.join(port, "rooms", "r");
		ScolClient b = ScolClient.join(port, "rooms", "r");
		// b joined after a, so b must hear of a through addUser, with a's login as arg.
		String[] other = b.readUntil("addUser", a.id);
		assertEquals(a.login, other[3]);
		assertEquals(b.login, a.readUntil("addUser", b.id)[3]);
		b.message(CliHandler.iComFlagAES, "NIL", "setRoom", "s", "NIL");
		a.readUntil("delUser", b.id);
		b.readUntil("getRoom", "s");
		b.message(CliHandler.iComFlagAES, "NIL", "setRoom", "Default", "NIL");
		// Going back to Default is expected to send b nothing before the sync answer.
		b.assertQuiet();
	}

	@Test
	public void roomItemsReachTheRoom() throws Exception {
		ScolClient a = ScolClient.join(port, "roomitems", "r");
		ScolClient b = ScolClient.join(port, "roomitems", "r");
		a.message(0, "NIL", "setRoomItem", "color", "red");
		assertEquals("red", a.readUntil("getRoomItem", "color")[3]);
		assertEquals("red", b.readUntil("getRoomItem", "color")[3]);
		a.message(0, "NIL", "getRoomItem", "size", "NIL");
		assertEquals("NIL", a.readUntil("getRoomItem", "size")[3]);
	}

	@Test
	public void clientItemsReachTheRoomButNotTheLogin() throws Exception {
		ScolClient a = ScolClient.join(port, "cliitems", "r");
		ScolClient b = ScolClient.join(port, "cliitems", "r");
		a.message(0, "NIL", "setCliItem", "hat", "blue");
		assertEquals("blue", a.readUntil("getCliItem", "hat")[3]);
		assertEquals("blue", b.readUntil("getCliItem", "hat")[3]);
		a.message(0, "NIL", "setCliItem", "Login", "thief");
		// Setting Login through setCliItem is expected to be ignored, with no echo.
		a.assertQuiet();
		b.message(0, a.id, "getCliAllItems", "NIL", "NIL");
		// The items come in the order ClientId, Login, hat, and Login still holds a's own login
		// rather than thief.
		assertEquals(a.id, b.readUntil("getCliItem", "ClientId")[3]);
		assertEquals(a.login, b.read()[3]);
		assertEquals("blue", b.read()[3]);
	}

	@Test
	public void relayReachesWhomTheFlagNames() throws Exception {
		ScolClient a = ScolClient.join(port, "relay", "r");
		ScolClient b = ScolClient.join(port, "relay", "r");
		// Drains a's join traffic, so assertQuiet below sees only what the chat causes.
		a.sync();
		a.message(CliHandler.iComFlagBroadOthers | CliHandler.iComFlagAES, "NIL", "chat", "hi all", "NIL");
		assertEquals(a.id, b.readUntil("chat", "hi all")[1]);
		a.assertQuiet();
		a.message(CliHandler.iComFlagPrivate | CliHandler.iComFlagAES, b.id, "chat", "hi b", "NIL");
		assertEquals(a.id, b.readUntil("chat", "hi b")[1]);
		a.assertQuiet();
		// With the RSA flag, each receiver decrypts the arg with its own key, so both read x.
		a.message(CliHandler.iComFlagBroad | CliHandler.iComFlagRSA, "NIL", "chat", "hi rsa", "x");
		assertEquals("x", a.readUntil("chat", "hi rsa")[3]);
		assertEquals("x", b.readUntil("chat", "hi rsa")[3]);
		a.message(CliHandler.iComFlagBroad, "NIL", "chat", "café", "NIL");
		b.readUntil("chat", "café");
		// The non-ASCII character must arrive once and unchanged.
		b.assertQuiet();
		a.message(CliHandler.iComFlagBroad, "NIL", "chat", "say \\\"hi\\\" now", "NIL");
		assertEquals("say \\\"hi\\\" now", b.readUntil("chat", null)[2]);
	}

	@Test
	public void longMessagesAreJoinedAndSplit() throws Exception {
		ScolClient a = ScolClient.join(port, "long", "r");
		ScolClient b = ScolClient.join(port, "long", "r");
		a.message(CliHandler.iComFlagBroad | CliHandler.iComFlagMulti, "NIL", "chat", "first", "NIL");
		// The Multi part and the MultiEnd part are joined in order into one chat.
		a.message(CliHandler.iComFlagBroad | CliHandler.iComFlagMultiEnd, "NIL", "chat", "-second", "NIL");
		b.readUntil("chat", "first-second");
		// 20000 characters, expected back in two parts flagged c and 14, whose params concatenate
		// to the original.
		String big = "0123456789".repeat(2000);
		a.message(CliHandler.iComFlagBroad, "NIL", "big", big, "NIL");
		for (ScolClient c : new ScolClient[] { a, b }) {
			String[] first = c.readUntil("big", null);
			String[] last = c.read();
			assertEquals("c", first[4]);
			assertEquals("14", last[4]);
			assertEquals(big, first[2] + last[2]);
		}
	}

	@Test
	public void twoVotesKickAClient() throws Exception {
		ScolClient a = ScolClient.join(port, "kick", "r");
		ScolClient b = ScolClient.join(port, "kick", "r");
		ScolClient c = ScolClient.join(port, "kick", "r");
		a.message(CliHandler.iComFlagPrivate, c.id, "kickUser", "NIL", "NIL");
		b.message(CliHandler.iComFlagPrivate, c.id, "kickUser", "NIL", "NIL");
		// Syncing a and b makes sure both kick votes were handled before c is checked.
		a.sync();
		b.sync();
		c.send("next");
		// Reads until the server closes c's socket and readBody returns null.
		while (c.readBody() != null)
			;
		a.readUntil("delUser", c.id);
	}

	@Test
	public void rawBodiesAreRelayedAsTheyAre() throws Exception {
		ScolClient a = ScolClient.join(port, "raw", "r");
		ScolClient b = ScolClient.join(port, "raw", "r");
		a.sync();
		b.sync();
		// 6 + 248 = 254 characters, so the frame size (body length plus one) is 255, the largest
		// value the low size byte holds.
		String full = "hello " + "x".repeat(248);
		for (String body : new String[] { full, "hello world" }) {
			a.send(body);
			// A body without the message keyword is expected back unchanged, both to the sender
			// and to the other client.
			assertEquals(body, a.readBody());
			assertEquals(body, b.readBody());
		}
	}
}
