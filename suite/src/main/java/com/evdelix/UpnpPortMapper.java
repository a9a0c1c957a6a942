/*
 * Opens a port on a UPnP internet gateway found on the local network. mapPort runs discovery and
 * keeps the first device found. It picks a port from 8082 upward that the gateway has not mapped
 * and that InternetConnection reports as forwardable. It then maps that port for TCP and UDP to
 * the local IPv4 address. The gateway and port stay in one shared instance, so removeMappings
 * deletes what mapPort last set and returns false before any gateway is found.
 */
package com.evdelix;

import com.dalsaza.mediaserver.InternetConnection;
import com.dalsaza.mediaserver.Log;
import com.dalsaza.mediaserver.MediaServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

public final class UpnpPortMapper {

	    private InternetGatewayDevice gateway;
	  
	    /**
	     * The last port chosen by mapPort, which removeMappings deletes; it is 8082 until a port
	     * is chosen.
	     */
	    private int port = 8082;
	    private InetAddress localAddress;
		
	    private static UpnpPortMapper instance=null;

	    /**
	     * Creates the shared instance on the first call and returns that same one afterwards.
	     */
	    public static UpnpPortMapper getInstance(){
	    	if(instance==null){
	    		instance=new UpnpPortMapper();
	    	}
	    	
	    	return instance;
	    }
	    private UpnpPortMapper() {
	       
	    }

		public final void setEnabled(boolean enabled) {
	    }

		/**
		 * Returns the mapped port, or -1 when no gateway is found, no port can be chosen, or
		 * either mapping fails.
		 */
		public final int mapPort() {
	      boolean found = false;
	      try {
	    	  InternetGatewayDevice[] devices;
	    	  
	    	  // Discovery is called with 5000 as its timeout. A null result logs an error, and an
	    	  // empty array leaves found false.
	    	  if ( (devices =InternetGatewayDevice.getDevices(5000)) !=null ) {
	    	      Log.logInfo();
	    	    
	    	      if ( devices.length > 0 && devices[0] != null )
	    	      {
	    	        gateway =devices[0];
	    	        found = true;
	    	      }
	    	  }else
	    	  {
	    	      Log.logError();
	    	  }
	      } catch (IOException e) {

	        Log.logError();
	      }
	    
	      if (found) {
	    	  Log.logInfo();
	    	  Log.logInfo();
	        port = findFreePort();
	        if (port != -1) {
	          if (addMappings()) {
				Log.logInfo();

	            return port;
	          } else {
	            return -1;
	          }
	        }
	        else {
	          Log.logError();
	          return -1;
	        }
	      }
	      else {
	        Log.logError();
	        return -1;
	      }
	    }
	    /**
	     * Finds a port that is not yet mapped on the gateway and is available
	     * for port forwarding.
	     *
	     * @return the port, or -1 if the gateway or its mappings could not be queried
	     */
	    @SuppressWarnings("unchecked")
		private int findFreePort() {
	        // Declared before the gateway check, so with no gateway the method returns -1 without
	        // querying anything.
	        int port = 8082; // start at AIRSTREAM default port
	        Collection<PortMappingEntry> mappings = null;

	        if (gateway == null) { // no gateway found
				return -1;
			}
		
	    	try {
	    		
	    		MappingsFetcher mfetcher = new MappingsFetcher(gateway, 500);
	    			
	    			mappings = mfetcher.fetch();
				Log.logInfo();

	       }
	       catch(MappingException e) {
				Log.logError();
				return -1;
	       
	       }

	        List<PortMappingEntry> mmap = new ArrayList<PortMappingEntry>();
	        List<Integer> freePorts = new ArrayList<Integer>();
	        // With no existing mappings, the gateway list is skipped and
	        // InternetConnection.findAvailablePort picks the port starting at 8082.
	        if(mappings==null || mappings.size()==0){
	        	port = InternetConnection.findAvailablePort(port);
				Log.logInfo();
				return port;

	        }
	        mmap.addAll(mappings);
	        
	        for (int k = 0; k < mmap.size(); k++) {
	          freePorts.add(mmap.get(k).getPort());
	        }
	        // Scans upward, skipping ports the gateway already maps and ports not reported
	        // forwardable. For example, with 8082 and 8083 mapped, 8084 is checked next and
	        // returned if forwardable. The loop ends only when a port qualifies.
	        while(true){
	        if(freePorts.contains(Integer.valueOf(port))){
	          
	          port++;
	        }else if(InternetConnection.isPortForwardAvailable(port)){
				Log.logInfo();

	        	break;
	        }else{
				Log.logInfo();

	        	port=port+1;
	        }
	        
	        }
	        
	     	return port;
	    }

	    /**
	     * Maps the same external and internal port to the local IPv4 address with lease 0. Returns
	     * true only when the gateway maps both, false when it refuses or fails either.
	     */
	    private boolean addMappings() {

			if (gateway == null) { // no gateway found
				return false;
			}

			try {
				// Looked up once and kept; the address sent to the gateway comes from getLocalIp.
				if (localAddress == null) {
					localAddress = InetAddress.getLocalHost();
				}

				try {

					boolean mapped = gateway.addPortMapping(
							"MyAirStreamPort" + System.currentTimeMillis() + "1",
							"TCP", null, port, getLocalIp(), port, 0);
					// The UDP mapping is still attempted after a refused TCP one, and &= makes the
					// result true only if both return true.
					mapped &= gateway.addPortMapping(
							"MyAirStreamPort" + System.currentTimeMillis() + "1",
							"UDP", null, port, getLocalIp(), port, 0);
					Log.logInfo();
					return mapped;

				} catch (Exception ex) {

					Log.logError();
					return false;
				}

			} catch (IOException e) {
				Log.logError();
				return false;
			} 
		}
		public final boolean removeMappings() { 
			if(gateway==null){ 
				return false; 
			}
			try {
				// If deleting the TCP mapping throws, the UDP delete is skipped and false is
				// returned.
				gateway.deletePortMapping(null, port, "TCP");
				gateway.deletePortMapping(null, port, "UDP");
				Log.logInfo();
				
				 return true;
			} catch (UPNPResponseException e) {
				Log.logError();
				return false;
			} catch (IOException e) {
				Log.logError();
				return false;
			}  

		}  

		/**
		 * @return private Ip address
		 */
		private static String getLocalIp() { 
			InetAddress local_Host_Address = null;
			try {
				// The IPv4 address found here becomes the internal client of both mappings.
				local_Host_Address = MediaServer.findIpv4Address(true, false); 
			} catch (SocketException e) {

				e.printStackTrace();
			}  
			String ip = local_Host_Address.getHostAddress().trim(); 
			Log.logInfo();
			return ip; 
		}
	
}
