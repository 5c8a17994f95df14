/*
 * Starts the iotksh_v1 ClientKshThread once, then main returns.
 */
package kcci.iotksh_v2;

import kcci.iotksh_v1.ClientKshThread;

public class ClientKshExample {

	public static void main(String[] args) {
		ClientKshThread clientKshThread = new ClientKshThread();
		clientKshThread.start();
	}

}
