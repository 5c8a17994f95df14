package kcci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Test helper: a raw connection to the server on 127.0.0.1:5001, and the chat checks that both socket packages share. */
public class Peer implements Closeable {
	final Socket socket;
	final BufferedReader reader;

	public Peer() throws Exception {
		Socket connected = null;
		for(int i = 0; connected == null; i++) {
			try {
				connected = new Socket("127.0.0.1", 5001);
			}catch(IOException e) {
				if(i == 50) throw e;
				Thread.sleep(100);
			}
		}
		socket = connected;
		socket.setSoTimeout(5000);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	public void send(String data) throws IOException {
		socket.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
	}

	public String readLine() throws IOException {
		return reader.readLine();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	static Peer login(String idPasswd, String reply) throws Exception {
		Peer peer = new Peer();
		Thread.sleep(50);   // as ClientIotSocket does: the server lists a connection just after it starts reading it
		peer.send("[" + idPasswd + "]");
		assertEquals(reply, peer.readLine());
		return peer;
	}

	/** Waits up to 5 s for the text to be printed on the captured console. */
	public static void waitFor(ByteArrayOutputStream console, String text) throws InterruptedException {
		for(int i = 0; i < 50 && !console.toString(StandardCharsets.UTF_8).contains(text); i++) Thread.sleep(100);
		assertTrue("no '" + text + "' in:\n" + console, console.toString(StandardCharsets.UTF_8).contains(text));
	}

	public static ByteArrayOutputStream captureConsole() {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
		return console;
	}

	/** System.in as a keyboard that stays open until the program reads "quit". */
	public static PipedOutputStream keyboard() throws IOException {
		PipedOutputStream keys = new PipedOutputStream();
		System.setIn(new PipedInputStream(keys));
		return keys;
	}

	public static void type(PipedOutputStream keys, String line) throws IOException {
		keys.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		keys.flush();
	}

	/** The client program, logged in as clientId, chats with a peer logged in as peerId, then quits. */
	public static void chat(Consumer<String[]> clientMain, String clientId, String peerId) throws Exception {
		ByteArrayOutputStream console = captureConsole();
		PipedOutputStream keys = keyboard();
		try(Peer peer = login(peerId + ":PASSWD", "[SERVER] New connected!")) {
			waitFor(console, "(1) " + peerId + " ");   // the server's ID list: its login is done
			Thread client = new Thread(() -> clientMain.accept(new String[0]));
			client.start();
			waitFor(console, "[Recv Ok] [SERVER] New connected!");
			type(keys, "[" + peerId + "]hi");
			assertEquals("[" + clientId + "]hi", peer.readLine());
			type(keys, "[" + peerId + "]at 10:30");   // a colon in a message is no login
			assertEquals("[" + clientId + "]at 10:30", peer.readLine());
			String longText = "가".repeat(40);   // more than one 100-byte read, cut inside a character
			type(keys, longText);
			assertEquals("[ALLMSG]" + longText, peer.readLine());
			waitFor(console, "[Recv Ok] [ALLMSG]" + longText + "\n");
			type(keys, "hello all");
			assertEquals("[ALLMSG]hello all", peer.readLine());
			waitFor(console, "[Recv Ok] [ALLMSG]hello all");
			peer.send("[" + clientId + "]back\n");
			waitFor(console, "[Recv Ok] [" + peerId + "]back");
			type(keys, "[IDLIST]");
			waitFor(console, "[Recv Ok] [IDLIST] " + peerId + " " + clientId + " ");
			type(keys, "quit");
			client.join(5000);
			assertFalse(client.isAlive());
		}
	}

	/** A wrong password and an ID that is already in are answered, then cut off. */
	public static void refusedLogins(String id) throws Exception {
		ByteArrayOutputStream console = captureConsole();
		try(Peer wrong = login(id + ":WRONG", "[SERVER] Authentication Error!")) {
			assertNull(wrong.readLine());
		}
		try(Peer first = login(id + ":PASSWD", "[SERVER] New connected!")) {
			waitFor(console, "(1) " + id + " ");
			try(Peer second = login(id + ":PASSWD", "[SERVER] Already logged!")) {
				assertNull(second.readLine());
			}
			first.send("[IDLIST]\n");   // the first login stays listed
			assertEquals("[IDLIST] " + id + " ", first.readLine());
		}
	}

	/** A login just after another connection is kept, a message without a login is cut off, and a peer that drops abruptly during a broadcast is dropped alone. */
	public static void strayPeers(String id, String otherId) throws Exception {
		try(Peer first = new Peer(); Peer stranger = new Peer()) {
			Thread.sleep(50);
			first.send("[" + id + ":PASSWD]");
			assertEquals("[SERVER] New connected!", first.readLine());
			stranger.send("[" + id + "]hi\n");
			assertNull(stranger.readLine());
			Peer dropped = login(otherId + ":PASSWD", "[SERVER] New connected!");
			dropped.socket.setSoLinger(true, 0);   // reset, as a device that loses power
			dropped.close();
			Thread.sleep(10);
			first.send("[ALLMSG]still here\n");
			assertEquals("[ALLMSG]still here", first.readLine());
			first.send("[ALLMSG]again\n");
			assertEquals("[ALLMSG]again", first.readLine());
		}
	}
}
