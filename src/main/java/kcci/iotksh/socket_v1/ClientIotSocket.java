/*
 * A console chat client that reads lines from the keyboard and sends them to a server on port
 * 5001. It prints whatever the server sends back. main starts a ClientThread that connects, sends
 * the "[id:pw]" login and then loops on receiving. A daemon keyboard thread puts each typed line
 * on queueInput, and main takes lines from it and sends them. The word "quit" on the queue ends
 * main. It comes either from the keyboard or from stopClient when the connection drops. Each send
 * runs on its own short-lived thread.
 */
package kcci.iotksh.socket_v1;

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

    static String clientId = "KSH_JAVA";
    String clientPw = "PASSWD";

    static String serverIp = "127.0.0.1"; // localhost
    
    int serverPort = 5001;

    /**
     * Keyboard thread and stopClient put lines here; only the main loop takes them.
     */
    static BlockingQueue<String> queueInput = new LinkedBlockingQueue<>();
    /**
     * Set before main calls stopClient, so stopClient does not offer another "quit" that no one
     * would read.
     */
    static boolean mainStop = false;

    public static void main(String[] args) {
        // Only exactly two arguments override the defaults; any other count keeps both.
        if (args.length == 2){
            serverIp = args[0];
            clientId = args[1];
        }
        ClientIotSocket clientIoTSocket = new ClientIotSocket();
        ClientThread  clientThread = clientIoTSocket.new ClientThread(serverIp, clientId);

        clientThread.start();
        keyboardStringInput();

        String queueData = null;
        while (true){
            try {
                queueData = queueInput.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // "quit" 입력시 종료
            if(queueData.equals("quit")) {
                mainStop = true;
                clientThread.stopClient();
                break;
            }
            // For example, typing "hello" goes out as "[ALLMSG]hello\n".
            clientThread.sendDataCheck(queueData);
        }
    }


    public class ClientThread extends Thread {

        private String ipStr;
        private String idStr;

        ClientThread(String ip, String id){
            ipStr = ip;
            idStr = id;
        }

        @Override
        public void run() {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ipStr, serverPort));
                String[] splitLists = socket.getRemoteSocketAddress().toString().split(":|/");
                displayText("[Connected: " + splitLists[1] + "]");
                Thread.sleep(50);
                // The login has the form "[KSH_JAVA:PASSWD]" with no newline; the server treats
                // ':' before ']' as a login.
                sendData("[" + idStr + ":" + clientPw +"]");
            } catch (Exception e) {
                displayText("[Server Disconnected]");
                if(!socket.isClosed()){ stopClient(); }
                return;
            }

    		// The buffer sits outside the loop, so once it grows it stays that size for later
    		// reads.
    		byte[] byteArr = new byte[100];
            int readByteCount;

            while (true) {
                try {
                    InputStream inputStream = socket.getInputStream();
    				readByteCount = inputStream.read(byteArr);
    				// read returns -1 when the server closes the stream; that goes to the catch,
    				// which calls stopClient.
    				if(readByteCount <= 0) { throw new IOException(); }
                    while (inputStream.available() > 0) {   // the rest of a message longer than byteArr
                        // For example, 100 bytes read with 50 more available grows the array to
                        // 150 and fills it from offset 100.
                        byteArr = Arrays.copyOf(byteArr, readByteCount + inputStream.available());
                        readByteCount += inputStream.read(byteArr, readByteCount, byteArr.length - readByteCount);
                    }
    				String data = new String(byteArr, 0, readByteCount, "UTF-8");

                    displayText("[Recv Ok] " + data);

                } catch (IOException e) {
                   // Closing here and queueing "quit" makes the main loop exit when the server
                   // side goes away.
                   stopClient();
                   return;
                }
            }
        }

        /**
         * The newline is added first, then a '[' check. "hi" becomes "[ALLMSG]hi\n" and "[BOB]hi"
         * becomes "[BOB]hi\n".
         */
        void sendDataCheck(String sendData){
            // Add newLine
            if (sendData.indexOf('\n') == -1){
                sendData += '\n';
            }
            // Check data length
            if (sendData.length() > 0){
                // If no ID input then use ALLMSG
                if (sendData.charAt(0) != '['){
                    sendData = "[ALLMSG]"+sendData;
                }
                sendData(sendData);
            }
        }

        void stopClient(){
            try {
                if (socket != null && !socket.isClosed()){
                    displayText("[Client Stop]");
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Skipped when main started the stop, since main has already left its take loop.
            if (!mainStop){queueInput.offer("quit");}
        }
    }


    /**
     * The lock covers only creating and starting the sender thread; the write itself runs
     * unsynchronized on that thread.
     */
    synchronized void sendData(String data){
        Thread sendThread = new Thread(){
            @Override
            public void run(){
                try{
                    byte[] byteArr = data.getBytes("UTF-8");
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(byteArr);
                    outputStream.flush();
                    displayText("[Send Ok]");
                } catch (Exception e){
                    displayText("[Server Disconnected1]");
                }
            }
        };
        sendThread.start();
    }

    synchronized void displayText(String text) {
        // println is used only when the text has no newline, so received lines ending in '\n' are
        // not double-spaced.
        if(text.indexOf('\n') == -1)
        {
            System.out.println(text);
        }
        else
        {
            System.out.print(text);
        }
    }

    /**************************************************************/
    // Keyboard string input 
    static void keyboardStringInput(){
        System.out.println("Input a message! [ID]msg (Default ID:ALLMSG)");
        Thread scannerThread = new Thread(new Runnable() {
            Scanner scanner = new Scanner(System.in);

            @Override
            public void run() {
                String inputData;
                while (true) {
                    inputData = scanner.nextLine();
                    // "quit" is queued before the loop breaks, so main still sees it.
                    queueInput.offer(inputData);
                    if(inputData.equals("quit")) {
                        break;
                    }
                }
                scanner.close();
            }
        });
        scannerThread.setDaemon(true);  // daemon 처리 중요!! - thread 같이 종료
        scannerThread.start();
    }


}
