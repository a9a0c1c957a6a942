/*
 * Checks network reachability and probes local ports. isInternetReachable fetches a fixed external
 * web page and returns false on any I/O failure, true otherwise. findAvailablePort and
 * isPortForwardAvailable test a port by binding a ServerSocket and closing it at once, using the
 * two static fields only as scratch holders that each finally block resets to null. main runs the
 * reachability check and discards the result.
 */
package com.dalsaza.mediaserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;

public class InternetConnection {

    private static java.net.ServerSocket myservice;
    private static java.net.ServerSocket myServer;

    public static void main(String[] args) {
        isInternetReachable();
    }

    public static boolean isInternetReachable() {
        try {
            //make a URL to a known source
            URL url = new URL("http://www.google.com/");

            //open a connection to that source
            HttpURLConnection urlConnect = (HttpURLConnection) url
                    .openConnection();

            //trying to retrieve data from the source. If there
            // is no connection, this line will fail
            urlConnect.getContent();
            // Reached only when getContent returned without an I/O exception, which is what makes
            // the method return true below.
            urlConnect.disconnect();

        } catch (UnknownHostException e) {
            Log.logError();
            return false;
        } catch (IOException e) {
            Log.logError();
            return false;
        }
        Log.reset();
        return true;
    }


    public static int findAvailablePort(int port) {
        // The loop exits only through a successful bind. For example, if 8080 is taken and 8081 is
        // free, the first pass bumps port and the second returns 8081.
        while (true) {
            try {
                myservice = new java.net.ServerSocket(port);

                Log.reset();
                break;

            } catch (final java.io.IOException e) {
                Log.logError();
                port++;
            }
            finally {

                // The probe socket is closed right away, so the returned port was only known to be
                // free at the moment it was probed.
                try {
                    if (myservice != null) {
                        myservice.close();
                    }
                } catch (IOException ioe) {
                }
                myservice = null;
            }
        }
        return port;
    }


    public static boolean isPortForwardAvailable(int port) {

        try {
            // A bind failure means the port is in use or not allowed, and the method reports
            // false. The finally block closes the socket before the true result reaches the
            // caller.
            myServer = new java.net.ServerSocket(port);

            Log.reset();
            return true;
        } catch (final java.io.IOException e) {
            return false;
        } finally {

            try {
                if (myServer != null) {
                    myServer.close();
                }
            } catch (IOException ioe) {
            }
            myServer = null;
        }
    }


}
