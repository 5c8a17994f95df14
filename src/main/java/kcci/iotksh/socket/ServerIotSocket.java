/*
 * A multi-client chat relay on port 5001. ServerThread accepts sockets and wraps each one in a
 * ClientComm, whose own receive thread starts at once. It also records a ClientInfo with an empty
 * id in connectionsClient. Each receive thread parses bracketed frames: "[id:pw]" logs in, checked
 * against the id/password map when the file loaded. Other frames of the form "[target]text" are
 * broadcast for ALLMSG, answered with the id list for IDLIST, or forwarded to one id. Every thread
 * reads and edits the shared list, and displayText, synchronized on the server instance, keeps
 * console lines whole.
 */
package kcci.iotksh.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class ServerIotSocket {
	/**
	 * Filled once by getFilePasswd before the server starts; maps id to password.
	 */
	static Map<String,String> mapIdPw=new Hashtable<>();
	/**
	 * False when the password file could not be read; logins are then accepted with any id and
	 * password.
	 */
	static boolean idPasswdFileFlag=true;
	int serverPort = 5001;
	ServerSocket serverSocket;
	/**
	 * Iterators over a CopyOnWriteArrayList walk a snapshot, so removing entries inside for-each
	 * loops here does not throw ConcurrentModificationException.
	 */
	List<ClientInfo> connectionsClient = new CopyOnWriteArrayList<>();
	/**
	 * Rebuilt before each print as "(count) id1 id2 ".
	 */
	String idList="";
	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	
	public static void main(String[] args) {
		getFilePasswd(args);
		ServerIotSocket serverIoTSocket = new ServerIotSocket();
		ServerThread serverThread = serverIoTSocket.new ServerThread();
		serverThread.start();
		try {
			serverThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public class ServerThread extends Thread{
		private boolean stop;
		private Socket socket;
		
		public ServerThread() {
			setName("ServerThread");
		}
		
		public void setStop(boolean stop) {
			this.stop = stop;
		}
		
		@Override
		public void run() {
			displayText("[Server Start]");
			try {
				serverSocket = new ServerSocket();
				serverSocket.bind(new InetSocketAddress(serverPort));
			}catch(Exception e) {
				// serverSocket was created before bind, so it is non-null here; setting stop skips
				// the accept loop entirely.
				if(!serverSocket.isClosed()) stopServer();
				stop = true;
			}
			while(stop != true) {
				try {
					// Blocks until a client connects, so the purge below runs only when a new
					// connection arrives.
					socket = serverSocket.accept();
					//아이디 없이 남아 있는 클라이언트는 지워야함
					Iterator<ClientInfo> iterator = connectionsClient.iterator();
					while(iterator.hasNext()) {
						ClientInfo clientInfo = iterator.next();
						// For example, a client accepted at t=0 that has not logged in is dropped
						// by any accept after t=1000 ms.
						if(clientInfo.id.contentEquals("") && System.currentTimeMillis() - clientInfo.acceptTime > 1000) {
							connectionsClient.remove(clientInfo);
							displayText("[Accept Kill(" + clientInfo.ip + "), Count :" + connectionsClient.size() + "(Thread:" +
										Thread.activeCount() + ")]");
							// Closing the socket makes that client's pending read fail, which ends
							// its receive thread.
							clientInfo.clientComm.socket.close();
						}
					}
					ClientComm clientComm = new ClientComm(socket);
					String[] splitLists = socket.getRemoteSocketAddress().toString().split(":|/");
					connectionsClient.add(new ClientInfo(clientComm,splitLists[1]));
					displayText("[Accept New ("+ splitLists[1] + "), ClientCount: " + connectionsClient.size() + "]");
				}catch(Exception e) {
					if(!serverSocket.isClosed()) stopServer();
					break;
				}
			}
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when bind or accept fails; closes every client socket before closing the listening
	 * socket.
	 */
	synchronized void stopServer() {
		try {
			Iterator<ClientInfo> iterator = connectionsClient.iterator();
			while(iterator.hasNext()) {
				ClientInfo clientInfo = iterator.next();
				clientInfo.clientComm.socket.close();
				connectionsClient.remove(clientInfo);
			}
			idList="(" + connectionsClient.size() + ") ";
			while(iterator.hasNext()) {
				ClientInfo clientInfo = iterator.next();
				idList += clientInfo.id + " ";
			}
			displayText(idList);
			if(serverSocket != null && !serverSocket.isClosed()) {
				serverSocket.close();
			}
			displayText("[Server Stop]");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	class ClientComm{
		Socket socket;
		String sendId;
		
		/**
		 * Reading starts as soon as the object exists.
		 */
		ClientComm(Socket socket){
			this.socket = socket;
			Thread thread = new recvThread();
			thread.start();
		}
		
		public class recvThread extends Thread{
			@Override
			public void run() {
				try {
					while(true) {
						byte[] byteArr = new byte[100];
						InputStream inputStream = socket.getInputStream();
						int readByteCount = inputStream.read(byteArr); 
						if(readByteCount <= 0) throw new IOException();
						while(inputStream.available() > 0) {   // the rest of a message longer than byteArr
							byteArr = Arrays.copyOf(byteArr, readByteCount + inputStream.available());
							readByteCount += inputStream.read(byteArr, readByteCount, byteArr.length - readByteCount);
						}
						String data = new String(byteArr,0,readByteCount,"UTF-8");
						// Every frame must start with '['; anything else ends this client.
						if(data.charAt(0)!= '[') throw new Exception();
						// For example, "[kim:1234]" splits to "", "kim" and "1234", and
						// "[ALLMSG]hi\n" splits to "", "ALLMSG" and "hi\n".
						String[] splitLists = data.split(":|]|\\[");  //정규화. '['경우 '\\['필요
						// "[ALLMSG]a:b" is a message, not a login, because its ':' comes after the
						// first ']'.
						if(data.indexOf(':') != -1 && data.indexOf(':') < data.indexOf(']')) {
							sendId = splitLists[1];
							// A second login with an id already held elsewhere is rejected; this
							// connection's entry is removed, and the exception sends control to
							// the cleanup that closes its socket.
							for(ClientInfo clientInfo:  connectionsClient) {
								if(clientInfo.id.contentEquals(splitLists[1])) {
									sendData("[SERVER] Already logged!\n");
									displayText("[Already logged(id:" + splitLists[1] + ")]");
									connectionsClient.removeIf(c -> c.clientComm == ClientComm.this);
									Thread.sleep(50);
									throw new Exception();
								}
							}
							for(ClientInfo clientInfo: connectionsClient) {
								if(clientInfo.clientComm != ClientComm.this) continue;
								if(idPasswdFileFlag) {
									// A login with no password part, such as "[kim:]", has no
									// index 2, so it ends in an exception and the client is
									// dropped.
									String passwd=mapIdPw.get(splitLists[1]);
									if(!mapIdPw.containsKey(splitLists[1]) ||
										 !passwd.contentEquals(splitLists[2])) {
										sendData("[SERVER] Authentication Error!\n");
										displayText("[Authentication Error(id:" + splitLists[1] + ")]");
										Thread.sleep(50);
										throw new Exception();
									}else {
										sendData("[SERVER] New connected!\n");
										clientInfo.updateIdPw(splitLists[1], splitLists[2]);
										// Renames this receive thread after the id, and later log
										// lines show that name.
										setName(splitLists[1] + "-Thread");
										String message = "[" + clientInfo.id + " New Connected(" + clientInfo.ip + "), " + 
													Thread.currentThread().getName() + "]"; 
										displayText(message);
										break;
									}
								}
								// Reached only when no password file was loaded, so any id and
								// password pair is stored.
								if(clientInfo.clientComm == ClientComm.this) {
									clientInfo.updateIdPw(splitLists[1], splitLists[2]);
									String message = "[" + clientInfo.id + " Connected(" + clientInfo.ip + "), " + 
												Thread.currentThread().getName() + "]"; 
									displayText(message);
									break;
								}
							}
							idList="(" + connectionsClient.size() + ") ";
							Iterator<ClientInfo> iterator = connectionsClient.iterator();
							while(iterator.hasNext()) {
								ClientInfo clientInfo = iterator.next();
								idList += clientInfo.id + " ";
							}
							displayText(idList);
						}else {
							if(sendId == null) throw new Exception();   // no login yet
							String message = "[" + sendId + " => " + splitLists[1] + "] " + 
													data.substring(splitLists[1].length()+2);
							displayText(message);
							if(splitLists[1].equals("ALLMSG")) {
								for(ClientInfo clientInfo : connectionsClient) {
									// The broadcast also goes back to the sender, and the frame
									// keeps its "[ALLMSG]" prefix.
									clientInfo.clientComm.sendData(data);
								}
							}else if(splitLists[1].equals("IDLIST")) {
								String idStr = "[IDLIST] ";
								for(ClientInfo clientInfo : connectionsClient) {
									idStr = idStr + clientInfo.id + " " ;
								}
								ClientComm.this.sendData(idStr + '\n');
							}else {
								for(ClientInfo clientInfo : connectionsClient) {
									if(clientInfo.id.contentEquals(splitLists[1])) {
										// The target label is replaced by the sender's:
										// "[lee]hello\n" sent by kim reaches lee as
										// "[kim]hello\n". If no client has that id, nothing is
										// sent.
										String sendStr="[" + sendId +"]" + data.substring(splitLists[1].length()+2);
										clientInfo.clientComm.sendData(sendStr);
										break;
									}
								}
							}
						}
					}
				}catch(Exception e) {
					try {
						socket.close();
						try {
							Thread.sleep(50);
						}catch(InterruptedException e1) {
							e1.printStackTrace();
						}
						// Removes only this connection's entry and reports its id, or "NoID" if it
						// never logged in.
						Iterator<ClientInfo> iterator = connectionsClient.iterator();
						ClientInfo clientInfo;
						while(iterator.hasNext()) {
							clientInfo = iterator.next();
							if(clientInfo.clientComm != ClientComm.this) continue;
							connectionsClient.remove(clientInfo);
							String id;
							if(clientInfo.id.contentEquals("")) id = "NoID";
							else id = clientInfo.id;
							displayText("[" + id + " Stop(" + Thread.currentThread().getName() +
										"), ClientCount: " + connectionsClient.size() + ",(TotalThread:" +
										Thread.activeCount() + ")]");
							break;
						}
					}catch(IOException e2) {
						e2.printStackTrace();
					}finally {
						// Runs on every exit path, so the remaining id list is printed even if
						// closing failed.
						idList="(" + connectionsClient.size() + ") ";
						for(ClientInfo clientInfo : connectionsClient) {
							idList += clientInfo.id + " ";
						}
						displayText(idList);
					}
				}
			}
		}
		
		/**
		 * Runs on the caller's thread, which during a broadcast or forward is another client's
		 * receive thread.
		 */
		public void sendData(String data) {
			try {
				byte[] byteArr = data.getBytes("UTF-8");
				OutputStream outputStream = socket.getOutputStream();
				outputStream.write(byteArr);
				outputStream.flush();
			}catch(Exception e) {
				try {
					socket.close();   // its recvThread then ends this client alone
				}catch(IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	synchronized void displayText(String text) {
		Date date = new Date();
		String strDate = dateFormat.format(date);
		strDate += "->" + text; 
		// Each line is prefixed with the time, as in "12:05:09->text", and a line break is added
		// only if the text has none.
		if(text.indexOf("\n")==-1) strDate += "\n";
		System.out.print(strDate);
	}
	
	static void getFilePasswd(String[] args) {
		Path path;
		if(args.length == 1) {
			path = Paths.get(args[0]);
		}else {
			// By default, idpasswd.txt is read from the class's resource directory with "/bin/"
			// swapped for "/src/".
			String binPath=ServerIotSocket.class.getResource("").getPath() + "idpasswd.txt";
			String srcPath = binPath.replace("/bin/", "/src/");
			path = Paths.get(URI.create("file://" + srcPath));
		}
		
		try {
			Stream <String> stream = Files.lines(path, Charset.defaultCharset()); 
			// Each line is "id:pw"; lines without ':' are skipped, fields after the second are
			// ignored, and a repeated id keeps its last password.
			stream.forEach(line -> {String[] splitLists = line.split(":"); if(splitLists.length > 1) mapIdPw.put(splitLists[0], splitLists[1]);});
			stream.close();
		}catch(IOException e) {
			System.out.println("idpasswd.txt file not found");
			idPasswdFileFlag = false;
		}
	}
	
	public class ClientInfo{
		ClientComm clientComm;
		String ip;
		String id="";
		String pw="";
		/**
		 * Set when the entry is created; the accept loop compares it with the current time to
		 * purge clients that never logged in.
		 */
		long acceptTime = System.currentTimeMillis();
		
		ClientInfo(ClientComm client,String ip){
			this.clientComm = client;
			this.ip = ip;
		}
		
		void updateIdPw(String id, String pw) {
			this.id = id;
			this.pw = pw;
		}
	}
}
