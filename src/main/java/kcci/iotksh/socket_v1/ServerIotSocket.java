/*
 * A chat relay server that accepts clients on port 5001. It keeps one ClientInfo per connection in
 * connectionsClient, shared across threads. ServerThread accepts sockets and wraps each in a
 * ClientComm, whose recvThread parses everything that client sends. A message "[id:pw]" logs in.
 * It is checked against mapIdPw, which getFilePasswd loads at startup; when the file cannot be
 * read, any id is taken without a password. After login, "[target]text" is broadcast for ALLMSG,
 * answered with the id list for IDLIST, or else forwarded to the client with that id. Any error
 * closes that client's socket and drops its entry.
 */
package kcci.iotksh.socket_v1;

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

    // HashMapTable 생성
    // mapIdPw : Accept Id,Passwd 정보
    static Map<String, String> mapIdPw = new Hashtable<String, String>();
    /**
     * Cleared when the password file cannot be read; logins then accept any id.
     */
    static boolean idPasswdFileFlag = true;
    int serverPort = 5001;
    ServerSocket serverSocket;   // server
    /**
     * A CopyOnWriteArrayList: iterators walk a snapshot, so the many loops below can remove
     * entries without ConcurrentModificationException.
     */
    List<ClientInfo> connectionsClient = new CopyOnWriteArrayList<ClientInfo>();   //Client List

    /**
     * Rebuilt as "(count) id1 id2 " each time the list is printed; entries not yet logged in add
     * an empty id.
     */
    String idList = "";
    
    /**
     * Used only inside synchronized displayText.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

    public static void main(String[] args) {
        getFilePasswd(args);
        ServerIotSocket serverIoTSocket = new ServerIotSocket();

        ServerThread serverThread  = serverIoTSocket.new ServerThread();
        serverThread.start();
        // Keeps main alive until the accept loop ends.
        try { serverThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
    }

    /* Server Thread class */
    public class ServerThread extends Thread {
        /**
         * Checked before each accept; set by setStop or when binding fails.
         */
        private boolean stop;
        private Socket socket;

        public ServerThread() {
            setName("ServerThread");
        }
        public void setStop(boolean stop) {
            this.stop = stop;
        }

        @Override
        public void run(){
            displayText("[Server Start]");
            try{
                serverSocket = new ServerSocket();
                // Binds the port on all local addresses.
                serverSocket.bind(new InetSocketAddress(serverPort));
            } catch (Exception e){
                if(!serverSocket.isClosed()){ stopServer();}
                stop = true;
            }

            while(!stop){
                try{
                    // socket 무한대기 상태, accept - 연결 요청 대기
                    socket = serverSocket.accept();
                    
                    // Client socket security
                    for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                        ClientInfo clientInfo = iterator.next();
                        // If id still empty 1 s after accept then delete Socket list & close socket
                        if(clientInfo.id.contentEquals("") && System.currentTimeMillis() - clientInfo.acceptTime > 1000){
                            connectionsClient.remove(clientInfo);
                            displayText("[Accept Kill("+ clientInfo.ip +"), Count :"+connectionsClient.size() + "(Thread:"+Thread.activeCount()+")]");
                            clientInfo.clientComm.socket.close();
                        }
                    }

                    // clientComm - recv thread start
                    ClientComm clientComm = new ClientComm(socket);

                    // String IP 저장
                    String[] splitLists = socket.getRemoteSocketAddress().toString().split(":|/");
                    // Same split as the client uses: index 1 is the IP. The new entry has id ""
                    // until a login succeeds.
                    connectionsClient.add(new ClientInfo(clientComm, splitLists[1]));  //Vector - clientComm, ip

                    displayText("[Accept New ("+ splitLists[1] + "), ClientCount: " + connectionsClient.size() + "]");
                }
                catch (Exception e){
                    // Any failure in accept or setup ends the whole accept loop.
                    if(!serverSocket.isClosed()){ stopServer();}
                    break;
                }
            }
            try{ serverSocket.close(); } catch (IOException e) { e.printStackTrace(); }
        } 
    }

    /**
     * Closes every client socket and empties the list. It then prints the remaining entries as a
     * check, followed by closing the listening socket.
     */
    synchronized void stopServer(){
        try{
            // resource delete
            // close all client sockets & delete Client list
            for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                ClientInfo clientInfo = iterator.next();
                clientInfo.clientComm.socket.close();
                connectionsClient.remove(clientInfo);
            }
            // last check
            idList ="("+connectionsClient.size()+") ";
            for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                ClientInfo clientInfo = iterator.next();
                idList += clientInfo.id +" ";
            }
            displayText(idList);
            if(serverSocket != null && !serverSocket.isClosed()) { serverSocket.close(); }
            displayText("[Server Stop]");
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    //ClientInfo class - id, socket setting
    public class ClientInfo{
        //clientComm, ip, id 정보
        ClientComm clientComm;
        String ip;
        String id = "";
        /**
         * Starting point of the 1000 ms login window that the accept sweep checks.
         */
        long acceptTime = System.currentTimeMillis();

        ClientInfo(ClientComm client, String ip){
            this.clientComm = client;
            this.ip = ip;
        }

        void updateId(String id){
            this.id = id;
        }
    }

    //Recv Class in Class
    class ClientComm{
        Socket socket;
        /**
         * Set from a login message's id field; while null, chat messages are rejected.
         */
        String sendId;  //send ID

        ClientComm(Socket socket){
            this.socket = socket;
            Thread t1 = new recvThread();
            t1.start();
        }

        // ClientComm Recv Thread Class
        public class recvThread extends Thread{
            public void run() {
                   
                while(true){
                    try{
                        // Recv data wait
                        byte[] byteArr = new byte[100];
                        InputStream inputStream = socket.getInputStream();
                        
                        // client가 비정상 종료를 했을 경우, SocketException 발생
                        // client가 연결을 종료했을 경우, readByteCount = -1
                    
                        int readByteCount = inputStream.read(byteArr);

                        // -1 means the client closed; throwing sends control to the cleanup in the
                        // catch.
                        if(readByteCount <= 0) {throw new IOException(); }
                        while (inputStream.available() > 0) {   // the rest of a message longer than byteArr
                            byteArr = Arrays.copyOf(byteArr, readByteCount + inputStream.available());
                            readByteCount += inputStream.read(byteArr, readByteCount, byteArr.length - readByteCount);
                        }

                        String data = new String(byteArr, 0, readByteCount, "UTF-8");
                        String message;
                        // Socket Recv data check - [ 로 시작하면 string split:|]|[|
                        // socket security. - else ignore and client stop
                        if (data.charAt(0) != '[') { throw new Exception(); }
                        // Examples: "[KSH_JAVA:PASSWD]" gives "", "KSH_JAVA", "PASSWD", and
                        // "[BOB]hi\n" gives "", "BOB", "hi\n".
                        String[] splitLists = data.split(":|]|\\[");

                        // : 이 들어와 있으면 name, password 인증 과정
                        if (data.indexOf(':') != -1 && data.indexOf(':') < data.indexOf(']')){
                            sendId = splitLists[1];  // recvID - ex) [ID:Passwd]

                            boolean check = true;
                            // Compares against every entry, including this client's own, whose id
                            // is still "" before login.
                            for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                ClientInfo tempClientInfo = iterator.next();
                                if(tempClientInfo.id.contentEquals(splitLists[1])) {
                                    check = false;
                                }
                            }
                            if(!check) { 
                                ClientComm.this.sendData("[SERVER] Already logged!\n");
                                displayText("[Already logged(id:"+splitLists[1]+")]");
                                for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                    ClientInfo tempClientInfo = iterator.next();
                                    if(tempClientInfo.clientComm == ClientComm.this) {
                                        // The entry is removed here, so the catch block finds none
                                        // and prints no Stop line for this client.
                                        connectionsClient.remove(tempClientInfo);
                                        break;
                                    }
                                }
                                // A pause of 50 ms before the throw that closes this socket.
                                Thread.sleep(50);
                                throw new Exception(); 
                            }

                            for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                ClientInfo tempClientInfo = iterator.next();
                                if(tempClientInfo.clientComm == ClientComm.this) {       // 자신의 clientComm 이므로 id update
                                    if(idPasswdFileFlag){ 
                                        String passwd = mapIdPw.get(splitLists[1]);

                                        // The password is the third split field; an id missing
                                        // from the map fails containsKey before the null password
                                        // is used.
                                        if(mapIdPw.containsKey(splitLists[1]) && passwd.contentEquals(splitLists[2])){   //id, password
                                            ClientComm.this.sendData("[SERVER] New connected!\n");
                                            tempClientInfo.updateId(splitLists[1]);
                                            // The new thread name shows up in the later Stop log
                                            // line.
                                            this.setName(splitLists[1] + "-Thread");
                                            message = "["+ tempClientInfo.id + " New Connected(" +tempClientInfo.ip + "), " +
                                                                Thread.currentThread().getName() + "]";
                                            displayText(message);
                                            break;
                                        }
                                        else{ // 인증 오류
                                            // send[0]:SERVER으로 보내기 위함
                                            ClientComm.this.sendData("[SERVER] Authentication Error!\n");
                                            displayText("[Authentication Error(id:"+splitLists[1]+")]");
                                            Thread.sleep(50);
                                            throw new Exception(); 
                                        }
                                    }
                                    else{
                                        // With no password file, the id is accepted as given.
                                        tempClientInfo.updateId(splitLists[1]);
                                        message = "["+ tempClientInfo.id + " Connected(" +tempClientInfo.ip + "), " +
                                                            Thread.currentThread().getName() + "]";
                                        displayText(message);
                                        break;
                                    }
                                }
                            }
                            // Display connected remote socket ID list 
                            idList ="("+connectionsClient.size()+") ";
                            for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                ClientInfo clientInfo = iterator.next();
                                idList += clientInfo.id +" ";
                            }
                            displayText(idList);
                        }
                        else{
                            // Messages before a login close the client.
                            if (sendId == null) { throw new Exception(); }   // no login yet
                            // Console에 print할 client 입출력 정보
                            message ="[" + sendId + " => " + splitLists[1] + "] ";
                            // Skips "[" + target + "]". For "[BOB]hi\n", target length 3 plus 2
                            // gives offset 5, leaving "hi\n".
                            message += data.substring(splitLists[1].length() + 2);  //2 - [], message
                            displayText(message);
                            // 메시지가 ALLMSG 인 경우 메시지를 broadcasting함.
                            // Recv ID
                            if (splitLists[1].equals("ALLMSG")){ 
                                // Forwards the unchanged data, header included, to every entry:
                                // the sender and clients not yet logged in.
                                for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                    ClientInfo tempClientInfo = iterator.next();
                                    tempClientInfo.clientComm.sendData(data);
                                }
                            }
                            // 메시지가 IDLIST 인 경우 메시지를 송신한 클라이언트에게 ID 목록을 전송
                            else if (splitLists[1].equals("IDLIST")) {
                                // Replies only to the sender, for example "[IDLIST] ALICE BOB \n".
                                String idStr = "[IDLIST] ";
                                for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                    ClientInfo clientInfo = iterator.next();
                                    idStr += clientInfo.id + " ";
                                }
                                ClientComm.this.sendData(idStr+"\n");
                            }
                            else{
                                // Sends only to the first entry with a matching id. With no match,
                                // nothing is sent and the sender gets no notice.
                                for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                    ClientInfo tempClientInfo = iterator.next();
                                    if(tempClientInfo.id.contentEquals(splitLists[1])){
                                        // send[0]:SERVER과 같은 형식으로 보내기 위함
                                        String sendStr = "[" + sendId + "]" + data.substring(splitLists[1].length() + 2);
                                        tempClientInfo.clientComm.sendData(sendStr);
                                        break;
                                    }
                                }

                            }
                        }
                    } // try end

                    catch (Exception e) {
                        try {
                            // Reached for every failure, including the exceptions thrown on
                            // purpose above to reject a client.
                            socket.close();

                            try{ Thread.sleep(50);} catch (InterruptedException e1) { e1.printStackTrace();}
                
                            // block 종료 / 에러나면 server쪽에서 disconnect
                            for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                ClientInfo tempClientInfo = iterator.next();
                                // The entry may already be gone if the duplicate-login branch, the
                                // accept sweep or stopServer removed it; then nothing is printed
                                // here.
                                if(tempClientInfo.clientComm == ClientComm.this) {
                                    connectionsClient.remove(tempClientInfo);
                                    String id;
                                    if(tempClientInfo.id.contentEquals("")) { id = "NoID"; }
                                    else { id = tempClientInfo.id; }

                                    displayText("[" + id + " Stop(" +
                                            Thread.currentThread().getName() + "), ClientCount: " +
                                            connectionsClient.size() + ",(TotalThread:"+Thread.activeCount()+")]");
                                    break;
                                }
                            }
                        } 
                        catch(IOException e2) { e2.printStackTrace(); }
                        finally {
                            // Display connected remote socket ID list 
                            idList ="("+connectionsClient.size()+") ";
                            for (Iterator<ClientInfo> iterator = connectionsClient.iterator(); iterator.hasNext();) {
                                ClientInfo clientInfo = iterator.next();
                                idList += clientInfo.id +" ";
                            }
                            displayText(idList);
                        }
                        return;
                    }
                } // while end
            }
        }

        /**
         * Runs on the calling thread, which for broadcasts and direct messages is another client's
         * recvThread, so a blocked write stalls that sender's loop.
         */
        public void sendData(String stringData) {
            try {
                byte[] byteArr = stringData.getBytes("UTF-8");
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(byteArr);
                outputStream.flush();
            }
            catch (Exception e) {
                try { socket.close(); } catch (IOException e1) { e1.printStackTrace(); }   // its recvThread then ends this client alone
            }
        }
    }


    // Console에 대화 내용을 출력 display
    synchronized void displayText(String text){
        Date date = new Date();
        String strDate = dateFormat.format(date);

        strDate = strDate +"->"+ text;
        if(text.indexOf("\n") == -1) strDate += "\n";
        System.out.print(strDate);
    }


    static void getFilePasswd(String[] args){
        Path path;

        // With exactly one argument it is the file path. Otherwise idpasswd.txt is looked for
        // beside this class's resources, with "/bin/" in the path changed to "/src/".
        if(args.length == 1){
            path = Paths.get(args[0]);
        } 
        else{
             // bin -> src folder change
            String binPath = ServerIotSocket.class.getResource("").getPath() + "idpasswd.txt";
            String srcPath = binPath.replace("/bin/", "/src/");
            path = Paths.get(URI.create("file://" + srcPath));
        }

        try {
            Stream<String> stream = Files.lines(path, Charset.defaultCharset());
            stream.forEach(line -> {
                // Each "id:pw" line maps the first field to the second. "a:b:c" stores a->b, lines
                // without ':' are skipped, and a repeated id keeps its last password.
                String[] splitLists = line.split(":");
                if (splitLists.length > 1) { mapIdPw.put(splitLists[0],splitLists[1]); }
            });
            stream.close();
        } catch (IOException e) {
            System.out.println("idpasswd.txt file not found");
            // Without the file, logins skip the password check.
            idPasswdFileFlag = false;
        }
    }
}
