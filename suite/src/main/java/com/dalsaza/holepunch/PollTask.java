package com.dalsaza.holepunch;

import com.dalsaza.mediaserver.Log;

import org.json.JSONException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.TimerTask;

/**
 * Timer task that polls the server through pollToStayAlive and acts on the returned code using
 * static flags shared on HolePunch. Codes 1 and 2 start a connect on a fresh socket, but only
 * while pollingEnabled is false. Codes 3 and 4 clear that flag, stop the punch timer if it was
 * started, and set peerConnected, which ends the PeerReceiveTask loop. Codes 0 and 5 to 9 are only
 * logged, and any other value is ignored.
 */
final class PollTask extends TimerTask{
	private HolePunch manager;
	
	PollTask(HolePunch h) {
		manager = h;
	}
	
	@Override
	public final void run() {
		int result = manager.pollToStayAlive();
		Log.recordPair("HP ", "polling response value: " +result);
		if(result == 0) {
			Log.recordPair("HP ", "polling response msg: ACK_LOCAL initiate local http Airstream i.e do nothing, client present");
		} else if(result == 1) {
			// The flag is set before connecting, so later polls returning 1 or 2 skip this, even
			// after a failed attempt, until code 3 or 4 clears it.
			if(HolePunch.pollingEnabled == false) {
				HolePunch.pollingEnabled = true;
				try {
					// A new socket on an ephemeral port is opened for every connection attempt.
					DatagramSocket udpsocket=new DatagramSocket();
					manager.connect(true, udpsocket, false);
                } catch (SocketTimeoutException e) {
                    Log.recordPair("HP ", "Timeout occured... Try again?");
                } catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if(result == 2) {// TURN
			Log.recordPair("HP ", "polling response msg: ACK_TURN initialize TURN client present");
			if(HolePunch.pollingEnabled == false) {
				HolePunch.pollingEnabled = true;
				// PROXY_INSTEAD is set only for code 2; code 1 leaves it unchanged.
				HolePunch.PROXY_INSTEAD = true;
				try {
					DatagramSocket udpsocket=new DatagramSocket();
					manager.connect(true, udpsocket, false);
				} catch (SocketTimeoutException e) {
					Log.recordPair("HP ", "Timeout occured... Try again?");
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.recordPair("HP ", "already initiated HP... ");
			}
		} else if(result == 3) {
			HolePunch.pollingEnabled = false;
			// timerStarted guards the cancel, and it is reset below, so a later 3 or 4 does not
			// cancel the timer again.
			if(HolePunch.timerStarted == true){
				try {
					// cancel discards the timer's scheduled tasks and purge clears them from its
					// queue; a cancelled Timer cannot be scheduled again.
					HolePunch.punchTimer.cancel();
					HolePunch.punchTimer.purge();
					Log.recordPair("HP ", "mTimerForUDPAlive.cancel() purge()");
				} catch(Exception e) {
					Log.recordPair("HP", "mTimerForUDPAlive cancel error");
					e.printStackTrace();
				}
				HolePunch.timerStarted = false;
			}
			HolePunch.peerConnected = true;
		}else if(result == 4) { // mobile timed out, close connection
			Log.recordPair("HP ", "polling response msg: server response mobile time out, close connection");
			// Code 4 tears down exactly as code 3 does.
			HolePunch.pollingEnabled = false;
			if(HolePunch.timerStarted == true){
				try {
					HolePunch.punchTimer.cancel();
					HolePunch.punchTimer.purge();
					Log.recordPair("HP ", "mTimerForUDPAlive.cancel() purge()");
				} catch(Exception e) {
					Log.recordPair("HP", "mTimerForUDPAlive cancel error");
					e.printStackTrace();
				}
				HolePunch.timerStarted = false;
			}
			HolePunch.peerConnected = true;
		} else if(result == 5) { // DB error or no client
			Log.recordPair("HP ", "polling response msg: DB error or no client absent");
		} else if(result == 6) { // Server response problem
			Log.recordPair("HP ", "polling response msg: Server Not Responding Try later Exception");
		} else if(result == 7) { // other exception is responded
			Log.recordPair("HP ", "polling response msg: other Exception");
		} else if(result == 8) { // JSONException is responded
			Log.recordPair("HP ", "polling response msg: JsonException");
		} else if(result == 9) { // response null from server
			Log.recordPair("HP ", "polling response msg: response null from server");
		}
	}
}
