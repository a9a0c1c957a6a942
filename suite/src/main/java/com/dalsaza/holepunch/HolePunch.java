/*
 * Registers this device with a pre-relay and a relay server over UDP, then exchanges text requests
 * and file segments with a peer, either directly through the NAT mapping or through a server
 * proxy. start builds one instance, loads the hardware-address client id, runs connect on a fresh
 * datagram socket and schedules a PollTask every six seconds. connect sends a JSON login to the
 * pre-relay to learn the external NAT address, forwards it with the user and client id to the
 * primary relay, and handleRelayResponse starts PeerSendTask and PeerReceiveTask threads toward
 * the peer or the proxy. Text requests go through handleData, which answers from the local media
 * server or opens a SegmentFile, and binary requests go through handlePacket, which sends segments
 * or file info. The static fields, above all segmentedFile, remotePort and PROXY_INSTEAD, are
 * shared by every instance and thread, so a file must be opened before segment requests can be
 * served.
 */
package com.dalsaza.holepunch;

import com.shared.bytes.ByteConverter;
import com.dalsaza.holepunch.filetransfer.segment.SegmentFile;
import com.dalsaza.holepunch.filetransfer.segment.SegmentPacket;
import com.dalsaza.mediaserver.FileHashUtil;
import com.dalsaza.mediaserver.Log;
import com.dalsaza.mediaserver.MediaServer;
import com.dalsaza.mediaserver.OsDetector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HolePunch {
	static DataInputStream stdin;
	/**
	 * Client id sent as client_id: dash-separated hex hardware address, "UNKNOWN" when the
	 * interface has none, null when no interface matched, or still empty if the lookup threw.
	 */
	private static String macId = "";
	/**
	 * Zero until loadMacAddress sets it to 24 hours; zero passed to setSoTimeout means receives
	 * wait forever.
	 */
	private int soTimeout;
	/**
	 * Set by handleRelayResponse to the peer or proxy address; handlePacket sends every reply here
	 * and takes only the port from the incoming packet.
	 */
	InetAddress remoteAddress;
	/**
	 * Bytes per segment used by openFile.
	 */
	private int segmentSize = 1000;
	/**
	 * The file currently being served; handleDataForAirStream replaces it on each file request,
	 * and handlePacket, sendSegment and sendInformationPacket all read from it.
	 */
	static SegmentFile segmentedFile;
	
    static FileHashUtil utils = new FileHashUtil();
    /**
     * Keeps punchTimer from being created more than once per process.
     */
    public static boolean timerStarted = false ; 
    private Boolean anotherClientAbsent = false ;
    
    private static String userEmail;
    public static Timer keepAliveTimer;
    public static Timer punchTimer;
    public static boolean pollingEnabled = false;
    /**
     * Destination port on the proxy when PROXY_INSTEAD is set; sendData uses it instead of
     * remotePort.
     */
    private int localPort = 12001;
    private Thread receiverThread;
    private Thread senderThread;
    /**
     * Socket handed over by handleRelayResponse; sendData sends through it, so it must be set
     * before sendData runs.
     */
    DatagramSocket socket;    
    /**
     * handlePacket sends up to windowSize + 1 = 48 consecutive segments per request for large
     * files.
     */
    long windowSize = 47;
	/**
	 * Peer's NAT port from the relay reply, or 0 when the relay sent "null".
	 */
	private static int remotePort = 0;
	
	/**
	 * When true, data goes to the proxy at localPort, and every datagram starts with the text
	 * "key#123#1#123#".
	 */
	public static boolean PROXY_INSTEAD;
	private static boolean holePunchSend = false;
	public static boolean peerConnected = false ;
		
    public HolePunch() {
        anotherClientAbsent = false;
    }

 
	/**
	 * Exceptions from connect are only logged or printed, and the keep-alive poll is scheduled
	 * either way, with its first run immediately and then every 6000 ms.
	 */
	public static void start(final String userEmailId) {            
              HolePunch objHolePunch = new HolePunch();
              userEmail = userEmailId ;
            
              Log.recordPair("HP ", "userEmailId: "+userEmail);
              // Must run before connect, since it sets both the client id and the socket timeout
              // connect uses.
              objHolePunch.loadMacAddress();
              
              stdin = new DataInputStream(System.in);
              DatagramSocket datagramSocket;
			try {
				// An unbound socket on an ephemeral port; the same socket serves the pre-relay,
				// the relay and the peer, so all of them see traffic from one local port.
				datagramSocket = new DatagramSocket();
				objHolePunch.connect(true, datagramSocket,true);
			} catch (SocketTimeoutException Ste) {
				Log.recordPair("HP ", "Timeout occured... Try again?");
			} catch (IOException Ioe) {
				Ioe.printStackTrace();
			} catch (JSONException je) {
				je.printStackTrace();
			}
				
			 HolePunch holePunch = objHolePunch;
			 keepAliveTimer = new Timer();
		     TimerTask pollTask = new PollTask(holePunch);
		     keepAliveTimer.schedule(pollTask, 0, 6000);
		              
	}
    


	// Uses the hardware address of the first interface with a non-loopback IPv4 address.
	private boolean loadMacAddress() {
		try {
			String foundMac = null;
			Enumeration<NetworkInterface> networkInterface = NetworkInterface
					.getNetworkInterfaces();
			// The labeled break leaves both loops at the first non-loopback IPv4 address, so the
			// enumeration order of interfaces decides which hardware address is used.
			search:
			while (networkInterface.hasMoreElements()) {
				NetworkInterface network = networkInterface.nextElement();
				Enumeration<InetAddress> inetAddresses = network
						.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							byte[] mac = network.getHardwareAddress();
							StringBuilder sb = new StringBuilder();
							if (mac != null) {
								// Each byte becomes two upper-case hex digits with dashes between,
								// so bytes 0x00, 0x1A, 0x2B give "00-1A-2B".
								for (int i = 0; i < mac.length; i++) {
									sb.append(String.format("%02X%s", mac[i],
											(i < mac.length - 1) ? "-" : ""));
								}
								foundMac = sb.toString();
							} else {
								foundMac = "UNKNOWN";
							}
							break search;
						}

					}
				}
			}
			macId = foundMac;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		Log.recordPair("HP ", "mac id = " + macId);
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, so each later blocking receive waits at most one
		// day.
		soTimeout = 1000 * 60 * 60 * 24;
		return true;
	}


	/**
	 * Returns 1 when the relay reply contains "{" (handleRelayResponse always returns 1) and 0
	 * otherwise; storedPrefs picks check_init "init" or "regular", and goingToSessionId decides
	 * whether peer threads start. Each receive blocks up to soTimeout, and a timeout or a non-JSON
	 * pre-relay reply is thrown to the caller.
	 */
	int connect(boolean goingToSessionId, DatagramSocket datagramSocket,boolean storedPrefs) throws JSONException, IOException {

		// for pre relay
		byte[] preRelayIpBytes = ipToBytes(ServerConfig.secondaryServerIp);
		InetAddress preRelayIp = InetAddress.getByAddress(preRelayIpBytes);
		
		// The same object is reused for the relay request, so that request also carries
		// "deviceType" next to "device_type", while "login" and "password" are overwritten.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("deviceType",
				String.valueOf(ServerConfig.protocolVersion));
		jsonObject.put("login", "login");
		jsonObject.put("password", "password");

		String preRelaySenddata = jsonObject.toString();
		 Log.recordPair("HP ", "preRelaySenddata =  " + preRelaySenddata + "\n");

		datagramSocket.setSoTimeout(soTimeout);
		
		this.sendPacket(datagramSocket, preRelayIp , ServerConfig.preRelayPort, preRelaySenddata);  

		String receivedData = receivePacket(datagramSocket);
		 Log.recordPair("HP ", "received data pre-relay = " + receivedData);
		 String ip = null;
		 String port= null;
		 
		 // Built outside the try, so a reply that isn't JSON throws out of connect; only missing
		 // keys are caught, leaving ip and port null.
		 JSONObject jsData = new JSONObject(receivedData);
		 
		 try {
			 ip =  jsData.getString("NAT_IP");
			 port = jsData.getString("NAT_PORT");		
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 
		 jsonObject.put("device_type", String.valueOf(ServerConfig.protocolVersion));
		 jsonObject.put("login", userEmail);  
		 jsonObject.put("password", "password");
		 jsonObject.put("nat1_ip", ip);
		 jsonObject.put("nat1_port", port);
		 jsonObject.put("client_id", macId);
		 
		 if(storedPrefs){		 
		 
			 jsonObject.put("check_init", "init");
			 
			}else{
			 
			 jsonObject.put("check_init", "regular");
				
			}
		 
		 // parses the NAT address, where the pre-relay gave one; the bytes are not used
		 if (ip != null)
			 ipToBytes(ip);
		 			 
		 byte[] priServADDRS = ipToBytes(ServerConfig.primaryServerIp);	
		 InetAddress targetAddress = InetAddress.getByAddress(priServADDRS );
		 String RelaySenddata = jsonObject.toString();
		 Log.recordPair("HP ", "RelaySendData "+RelaySenddata + "\n");
		
			datagramSocket.setSoTimeout(soTimeout);
			
			this.sendPacket(datagramSocket, targetAddress, ServerConfig.holePunchPort, RelaySenddata);
		
			String dataReceivedFromRelay = receivePacket(datagramSocket);
			 Log.recordPair("HP ", "Received data from relay = " + dataReceivedFromRelay);
			try {
				// A "{" anywhere in the reply is taken as a JSON answer; without one nothing is
				// parsed and connect returns 0.
				if (dataReceivedFromRelay.contains("{")) {
					
					int natPort = 0;
					JSONObject jsData2 = new JSONObject(dataReceivedFromRelay);
					// The relay sends the text "null" when it has no peer port, which leaves
					// natPort at 0.
					if (!jsData2.getString("nat_port").equals("null"))
						 natPort = Integer.parseInt(jsData2.getString("nat_port"));
					 Log.recordPair("HP ", "rem_port...:" + natPort + "\n");
					 remotePort = natPort;
				 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// Pauses one second before starting the peer threads; an interrupt only prints and
				// continues.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (dataReceivedFromRelay.contains("{")) {
	 
				int connectionStatus =
					handleRelayResponse(dataReceivedFromRelay, goingToSessionId,datagramSocket);
		
			return connectionStatus; // 1 for OK
			
			}
			return 0;
	}
 
 
    // Parses a dotted IPv4 string into four bytes.
    static byte[] ipToBytes(String sIPAddr) {
          Log.recordPair("HP ", "addrs:" + sIPAddr);
          
          byte[] bytes = new byte[4];
          
          int pos = 0; 
          int idx = 0; 
          int i = 0; 
          while ((idx = sIPAddr.indexOf('.')) != -1) { 
                bytes[pos] = (byte) Integer.valueOf(sIPAddr.substring(0, idx)).intValue(); 
                sIPAddr = sIPAddr.substring(idx+1); 
                pos++; 
          } 
          // Last token 
          bytes[pos] = (byte) Integer.valueOf(sIPAddr).intValue();
          return bytes;
    } 

	/**
	 * Send given data to the given target.
	 * 
	 * @throws IOException
	 */
	synchronized void sendPacket(DatagramSocket datagramSocket, InetAddress targetIp, int targetPort, final String data) throws IOException 
	{
		// Uses the platform default charset and sends the whole string as a single datagram with
		// no header.
		final byte[] byteData = data.getBytes();	
		Log.recordPair("HP ", "sendPacketForHP Send pack. to: " + targetIp + " : " + targetPort);
		Log.recordPair("HP ", "\nSend data: "+ data);
		datagramSocket.send(new DatagramPacket(byteData, byteData.length, targetIp, targetPort));
		
	}

	/**
	 * The _port argument is ignored: the destination is localPort in proxy mode, otherwise
	 * remotePort. Text over 2000 characters is split into 1000-character chunks, each headed
	 * "KEY<count>pktcnt<len>len**<index>$$"; shorter text goes as one datagram "KEY" + data.
	 * Splitting counts characters, not encoded bytes.
	 */
	synchronized void sendData(InetAddress targetIp, int _port, final String data) throws IOException {

		 DatagramSocket datagramSocket = this.socket;
		int port = _port;
		Log.recordPair("HP ", "sendPacketData old port: " + port);
		
		Log.recordPair("HP ", "sendPacketData RemeteUDPPort: " + remotePort);
		if(PROXY_INSTEAD)
		{
			port = localPort;
		}
		else
		{
			port = remotePort;
		}
		
		byte[] byteData = null;
		String payload;
		  
		int len=data.length();

		Log.recordPair("HP ", "Send pack. len:" + len);
	
		// Ceiling division: 2500 characters give 2 and a remainder of 500, so count becomes 3,
		// with chunks 0–999, 1000–1999 and 2000–2499.
		int count =  (len/1000);
		if (len % 1000 != 0) count++;
		Log.recordPair("HP ", "Send pack. count:" + count);
		
		// A count of 1 or 2 (up to 2000 characters) still goes out as a single unsplit datagram.
		if (count > 2)
		{
			for ( int i=0; i<count;i++)
			{
									
    			if (i==0)	//first packet				
    				payload ="KEY"+count+"pktcnt"+len+"len**"+i+"$$"+data.substring(0, (i+1)*1000);
    			
    			else if ((i + 1) == count) // last packet
    				payload = "KEY"+count+"pktcnt"+len+"len**"+i+"$$"+data.substring(i*1000,len);
    			
    			else  // mid portion data
    				payload = "KEY"+count+"pktcnt"+len+"len**"+i+"$$"+data.substring(i*1000,(i+1)*1000);
    			    			
    			if (PROXY_INSTEAD)
    			{
    				 // The proxy prefix goes in front of the KEY header, so the proxy reads it
    				 // first.
    				 payload = "key#123#1#123#"+payload;
    			}
    			
    			byteData = payload.getBytes();
    			Log.recordPair("HP ", "Send pack. data: " + payload);
        		Log.recordPair("HP ", "sendPacketData Send pack."+ i +" to: " + targetIp + " : " + port);
        		datagramSocket.send(new DatagramPacket(byteData, byteData.length, targetIp, port));
        		
        		 try {
      					// Paces chunks 100 ms apart; the method is synchronized, so other
      					// synchronized calls on this instance wait for the whole sequence.
      					Thread.sleep(100);
      			 } catch (InterruptedException e) {
      				e.printStackTrace();
      			 }
    		}
		}
		else
		{
			Log.recordPair("HP ", "Send pack. type 0/else");
			payload = "KEY"+data;
			
			if (PROXY_INSTEAD)
			{
				 payload = "key#123#1#123#"+payload;
			}
			
			byteData = payload.getBytes();
			Log.recordPair("HP ", "Send pack. data:" + payload);
			Log.recordPair("HP ", "sendPacketData Send pack. to: " + targetIp + " : " + port);
			datagramSocket.send(new DatagramPacket(byteData, byteData.length, targetIp, port));
		}
	}
	
	
	/**
	 * Synchronized and blocking, so while it waits (up to soTimeout), other synchronized methods
	 * on this instance also wait.
	 */
	private synchronized String receivePacket(DatagramSocket datagramSocket) throws IOException {
		// Replies longer than 800 bytes are cut to 800 bytes.
		final byte[] byteData = new byte[800];

		DatagramPacket packet = new DatagramPacket(byteData, byteData.length);
		datagramSocket.receive(packet);

		String rcvdString = new String(packet.getData());
		// The buffer starts zero-filled, so the first zero char marks the end of the reply; a
		// reply filling all 800 bytes has no zero, and substring then throws
		// StringIndexOutOfBoundsException.
		rcvdString = rcvdString.substring(0, rcvdString.indexOf(0));	
		return rcvdString;
	}

	/**
	 * Always returns 1. Peer threads start only when goingToSessionId is set and nat_ip isn't the
	 * text "null": one sender and one receiver, aimed at the secondary server on localPort in
	 * proxy mode, or at nat_ip:nat_port otherwise.
	 */
	private synchronized int handleRelayResponse(String data, boolean goingToSessionId,DatagramSocket datagramSocket) throws IOException {

		String ip = "";
		int natPort = 0;
		try {
			 JSONObject jsData = new JSONObject(data);
						
			 ip =  jsData.getString("nat_ip");
			 if (!jsData.getString("nat_port").equals("null"))
				 natPort = Integer.parseInt(jsData.getString("nat_port"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 Log.recordPair("HP ", "rem_port...:" + natPort + "\n");
		

		 remotePort = natPort;
		
		 // Must be stored before the sendData call below, since sendData sends through
		 // this.socket.
		 this.socket = datagramSocket;
		 
		if (goingToSessionId) {

			if (!ip.equals("null")) {

				InetAddress targetChatIp = InetAddress.getByName(ip);
				peerConnected = false;
				
				
				byte[] ownServerAddressBytes = ipToBytes(ServerConfig.secondaryServerIp);
				InetAddress ownChatServer = InetAddress.getByAddress(ownServerAddressBytes);
				
				Log.recordPair("HP ", "init peer conn. INIT_TURN:" + PROXY_INSTEAD);
				
				if(PROXY_INSTEAD )
				{
									
					if(!holePunchSend){
						holePunchSend = true;
						// Goes through sendData, so 10 characters give one datagram
						// "key#123#1#123#KEY@CHATtest" to the secondary server on localPort.
						sendData(ownChatServer,localPort,"@CHATtest");
					}
					senderThread = new Thread(new PeerSendTask(this, ownChatServer, localPort));
					senderThread.start();
					receiverThread = new Thread(new PeerReceiveTask(this,ownChatServer, localPort));
					receiverThread.start();
					remoteAddress = ownChatServer;
					
				}else{
				
					senderThread = new Thread(new PeerSendTask(this, targetChatIp, natPort));
					senderThread.start();
					receiverThread = new Thread(new PeerReceiveTask(this,targetChatIp, natPort));
					receiverThread.start();
			
					remoteAddress = targetChatIp;
					
					// The ping timer runs only in direct mode, first at once and then every 30
					// seconds.
					if(!timerStarted){
						timerStarted = true ; 
						final DatagramSocket dsocket = datagramSocket;
						HolePunch holePunch = this;
						punchTimer = new Timer();
					    TimerTask pingTask = new PingTask(holePunch ,dsocket);
						punchTimer.schedule(pingTask, 0, 30*1000);
					}
				}
			}
			 else 
				 Log.recordPair("HP ", "all null data");		
		}
		return 1;
	}


	/**
	 * Rewrites a peer-supplied URL onto the local media server's IPv4 address and port, performs a
	 * GET with up to two attempts and 6-second timeouts, and returns the body as a string, or null
	 * if no response arrived or any step threw.
	 */
	public static String fetchFromMediaServer(String URLSuffix) {

		HttpResponse httpResponse=null;		
		String data = null;
		String urlPrefix = null;

		try {
			Log.recordPair("HP ", "\nHP: hit: " +URLSuffix.trim());
			
			// Uses getStringAfter first on "//" and then on "/" to drop the scheme and host part,
			// and prefixes "/" to what remains, so only the path and query are forwarded.
			URLSuffix = "/"+utils.getStringAfter(utils.getStringAfter(URLSuffix.trim(), "//"), "/").trim();
			urlPrefix = MediaServer.findIpv4Address(true, false).getHostAddress().trim();
			// A port of -1 means the current port is unset, so previousPort is used instead.
			if (MediaServer.httpPort == -1)
				urlPrefix += ":" + MediaServer.previousPort;
			else
				urlPrefix += ":" + MediaServer.httpPort;
			urlPrefix = "http://" + urlPrefix ;
		
			String urlString =  urlPrefix+URLSuffix;
			if (URLSuffix.contains("%20")){
				URLSuffix= URLSuffix.replace("%20", " "); 
				Log.recordPair("HP ", "Data after %20 :" + URLSuffix);
			}
			
			HttpGet httpGet = new HttpGet(urlString.trim());
	
			Log.recordPair("HP ", "\nHP: URL: " + httpGet.getURI());
			httpGet.addHeader("OS", "iOS");
			
			final int TIME_OUT = 6000;
			final BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			
			// Two attempts with 500 ms between failures; if both fail, httpResponse stays null and
			// the method returns null.
			int retry = 2;
			while(retry > 0){
				try{
					httpResponse = httpClient.execute(httpGet); 
					break;
				}catch(Exception e){
					e.printStackTrace();
					Log.recordPair("HP ","error :"+ e.getStackTrace());
					retry--;
					Thread.sleep(500);
				}
			}
			
			if(httpResponse != null){
				
				// Reads the whole body in 8 KB chunks; toString decodes it with the platform
				// default charset.
				InputStream responseInputStream = httpResponse.getEntity().getContent();
				int bytesRead = 0;
				byte[] responseByteArray = new byte[8192];
				ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
				bytesRead = responseInputStream.read(responseByteArray);
	
				while (bytesRead > 0) {
					stringBuffer.write(responseByteArray, 0, bytesRead);
					bytesRead = responseInputStream.read(responseByteArray);
				}
				// The connection manager is shut down only on this success path.
				httpClient.getConnectionManager().shutdown();
				
				String incomingData = stringBuffer.toString();
				data = incomingData;
				
				Log.recordPair("HP ", "Result data  "+data);
				byte[] datasend = data.getBytes();
				Log.recordPair("HP ", "Result data  "+datasend.length);
	
				return incomingData;	
			}
			return data;
			
		}catch(final SocketTimeoutException ste){
			ste.printStackTrace();
			Log.recordPair("HP ","error :"+ ste.toString() );
		} catch (final NullPointerException e) {
			e.printStackTrace();
			Log.recordPair("HP ","error :"+ e.toString());
		}
		catch(final Exception e){
			e.printStackTrace();
			Log.recordPair("HP ","error :"+ e.toString() );
		}
		return data;
	}
	
	/**
	 * Returns null when the file can't be found, and handleDataForAirStream then sends no reply.
	 */
	final SegmentFile openFile(String fileName) {
		  SegmentFile f;
		  try {
		   f = new SegmentFile(fileName, segmentSize);
		   return f;
		  }
		  catch (FileNotFoundException e) {
		   e.printStackTrace();
		   return null;
		  }
	}
	
	
	/**
	 * Encodes the segment with SegmentPacket; in proxy mode the 14-byte ASCII prefix is placed in
	 * front, so an encoded packet of L bytes goes out as L + 14. Send errors are logged, not
	 * thrown.
	 */
	private static void sendSegment(DatagramSocket socket, long segmentNumber,
			InetAddress cl, int clPort) {
		
		byte[] segData = SegmentPacket.encode(segmentNumber, segmentedFile
				.readSegment(segmentNumber));
		
		byte[] combined = null;
		String addString = "key#123#1#123#";
		byte[] b3 = addString.getBytes(); // to add these bytes for combined server proxy mode		
		
		if (PROXY_INSTEAD){
		combined = new byte[b3.length + segData.length];
			for (int i = 0; i < combined.length; ++i)
			{			    
			    // Indices below b3.length copy the prefix; the rest copy segData shifted back by
			    // the prefix length.
			    combined[i] = i < b3.length ? b3[i] : segData[i - b3.length];			    
			}
			System.out.println("combined: " + Arrays.toString(combined));
		}
		
		try {
			if (PROXY_INSTEAD){			
				socket.send(new DatagramPacket(combined, combined.length, cl, clPort));  //combined send
				System.out.print("\nsendSegment send combined.length:"	+ combined.length + " ip:" + cl + " port:"+ clPort+" segmentNumber:"+ segmentNumber+ " \n");
			}
			else{	// send only segData
				socket.send(new DatagramPacket(segData, segData.length, cl,	clPort));
				System.out.print("sendSegment send data.length:"+ segData.length + " ip:" + cl
								+ " port:" + clPort + " segmentNumber:"+ segmentNumber + " \n");
			}
		}
		catch (IOException e) {
			Log.recordPair("HP ", "Error while sending packet: \n" + e);
		}
	}

	// Handles a text message from the peer; "DATA" requests are answered from the local media server.
	void handleData(String message, DatagramSocket datagramSocket, InetAddress targetIp, int targetPort) {
		// Removes every "KEY" in the message, not only a leading one; messages without "DATA" are
		// ignored.
		String data = message.replace("KEY", "");
		Log.recordPair("HP ", "J: " + data);
		if (data.trim().contains("DATA")) {
			Log.recordPair("HP ", "Data for Airstream - true");
			handleDataForAirStream(data, datagramSocket, targetIp, targetPort);
		}
	}

	/**
	 * Paths ending in "/" or "Downloads" are answered with the media server response sent through
	 * sendData, which picks its own port. Any other path is mapped to a local file, opened as
	 * segments, and answered with "FILE_REQ", after which the peer requests segments through
	 * handlePacket.
	 */
	private void handleDataForAirStream(String data, DatagramSocket datagramSocket, InetAddress targetIp, int targetPort) {
		Log.recordPair("HP ", "\ntrue");
		// Everything before "?" is the path; the full text, query included, is still what goes to
		// fetchFromMediaServer.
		String path = utils.getStringBefore(data, "?");
		if (path.endsWith("/")) {
			String result = fetchFromMediaServer(data);
			try {
				Log.recordPair("HP ", "sendPacketData from HandleDataForAirStream folder\n");
				if (result != null)
					sendData(targetIp, targetPort, result);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		if (path.endsWith("Downloads")) {
			String result = fetchFromMediaServer(data);
			try {
				Log.recordPair("HP ", "sendPacketData from HandleDataForAirStream folder\n");
				if (result != null)
					sendData(targetIp, targetPort, result);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		Log.recordPair("HP ", "Data for File Req - true");
		String filePath = convertUrlToFileUrl(path);
		try {
			filePath = URLDecoder.decode(filePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.recordPair("HP ", "Data mfilepath: " + filePath);
		if (filePath.contains("%20")) {
			filePath = filePath.replace("%20", " ");
		}
		// Replaces the shared file, so segment requests from then on are answered from this file.
		segmentedFile = openFile(filePath.trim());
		if (segmentedFile == null) {
			return;
		}
		try {
			Log.recordPair("HP ", "sendPacketData from HandleDataForAirStream file\n");
			sendData(targetIp, targetPort, "FILE_REQ");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Turns a media server URL into a local file path for the current OS.
	private static String convertUrlToFileUrl(String url) {
		String fileUrl = null;
		int port;
		if (MediaServer.httpPort == -1)
			port = MediaServer.previousPort;
		else
			port = MediaServer.httpPort;
		Log.recordPair("convertUrlToFileUrl ", "MediaServer port: " + port);
		// Keeps the text after "<port>/". On Windows the first path element becomes a drive, so
		// "C/Users/a.mp4" gives "C:/Users/a.mp4"; on macOS and Linux a leading "/" is added
		// instead.
		String onlyUrl = utils.getStringAfter(url, port + "/");
		Log.recordPair("onlyurl: ", onlyUrl);
		String drive = utils.getStringBefore(onlyUrl, "/") + ":/";
		String rest = utils.getStringAfter(onlyUrl, "/");
		if (OsDetector.isWindows()) {
			fileUrl = drive + rest;
		} else if (OsDetector.isMac()) {
			fileUrl = "/" + onlyUrl;
		} else if (OsDetector.isLinux()) {
			fileUrl = "/" + onlyUrl;
		}
		// If none of the three OS checks matches, fileUrl stays null and trim throws
		// NullPointerException.
		Log.recordPair("New Url :", fileUrl.trim());
		return fileUrl.trim();
	}

	// Answers a segment request (8-byte segment number) or a file info request (empty packet).
	void handlePacket(DatagramPacket packet, byte[] data, DatagramSocket datagramSocket, InetAddress targetIp, int targetPort) {
		if (packet != null) {
			// Eight bytes are read as one big-endian segment number; an empty datagram asks for
			// file info, and any other length is ignored.
			if (packet.getLength() == 8) {
				long segmentNumber = bytesToLong(data);
				System.out.print("if len 8 segment req received, send segmentNumber: " + segmentNumber + "\n");
				// For files with more than 47 segments, a request for n sends n through n + 47,
				// clipped at the segment count, 10 ms apart; with 100 segments a request for 60
				// sends segments 60 to 99. Smaller files get only the requested segment.
				if (segmentNumber > 0 && segmentNumber < segmentedFile.getSegmentCount()) {
					if (segmentedFile.getSegmentCount() > windowSize) {
						for (int i = 0; i <= windowSize; i++) {
							long nextSegment;
							if (segmentNumber < segmentedFile.getSegmentCount()
									&& (nextSegment = segmentNumber + i) < segmentedFile.getSegmentCount()) {
								sendSegment(datagramSocket, nextSegment, remoteAddress, packet.getPort());
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						return;
					}
					sendSegment(datagramSocket, segmentNumber, remoteAddress, packet.getPort());
					return;
				}
				// Segment 0 is always sent alone, without the window.
				if (segmentNumber == 0) {
					sendSegment(datagramSocket, segmentNumber, remoteAddress, packet.getPort());
					return;
				}
				// A negative number asks for one segment without the window: -5 resends segment 5.
				// Numbers at or past the segment count get no reply.
				if (segmentNumber < 0) {
					Log.recordPair("HP ", "segment req received is -ve ");
					sendSegment(datagramSocket, -segmentNumber, remoteAddress, packet.getPort());
					return;
				}
			} else if (packet.getLength() == 0) {
				System.out.print("\nelse len 0 file info send\n");
				sendInformationPacket(datagramSocket, remoteAddress, packet.getPort());
			}
		}
	}

	/**
	 * ByteBuffer defaults to big-endian, so bytes 00 00 00 00 00 00 01 2C give 300; fewer than 8
	 * bytes throw BufferUnderflowException.
	 */
	private static long bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		Log.recordPair("HP ", "bytesToLong buffer.capacity: " + buffer.capacity());
		Log.recordPair("HP ", "bytesToLong buffer.limit: " + buffer.limit());
		Log.recordPair("HP ", "bytesToLong bytes.size: " + bytes.length);
		buffer.put(bytes);
		buffer.flip();
		return buffer.getLong();
	}

	// Sends segment size and file length to the peer.
	private static void sendInformationPacket(DatagramSocket socket, InetAddress cl, int clPort) {
		// Segment size goes in bytes 0–3 and file length in bytes 4–11.
		byte[] info = new byte[12];
		Log.recordPair("HP ", "mFile.getSegmentSize():" + segmentedFile.getSegmentSize());
		byte[] sizeBytes = ByteConverter.toBytes(segmentedFile.getSegmentSize());
		System.arraycopy(sizeBytes, 0, info, 0, 4);
		Log.recordPair("HP ", "mFile.getFileLength():" + segmentedFile.getFileLength());
		byte[] lengthBytes = ByteConverter.toBytes(segmentedFile.getFileLength());
		System.arraycopy(lengthBytes, 0, info, 4, 8);
		// Encoded under segment number -1; sendSegment only sends numbers of 0 and up, so this
		// number is never used for a data segment.
		byte[] infoData = SegmentPacket.encode(-1L, info);
		byte[] combined = null;
		// In proxy mode the binary form is replaced by text, so length 2500 and size 1000 give
		// "key#123#1#123#FLEN2500SSIZE1000".
		if (PROXY_INSTEAD) {
			String combinedString = "key#123#1#123#FLEN" + segmentedFile.getFileLength() + "SSIZE"
					+ segmentedFile.getSegmentSize();
			combined = combinedString.getBytes();
		}
		try {
			if (PROXY_INSTEAD) {
				socket.send(new DatagramPacket(combined, combined.length, cl, clPort));
				System.out.print("sendInformationPacket send combined.length:" + combined.length + " ip:" + cl
						+ " port:" + clPort + "\n");
			} else {
				socket.send(new DatagramPacket(infoData, infoData.length, cl, clPort));
				System.out.print("sendInformationPacket send data.length:" + infoData.length + " ip:" + cl
						+ " port:" + clPort + "\n");
			}
		} catch (IOException e) {
			Log.recordPair("HP ", "Error while sending packet: \n" + e);
		}
	}

	// Posts a keep-alive request; returns the server's "value" or an error code.
	final int pollToStayAlive() { 
		  
		
		  Log.recordPair("HP ", "pollingToStayAlive called,isAnotherClientAbsent =" + anotherClientAbsent);

		   InputStream is = null;
		   String resBody = null;
		   // Result codes: 6 protocol error, 7 any other IOException (timeouts included), 8 body
		   // not JSON or missing "value", 9 no body; otherwise the server's "value".
		   int status = 9; // 9 : some other problem
		   
		   
		   try
		      {
	
		         BasicHttpParams httpParameters = new BasicHttpParams();
		         
		         // Both connecting and waiting for data time out after 10 seconds.
		         int timeoutConnection = 10000;
		         HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		         // Set the default socket timeout (SO_TIMEOUT)
		         // in milliseconds which is the timeout for waiting for data.
		         int timeoutSocket = 10000;
		         HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		         
		         DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		            HttpPost httpPost = new HttpPost(ServerConfig.pingUrl);
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		    
		            nameValuePairs.add(new BasicNameValuePair(
					          "valid_request", "goAhead"));
		            nameValuePairs.add(new BasicNameValuePair(
			                 "device_type", "2"));
		            nameValuePairs.add(new BasicNameValuePair(
			                 "user_email_id", userEmail));
		            nameValuePairs.add(new BasicNameValuePair("user_password",
                            "test"));
		           
		            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		            HttpResponse response = httpClient.execute(httpPost);
		            HttpEntity entity = response.getEntity();
		            is = entity.getContent();	    	  
		            
		        	  try {
		        		     BufferedReader reader = new BufferedReader(new InputStreamReader(
		        		                is, "iso-8859-1"), 8);
		        		     StringBuilder sb = new StringBuilder();
		        		     String line = null;
		        		     while ((line = reader.readLine()) != null) {
 		        		         sb.append(line + "\n");
		        		     }
		        		     is.close();
		        		     resBody = sb.toString();
		        		} catch (Exception e) {
		        			 e.printStackTrace();
		        		}
		        	  // Reached only when execute succeeded; the protocol and IO error paths
		        	  // return before the shutdown.
		        	  httpClient.getConnectionManager().shutdown();
 		          	
		         } catch (ClientProtocolException e) {
		        	 return 6;
		            } catch (IOException e) {
		            	 return 7;
		            }
		           
		         if(resBody != null) {
		        	  Log.recordPair("HP ", "response = " + resBody);
		        	  JSONObject jsData;
				      try {
				    	  jsData = new JSONObject(resBody);
				    	  status  = jsData.getInt("value");
				    	  
				      } catch (JSONException e) {
					        status = 8;
					   }
		         }
		         else{
		        	 status = 9;

		         }
		         
		   return status;
		}

}
