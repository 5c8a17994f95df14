/*
 * Sends one ID@temp@light@humi record and one other line to the iotksh_v4 example server. It then
 * expects recvdata.txt in the working directory to hold the record rewritten with labels and the
 * other line unchanged.
 */
package kcci.iotksh_v4;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import kcci.Peer;

public class ServerKshExampleTest {

	@Test
	public void recordsAndOtherLinesGoToRecvdata() throws Exception {
		Path recvdata = Paths.get("recvdata.txt");
		Thread server = new Thread(() -> ServerKshExample.main(new String[0]));
		server.setDaemon(true);
		server.start();
		try(Peer device = new Peer()) {
			// Both lines are written before the connection closes, so the server should read both.
			device.send("KSH@25@300@40\nhello device\n");
		}
		List<String> expected = List.of("ID:KSH 온도:25 조도:300 습도:40", "hello device");
		// Polls up to 5 s, because the file is written on the server's side while the test thread
		// carries on.
		for(int i = 0; i < 50 && !(Files.exists(recvdata) && Files.readAllLines(recvdata).equals(expected)); i++) Thread.sleep(100);
		assertEquals(expected, Files.readAllLines(recvdata));
		// Removing the file lets a later run start from an empty recvdata.txt.
		Files.delete(recvdata);
	}
}
