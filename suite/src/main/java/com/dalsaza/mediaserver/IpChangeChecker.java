/*
 * Timer task that MediaServer schedules to run at once and then every minute. It reads the local
 * and external IPs that the constructor saved to disk into the server's fields and looks both
 * addresses up again. When either one differs, it asks ServerClient to update the registration
 * with mappedPort.
 */
package com.dalsaza.mediaserver;

import java.io.FileNotFoundException;
import java.util.TimerTask;

final class IpChangeChecker extends TimerTask{
	private MediaServer mediaServer;
	private final String email;
	private final String password;

	IpChangeChecker(MediaServer mediaServer,String email,String password) {
		this.mediaServer=mediaServer;
		this.email=email;
	    this.password=password;
	}

	// -- Will run in own thread
	@Override
	public final void run() {	
		// Every exception is caught and printed, so a failed run does not throw out of the task
		// and stop the Timer that repeats it.
		try {
			mediaServer.savedLocalIp=FileUtils2.getInstance().readFirstToken(mediaServer.getDataPath());
			mediaServer.savedExternalIp=FileUtils2.getInstance().readFirstWord(mediaServer.getExtrnDataPath());
			new StringBuilder("saved local ip =").append(mediaServer.savedLocalIp).append(" currentip=").append(mediaServer.getLocalIp());
			Log.debug();
			new StringBuilder("saved extrn ip =").append(mediaServer.savedExternalIp).append(" currentip=").append(mediaServer.getExternalIp());
			Log.debug();
			
			// Re-registers when the local or the external IP no longer matches. Each getter call
			// queries the network again.
			if(!(mediaServer.savedLocalIp.equals(mediaServer.getLocalIp()) && mediaServer.savedExternalIp.equals(mediaServer.getExternalIp()))){
				boolean registered = ServerClient.getInstance().updateServerIp(email, password, 0, MediaServer.mappedPort);
				if(registered)
				{
					Log.info("MediaServer Reconnected");
				}else{
					Log.info("MediaServer error while connecting to server");
				}
				
				
			}
			else
			{
				Log.trace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
