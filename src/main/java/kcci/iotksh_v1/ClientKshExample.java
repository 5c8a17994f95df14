/*
 * Starts one ClientKshThread; main then returns while that thread runs.
 */
package kcci.iotksh_v1;

public class ClientKshExample {

	public static void main(String[] args) {
		ClientKshThread clientKshThread= new ClientKshThread();
		clientKshThread.start();
	}

}
