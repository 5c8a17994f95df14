/*
 * A console chat client. A daemon thread reads keyboard lines into a shared queue, and the main
 * loop polls that queue every 100 ms and passes each line to ClientThread. ClientThread connects,
 * logs in with "[id:pw]", then prints whatever the server sends. Each send runs on its own
 * short-lived thread. Typing "quit", or losing the connection, ends the main loop and closes the
 * socket.
 */
package kcci.iotksh.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ClientIotSocket {
	Socket socket;
	static String clientId="USER_JAVA";
	String clientPw="PASSWD";
	static String serverIp = "127.0.0.1";
	int serverPort = 5001;
	/**
	 * Shared by the keyboard thread, the socket thread (through stopClient) and the main loop;
	 * LinkedBlockingQueue lets all three offer and poll without extra locking.
	 */
	static BlockingQueue<String> queueInput = new LinkedBlockingQueue<>();
	/**
	 * Set only by the main loop on "quit"; stopClient reads it to decide whether main still needs
	 * a "quit" to wake up.
	 */
	static boolean mainStop=false;
	
	public static void main(String[] args) {
		// Exactly two arguments replace both the server IP and the id; any other count keeps both
		// defaults.
		if(args.length == 2) {
			serverIp = args[0];
			clientId=args[1];
		}
		ClientIotSocket clientIoTSocket = new ClientIotSocket();
		// ClientThread is an inner class, so it needs this outer instance to reach the shared
		// socket, sendData and displayText.
		ClientThread clientThread = clientIoTSocket.new ClientThread(serverIp, clientId);
		clientThread.start();
		keyboardStringInput();
		
		while(mainStop == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(queueInput.isEmpty()) continue;
			// poll does not block and may still return null, which the next line skips.
			String dataInput = queueInput.poll();
			if(dataInput == null) continue;
			if(dataInput.equals("quit")) {
				mainStop = true;
				break;
			}
			clientThread.sendDataCheck(dataInput);
		}
		clientThread.stopClient();
	}
	
	public class ClientThread extends Thread{
		private String ipStr;
		private String idStr;
		
		ClientThread(String ipStr,String idStr){
			this.ipStr = ipStr;
			this.idStr = idStr;
		}
		
		@Override
		public void run() {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(ipStr,serverPort));
				String[] splitLists = socket.getRemoteSocketAddress().toString().split(":|/");
				displayText("[Connected: " + splitLists[1] + "]");
				Thread.sleep(50);
				// The server treats a frame as a login when a ':' comes before the first ']'.
				sendData("[" + idStr + ":" + clientPw + "]");
			}catch(Exception e) {
				displayText("[Server Disconnected]");
				if(!socket.isClosed()) stopClient();
				return;
			}
			
			while(true) {
				try {
					byte[] byteArr = new byte[100];
					InputStream inputStream = socket.getInputStream();
					int readByteCount = inputStream.read(byteArr); 
					// read returns -1 at end of stream, and that is handled as a disconnect.
					if(readByteCount <= 0) throw new IOException();
					while(inputStream.available() > 0) {   // the rest of a message longer than byteArr
						// The buffer grows to exactly the bytes read plus those waiting; for
						// example, 100 read and 30 available gives a 130-byte array, filled from
						// offset 100.
						byteArr = Arrays.copyOf(byteArr, readByteCount + inputStream.available());
						readByteCount += inputStream.read(byteArr, readByteCount, byteArr.length - readByteCount);
					}
					String data = new String(byteArr,0,readByteCount,"UTF-8");
					displayText("[Recv Ok] " + data);
				}catch(Exception e) {
					stopClient();
					break;
				}
			}
		}
		void sendDataCheck(String data) {
			if(data.indexOf('\n')==-1) data += '\n';
			if(data.length() > 0) {
				// A line without a target is broadcast, so "hi" becomes "[ALLMSG]hi\n".
				if(data.charAt(0)!='[') data="[ALLMSG]" + data;
				sendData(data);
			}
		}
		
		void stopClient() {
			try {
				if(socket!=null&&!socket.isClosed()) {
					displayText("[Client Stop]");
					socket.close();
				}
			}catch(IOException e) {
				e.printStackTrace();
			}
			// When the socket thread ends the connection, a queued "quit" lets main leave its
			// loop; main's own later stopClient call finds the socket closed and prints nothing.
			if(mainStop==false) {
				queueInput.offer("quit");
			}
		}
	}
	
	/**
	 * The lock covers only creating and starting the thread; the write itself runs later on that
	 * new thread.
	 */
	synchronized void sendData(String data) {
		Thread sendThread = new Thread() {
			public void run() {
				try {
					byte[] byteArr = data.getBytes("UTF-8");
					OutputStream outputStream = socket.getOutputStream();
					outputStream.write(byteArr);
					outputStream.flush();
					displayText("[Send Ok]");
				}catch(Exception e) {
					displayText("[Server Disconnected1]");
				}
			}
		};
		sendThread.start();
	}
	
	synchronized void displayText(String text) {
		// Adds a line break only when the text has none, so received lines that already end in
		// '\n' are not doubled.
		if(text.indexOf('\n')==-1) {
			System.out.println(text);
		}else {
			System.out.print(text);
		}
	}
	
	static void keyboardStringInput() {
		System.out.println("Input a message! [ID]msg (Default ID:ALLMSG)");
		Thread scannerThread = new Thread(new Runnable() {
			Scanner scanner = new Scanner(System.in);
			@Override
			public void run() {
				String inputData;
				while(true) {
					inputData=scanner.nextLine();
					queueInput.offer(inputData);
					if(inputData.equals("quit")) break;
				}
				scanner.close();
			}
		});
		// As a daemon, the thread blocked in nextLine does not keep the JVM running after main
		// returns.
		scannerThread.setDaemon(true);
		scannerThread.start();
	}
}
