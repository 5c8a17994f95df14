/*
 * Runs the shared Peer chat scenarios against one ServerIotSocket, started once for the class,
 * with ClientIotSocket logged in as USER_JAVA and a raw peer as KSH_JAVA.
 */
package kcci.iotksh.socket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kcci.Peer;

public class ChatTest {
	/**
	 * Static, so every test uses the same server on port 5001.
	 */
	static ServerIotSocket server = new ServerIotSocket();

	@BeforeClass
	public static void startServer() {
		// target/test-classes comes first on the class path, where getResource("") would look
		ServerIotSocket.getFilePasswd(new String[] {"target/classes/kcci/iotksh/socket/idpasswd.txt"});
		// ServerThread is an inner class, so it is built on the server instance.
		server.new ServerThread().start();
	}

	@After
	public void waitAllStopped() throws InterruptedException {
		// Polls up to 5 s (50 × 100 ms) for connectionsClient to empty, so the next test's login
		// is not answered as already logged.
		for(int i = 0; i < 50 && !server.connectionsClient.isEmpty(); i++) Thread.sleep(100);
	}

	@Test
	public void clientChatsWithAnotherId() throws Exception {
		Peer.chat(ClientIotSocket::main, "USER_JAVA", "KSH_JAVA");
	}

	@Test
	public void wrongPasswordAndLoggedIdAreCutOff() throws Exception {
		Peer.refusedLogins("USER_JAVA");
	}

	@Test
	public void strayPeersAreCutOffAlone() throws Exception {
		Peer.strayPeers("USER_JAVA", "KSH_JAVA");
	}
}
