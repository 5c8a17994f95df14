/*
 * Accepts TCP connections on port 5001 and hands each one to its own thread, which reads UTF-8
 * lines until the client closes and puts every line on the static queueInput for other code to
 * take. The run method loops on accept until an IOException ends it, and then it prints a stop
 * message.
 */
package kcci.iotksh_v0;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ServerKshThread extends Thread {
	/**
	 * Every connection thread shares this queue, and it has no capacity bound, so offer never
	 * blocks and lines build up if nothing takes them.
	 */
	public static BlockingQueue<String> queueInput = new LinkedBlockingQueue<>();
	int serverPort = 5001;
	
	public ServerKshThread() {
		setName("ServerKshThread");
	}
	
	@Override
	public void run() {
		try(ServerSocket serverSocket = new ServerSocket()) {
			// A port already in use makes bind throw, which skips the accept loop and ends the
			// server.
			serverSocket.bind(new InetSocketAddress(serverPort));
			System.out.println("[Server Start]");
			while(true) {
				Socket socket = serverSocket.accept();
				// Each client gets a separate thread so that one slow client never holds up
				// accept; the socket closes when recvLines closes its reader.
				new Thread(() -> recvLines(socket)).start();
			}
		}catch(IOException e) {
			System.out.println("[Server Error: " + e.getMessage() + "]");
		}
		System.out.println("[Server Stop]");
	}
	
	void recvLines(Socket socket) {
		String ip = socket.getInetAddress().getHostAddress();
		System.out.println("[Accept New (" + ip + ")]");
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			// readLine drops the line ending and returns null once the client has closed the
			// stream.
			while((line = reader.readLine()) != null) {
				queueInput.offer(line);
			}
		}catch(IOException e) {
			System.out.println("[Recv Error (" + ip + "): " + e.getMessage() + "]");
		}
		System.out.println("[Client Stop (" + ip + ")]");
	}
}
