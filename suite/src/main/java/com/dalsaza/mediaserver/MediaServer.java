/*
 * Starts the media server and keeps its address registered. The constructor picks free HTTP and
 * discovery ports and starts the tray manager and MediaHttpServer. Unless default credentials are
 * used, it then registers with ServerClient, tries a UPnP port mapping, restarts on the mapped
 * port and registers again. It saves the local and external IPs to files, which IpChangeChecker
 * later compares with fresh getLocalIp and getExternalIp lookups. Ports and the tray manager are
 * static, so a new instance replaces the previous one's.
 */
package com.dalsaza.mediaserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import com.dalsaza.airstream.httpserver.MediaHttpServer;
import com.dalsaza.mediaserver.launcher.ServerLauncher;
import com.evdelix.UpnpPortMapper;

public class MediaServer {
	
	private static int discoverPort = 0;
	public static int httpPort = 0;
	private InetAddress localAddress;
	public static String macAddress;
	private String localIp;
	private  String externalIp;
	private static TrayManager discoverService;
	private static KeyValue mediaInfo;
	private static String mediaPath;
	/**
	 * Filled only by IpChangeChecker, from the files the constructor writes.
	 */
	String savedLocalIp;
	String savedExternalIp;
	/**
	 * -1 until a UPnP mapping succeeds; IpChangeChecker registers with this value rather than
	 * httpPort.
	 */
	public static int mappedPort = -1;
	/**
	 * Locally bound HTTP port, kept so httpPort can be put back when mapping returns -1.
	 */
	public static int previousPort=0;
	
