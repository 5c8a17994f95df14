/*
 * Starts the iotksh_v0 server thread, then loops forever taking strings from its queue and
 * appending each as one flushed line to recvdata.txt.
 */
package kcci.iotksh_v4;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import kcci.iotksh_v0.ServerKshThread;

public class ServerKshExample {

	public static void main(String[] args) {
		ServerKshThread serverKshThread = new ServerKshThread();
		serverKshThread.start();
		
		String recvData=null;
		Writer fWriter = null;
		try {
			 // FileWriter without append mode truncates any existing recvdata.txt in the working
			 // directory at startup.
			 fWriter = new FileWriter("recvdata.txt");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		while (true) {
			try {
				recvData=ServerKshThread.queueInput.take();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String[] sData= recvData.split("@");
				// Exactly four '@' fields, e.g. "A1@25@300@40", are labelled ID, temperature,
				// illuminance and humidity; anything else is written raw.
				if(sData.length==4) {
					fWriter.append("ID:"+sData[0]+" 온도:"+sData[1]+" 조도:"+sData[2]+" 습도:"+sData[3]+"\n");
				}else {
					fWriter.append(recvData+"\n");
				}
				
				fWriter.flush();
				
				}catch (IOException e) {
					e.printStackTrace();
					try {
						fWriter.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
		}
		
	}

}
