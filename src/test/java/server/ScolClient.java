/*
 * Test-side client on a real socket: frames messages, does the setCliSecure handshake with the
 * project's own ScolSecurity, and reads what the server sends, decrypted as its flag asks.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

class ScolClient {
	final Socket socket;
	final InputStream in;
	final String id, login, serverKey;
	ScolSecurity security;
	SecretKeySpec aesKey;

	/** A free loopback port. */
	static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Starts ScolServer.main in a daemon thread, the way the console command does, on a free port. */
	static int startServer(String... more) throws IOException {
		int port = freePort();
		String[] args = new String[more.length + 1];
		args[0] = Integer.toString(port);
		System.arraycopy(more, 0, args, 1, more.length);
		Thread server = new Thread(() -> ScolServer.main(args));
		server.setDaemon(true);
		server.start();
		return port;
	}

	/** Connects, waiting for the server to listen, and reads connectedToServer. */
	ScolClient(int port) throws Exception {
		Socket s = null;
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
		socket = s;
		socket.setSoTimeout(15000);
		in = socket.getInputStream();
		List<String> connected = ScolMessage.GetScolMessage(readBody());
		if (!connected.get(0).equals("connectedToServer"))
			throw new IOException("unexpected " + connected);
		id = ScolMessage.subQuotes(connected.get(1));
		login = ScolMessage.subQuotes(connected.get(2));
		serverKey = ScolMessage.subQuotes(connected.get(3));
	}

	void send(String body) throws IOException {
		int size = body.length() + 1;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(size & 0xFF);
		frame.write(size >> 8);
		frame.writeBytes(body.getBytes(StandardCharsets.ISO_8859_1));
		frame.write(0);
		socket.getOutputStream().write(frame.toByteArray());
	}

	/** Sends message <flag> <target> "<command>" <param> <arg>, encrypting param and arg as the flag asks. */
	void message(int flag, String target, String command, String param, String arg) throws Exception {
		send("message " + Integer.toHexString(flag) + " " + target + " \"" + command + "\" "
				+ ScolMessage.addQuotes(encrypt(flag, param)) + " " + ScolMessage.addQuotes(encrypt(flag, arg)));
	}

	/** The next frame's body, or null when the server has closed the socket. */
	String readBody() throws IOException {
		int low = in.read();
		if (low == -1)
			return null;
		int size = low + (in.read() << 8) - 1;
		byte[] body = in.readNBytes(size);
		if (body.length < size || in.read() != 0)
			throw new IOException("bad frame");
		return new String(body, StandardCharsets.ISO_8859_1);
	}

	/** The next srvMessage or usrMessage as { command, sender, param, arg, flag }, decrypted. */
	String[] read() throws Exception {
		List<String> m = ScolMessage.GetScolMessage(readBody());
		int at = m.get(0).equals("usrMessage") ? 3 : 2;
		int flag = Integer.parseInt(m.get(1), 16);
		return new String[] { ScolMessage.subQuotes(m.get(at)), at == 3 ? ScolMessage.subQuotes(m.get(2)) : null,
				decrypt(flag, ScolMessage.subQuotes(m.get(at + 1))), decrypt(flag, ScolMessage.subQuotes(m.get(at + 2))),
				m.get(1) };
	}

	/** Reads until a message with this command (and this param, when given) comes. */
	String[] readUntil(String command, String param) throws Exception {
		String[] m;
		do
			m = read();
		while (!m[0].equals(command) || (param != null && !m[2].equals(param)));
		return m;
	}

	/** Asks for an item no one sets, and reads up to its answer: what came before is taken. */
	void sync() throws Exception {
		message(0, "NIL", "getCliItem", "sync", "NIL");
		readUntil("getCliItem", "sync");
	}

	/** Fails when anything but the answer to a sync comes next. */
	void assertQuiet() throws Exception {
		message(0, "NIL", "getCliItem", "sync", "NIL");
		String[] m = read();
		if (!m[0].equals("getCliItem") || !m[2].equals("sync"))
			throw new AssertionError("unexpected " + Arrays.toString(m));
	}

	/** setCliSecure with this AppId; returns the AES key that the server sends back. */
	String secure(String appId) throws Exception {
		security = new ScolSecurity(1024);
		message(0, "NIL", "setCliSecure", security.RSA.getPublicKey(), security.RSA.cryptPub(appId, serverKey));
		String key = readUntil("setCryptoAES", null)[2];
		aesKey = new SecretKeySpec(Hex.decode(key), "AES");
		return key;
	}

	/** A new client, secured with this AppId, in this room. */
	static ScolClient join(int port, String appId, String room) throws Exception {
		ScolClient c = new ScolClient(port);
		c.secure(appId);
		c.message(CliHandler.iComFlagAES, "NIL", "setRoom", room, "NIL");
		c.readUntil("getRoom", room);
		return c;
	}

	private String encrypt(int flag, String value) throws Exception {
		if (ScolMessage.isNil(value))
			return value;
		if ((flag & CliHandler.iComFlagAES) != 0) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
			return Hex.toHexString(iv) + Hex.toHexString(cipher.doFinal(value.getBytes(StandardCharsets.ISO_8859_1)));
		}
		if ((flag & CliHandler.iComFlagRSA) != 0)
			return security.RSA.cryptPub(value, serverKey);
		return value;
	}

	private String decrypt(int flag, String value) throws Exception {
		if (ScolMessage.isNil(value))
			return value;
		if ((flag & CliHandler.iComFlagAES) != 0) {
			byte[] all = Hex.decode(value);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.ISO_8859_1);
		}
		if ((flag & CliHandler.iComFlagRSA) != 0)
			return security.RSA.decrypt(value);
		return value;
	}
}