	/**
	 * When useDefaultCredentials is true, hole punching, registration, UPnP mapping and the IP
	 * checker are all skipped.
	 */
	MediaServer(final String email, final String password, boolean useDefaultCredentials) {
		try {
			// Waits two seconds before choosing ports; an interrupt only shortens the wait.
			Thread.sleep(2000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		httpPort = 8082;			
		httpPort = InternetConnection.findAvailablePort(httpPort);
		// The discovery search starts one above the HTTP port found, e.g. 8083 when 8082 is free.
		// These assignments replace any ports set by parseArguments.
		discoverPort = InternetConnection.findAvailablePort(httpPort + 1);
		Log.debug();
		
		// The static field may hold an earlier instance's manager, whose icon is removed before it
		// is replaced.
		if (discoverService != null) {
			discoverService.removeTrayIcon();
		}
		
		discoverService = new TrayManager();
		
		if(MediaHttpServer.instance!=null)
			MediaHttpServer.instance.stop();
		
		MediaHttpServer.startServer(httpPort, MediaServerWindow.getBlockedPaths(), MediaServerWindow.getFilePaths());
		Singleton.getInstance();
		MediaHttpServer.setFlag(false);
		// The auth token is the email and password joined with no separator.
		MediaHttpServer.setAuthToken(email + password);
		
		Log.info("mediaserverServer Started");
		//Assume that the path doesn't contain backslash as separator
		mediaPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile().replace("%20", " ");
		Log.debug();
				
		mediaInfo = new KeyValue(this.getClass().getPackage().getSpecificationVersion(), FileHashUtil.fileMd5(mediaPath), this.getClass().getPackage().getSpecificationTitle());
		
		if (useDefaultCredentials == false && AirstreamWeb.offlineMode == false) {
			// Hole punching also needs offline mode to be off, unlike the registration below.
			new Thread(new HolePunchTask(this,email)).start();
		}
		
		if (useDefaultCredentials == false) {
			// -- keep trying to notify the server
			for (int registering = 10; registering > 0; --registering) {
				boolean registered = ServerClient.getInstance().updateServerIp(email, password, 0, httpPort);				
								
				if (registered == true) {
					break;
				}
				
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
						
		}
		
		if (useDefaultCredentials == false) {
			Log.debug();
			Log.info("    Airstream Port Forwording Starts   ");
			Log.debug();
			try {
				// mapPort is called after a one-second sleep, without waiting for this thread to
				// finish.
				Thread upnp = new Thread(new UpnpStartTask(this));
				upnp.start();
			} catch (Exception e) {
				Log.info("Upnp Service start fail");
				e.printStackTrace();
			}
						
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			previousPort=httpPort;
			
			mappedPort = UpnpPortMapper.getInstance().mapPort();
			httpPort=mappedPort;
			
			// Without a mapping, reachability decides the outcome. If online, equal local and
			// external IPs turn the mapper off. If offline, a dialog is shown and the process
			// exits with status 0, skipping all later setup.
			if(mappedPort==-1)
			{
				Log.info("Invalid port -1");
				if(InternetConnection.isInternetReachable())
				{
					String networkType=getNetworkType();
					if(networkType.equals("Dongle")){
						Log.info("NetworkType: Dongle or Singal Ethernet -- (No Router Present)");
						Log.debug();
						UpnpPortMapper.getInstance().setEnabled(false);
					}else{
						Log.info("NetworkType: Router --(No Dongle or Singal Ethernet Present 1) dialog shown.");
						Log.debug();
					}
				}else{
					String message="No Internet Connection Available.";
			        String title="Airstream";
			        Boolean useIcon=true;
			        if(useIcon){
						ImageIcon icon=new ImageIcon(
			            		this.getClass().getResource("/com/dalsaza/mediaserver/res/alert.png"));
			            JOptionPane.showMessageDialog(null, message,
			                title, JOptionPane.INFORMATION_MESSAGE,
			                icon);
			        }else{
			            JOptionPane.showMessageDialog(null, message,
			                title, JOptionPane.INFORMATION_MESSAGE);
			        }
			    Log.info("NetworkType: No Internet Connection Available.");
				System.exit(0);
			}
		}
			Log.debug();
			Log.info("    Airstream Port Forwording end        ");
			Log.debug();
			
			// A successful mapping repeats startup on the mapped port: discovery moves above it,
			// the tray and HTTP server are recreated, mediaInfo is rebuilt and registration
			// retries with mappedPort.
			if(mappedPort!=-1)
			{
				Log.info("mHttpServerPort="+httpPort);
				discoverPort = InternetConnection.findAvailablePort(httpPort + 1);
				Log.info("mDiscoverPort="+discoverPort);
				
				if (discoverService != null) {
					discoverService.removeTrayIcon();
				}
				
				discoverService = new TrayManager();
				
				if(MediaHttpServer.instance!=null)
					MediaHttpServer.instance.stop();
				
				MediaHttpServer.startServer(httpPort, MediaServerWindow.getBlockedPaths(), MediaServerWindow.getFilePaths());
				Singleton.getInstance();
				MediaHttpServer.setFlag(false);
				MediaHttpServer.setAuthToken(email + password);
				
				Log.info("mediaserverServer Started with new port");
				//Assume that the path doesn't contain backslash as separator
				mediaPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile().replace("%20", " ");
				Log.debug();
							
				mediaInfo = new KeyValue(this.getClass().getPackage().getSpecificationVersion(), FileHashUtil.fileMd5(mediaPath), this.getClass().getPackage().getSpecificationTitle());
				Log.debug();
				
				if (useDefaultCredentials == false) {
					// -- keep trying to notify the server
					for (int registering = 10; registering > 0; --registering) {
						boolean registered = ServerClient.getInstance().updateServerIp(email, password, 0, mappedPort);				
										
						if (registered == true) {
							break;
						}
						
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
								
				}
			}
			
			// Restores the locally bound port so a failed mapping does not leave httpPort at -1.
			if(mappedPort==-1)
				httpPort=previousPort;
			
			// These files are the baseline IpChangeChecker compares against; write failures are
			// only printed.
			try {
				FileUtils2.getInstance().writeTextFile(getLocalIp(),getDataPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			try {
				FileUtils2.getInstance().writeTextFileUtf8(getExternalIp(),getExtrnDataPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			if (useDefaultCredentials == false) {
				Timer timer = new Timer();
			    // Runs the first check at once, then every 60000 ms. new Timer() starts a
			    // non-daemon thread, which keeps the JVM alive.
			    timer.schedule(new IpChangeChecker(this,email,password), 0, 60000); 
			}
		}
		
		if (OsDetector.isWindows()) {
			try {
				// A standby timeout of 0 disables standby on AC power; a failure to launch the
				// command is ignored.
				Runtime.getRuntime().exec("POWERCFG -change -standby-timeout-ac 0");
			} catch (IOException e) {
			}
		}else{
			// On other systems the launcher runs on the constructing thread.
			ServerLauncher sl=new ServerLauncher(); 
			sl.run();
		}
		Properties configFile = null;
		try {
			configFile = new java.util.Properties();
            // The file is read only to log its AIRSTREAM_SUITE_VERSION entry; an IOException is
            // swallowed.
            InputStream config = ClassLoader.getSystemResourceAsStream("urlConfig.properties");
            configFile.load(config);
            config.close();
            String version1 = configFile.getProperty("AIRSTREAM_SUITE_VERSION");
            Log.info(version1);
			} catch (IOException e) {
		}
		
		
	}
	
	public static String getDataPath() {
		// The path ends in two separators because of the empty segment. IpChangeChecker reads the
		// saved local IP from here.
		return (System.getProperty("user.home") + File.separator + "Airstream"
				+ File.separator + (".localpi" + "yM") + File.separator + "" + File.separator);
	}
	
	public static String getExtrnDataPath() {
		// Same layout as getDataPath, used for the saved external IP.
		return (System.getProperty("user.home") + File.separator + "Airstream"
				+ File.separator + (".extrn" + "piyM") + File.separator + ""+File.separator);
	}
	
	
	static void parseArguments(String[] args) {
		// More than three arguments, or any argument that fails its check below, ends the process
		// with status 1.
		if (args.length > 3) {
			Log.trace();
			Log.debug();
			System.exit(1);
		}
			
		for (int ind = 0; ind < args.length; ++ind) {
			if (ind == 0) {
				try {
					// Only checks that the first argument resolves; the address itself is
					// discarded.
					InetAddress ignored = InetAddress.getByName(args[0]);
				} catch (UnknownHostException e) {
					Log.trace();
					Log.debug();
					System.exit(1);
				}
			}
			
			if (ind == 1) {
				try {
					// A non-integer such as "80a" exits with status 1.
					httpPort = Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
					Log.trace();
					Log.debug();
					System.exit(1);
				}
			}
			
			if (ind == 2) {
				try {
					discoverPort = Integer.parseInt(args[2]);
				} catch (NumberFormatException e) {
					Log.trace();
					Log.debug();
					System.exit(1);
				}
			}
		}
	}
	
	//Loops through the network interfaces, returns the first non-loopback IPv4 address and records its interface's MAC address
	public static InetAddress findIpv4Address(boolean searchForLocalHostFirst, boolean searchForIpv6) throws SocketException {
		// Returns the first non-loopback IPv4 address in enumeration order. When none exists it
		// returns null and leaves macAddress unchanged.
		for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
			NetworkInterface current = interfaces.nextElement();
			 
			for (Enumeration<InetAddress> addrs = current.getInetAddresses(); addrs.hasMoreElements(); ) {
				InetAddress addr = addrs.nextElement();
			
				if ((addr.isLoopbackAddress() == false) && (addr instanceof Inet4Address)) {
					byte[] mac = current.getHardwareAddress();
					StringBuilder sb = new StringBuilder();
			        
					if (mac != null) {
						for (int i = 0; i < mac.length; i++) {
							// Negative bytes format as unsigned, so bytes 0, 26, -1 give
							// "00-1A-FF".
							sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
						}		        		
			        } else {
			        	sb.append("UNKNOWN");
			        }
					
			        macAddress=sb.toString();
					return addr;
				}
			}
		}

		return null;
	}

	/**
	 * Refreshes both addresses, then returns "Dongle" when the interface address equals the
	 * external one and "Router" otherwise. A failed lookup is logged, and the comparison uses the
	 * field's current value.
	 */
	private String getNetworkType() {
		try {
			Log.info("myLocal IP   : "+ getLocalIp());
		} catch (Exception e) {
			Log.info("Ip Local: error");
			e.printStackTrace();
		}
		
		try {
			Log.info("myExternal IP :" + getExternalIp());
		} catch (Exception e) {
			Log.info("Ip External: error");
			e.printStackTrace();
		}
		if(localIp.equals(externalIp))
			return "Dongle";
		else
			return "Router";
	
}
	
	/**
	 * Rescans the interfaces on every call, updating localIp and macAddress. If the scan throws,
	 * the previous localAddress is reused.
	 */
	final String getLocalIp () {
		try {
			localAddress = findIpv4Address(true, false);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		 localIp = localAddress.getHostAddress().trim();
		Log.debug();
		return localIp;
	}
	
	public final String getExternalIp() throws IOException {
		String system_url="http://checkip.amazonaws.com";
		URL url = new URL(system_url);

	    BufferedReader in = null;
	    try {
	        in = new BufferedReader(new InputStreamReader(url.openStream()));
	        externalIp =in.readLine();
			Log.debug();
	        return externalIp;
	    } finally {
	        if (in != null)
	            try {
	                in.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	    }

	}
}
