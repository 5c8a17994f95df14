/*
 * Checks that a line typed into ClientKshThread reaches the iotksh_v0 example server, which is
 * expected to print it after "TEST : ", and that typing quit ends the client thread within 5 s.
 */
package kcci.iotksh_v1;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

import kcci.Peer;
import kcci.iotksh_v0.ServerKshExample;

public class ClientKshThreadTest {

	@Test
	public void typedLineReachesServerAndQuitEnds() throws Exception {
		ByteArrayOutputStream console = Peer.captureConsole();
		Thread server = new Thread(() -> ServerKshExample.main(new String[0]));
		// As a daemon, the server's endless accept loop cannot keep the JVM running after the
		// test.
		server.setDaemon(true);
		server.start();
		// The client does not retry its connect, so the port must already be bound before the
		// client starts.
		Peer.waitFor(console, "[Server Start]");
		PipedOutputStream keys = Peer.keyboard();
		ClientKshThread client = new ClientKshThread();
		client.start();
		Peer.type(keys, "KSH@25@300@40");
		Peer.waitFor(console, "TEST : KSH@25@300@40");
		Peer.type(keys, "quit");
		client.join(5000);
		assertFalse(client.isAlive());
	}
}
