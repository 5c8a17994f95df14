/*
 * Runs the same Peer scenarios against the socket_v1 server, with the IDs swapped so the client
 * logs in as KSH_JAVA and the raw peer as USER_JAVA.
 */
package kcci.iotksh.socket_v1;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kcci.Peer;

public class ChatTest {
    static ServerIotSocket server = new ServerIotSocket();

    @BeforeClass
    public static void startServer() {
        // The path is relative to the working directory and points at the built main resources,
        // not the test copy.
        ServerIotSocket.getFilePasswd(new String[] {"target/classes/kcci/iotksh/socket_v1/idpasswd.txt"});
        server.new ServerThread().start();
    }

    @After
    public void waitAllStopped() throws InterruptedException {
        // Polls up to 5 s for every connection to leave, because a lingering login would make the
        // next test's login be refused.
        for (int i = 0; i < 50 && !server.connectionsClient.isEmpty(); i++) { Thread.sleep(100); }
    }

    @Test
    public void clientChatsWithAnotherId() throws Exception {
        Peer.chat(ClientIotSocket::main, "KSH_JAVA", "USER_JAVA");
    }

    @Test
    public void wrongPasswordAndLoggedIdAreCutOff() throws Exception {
        Peer.refusedLogins("KSH_JAVA");
    }

    @Test
    public void strayPeersAreCutOffAlone() throws Exception {
        Peer.strayPeers("KSH_JAVA", "USER_JAVA");
    }
}
