/*
 * Starts a ServerKshThread, then loops forever taking each string from its static queueInput and
 * printing it with a "TEST : " prefix.
 */
package kcci.iotksh_v0;

public class ServerKshExample {

	public static void main(String[] args) {
		ServerKshThread serverKshThread = new ServerKshThread();
		serverKshThread.start();
		
		String recvData=null;
		while (true) {
			try {
				recvData=ServerKshThread.queueInput.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("TEST : " +recvData);
		}
		
	}

}
