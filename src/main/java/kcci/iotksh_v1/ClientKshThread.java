/*
 * Connects once to a server on the local host at port 5001, then sends each line typed on standard
 * input, with a newline added, until the line is "quit" or input ends. A failed connect or write
 * lands in the catch block.
 */
package kcci.iotksh_v1;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class ClientKshThread extends Thread {
	String serverIp = "127.0.0.1";
	int serverPort = 5001;
	
	public ClientKshThread() {
		setName("ClientKshThread");
	}
	
	@Override
	public void run() {
		try(Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(serverIp, serverPort));
			System.out.println("[Connected: " + serverIp + "]");
			System.out.println("Input a message! ID@temp@light@humi (quit: exit)");
			OutputStream outputStream = socket.getOutputStream();
			Scanner scanner = new Scanner(System.in);
			while(scanner.hasNextLine()) {
				String inputData = scanner.nextLine();
				// Only the exact word quit ends the loop, and quit itself is not sent.
				if(inputData.equals("quit")) break;
				outputStream.write((inputData + '\n').getBytes(StandardCharsets.UTF_8));
				// Flushing sends each line at once instead of waiting for more input.
				outputStream.flush();
			}
			System.out.println("[Client Stop]");
		}catch(IOException e) {
			System.out.println("[Server Disconnected]");
		}
	}
}
