/*
 * Calls the account backend over HTTP POST. login, logout and updateServerIp each reload their
 * endpoint URLs from urlConfig.properties on the classpath. Each then posts a UTF-8 form carrying
 * valid_request and device fields, reads the whole response body as ISO-8859-1 text, and takes an
 * integer errorCode from it as JSON. Failures are handled differently: login shows an error dialog
 * and ends the process, while the other two collapse every outcome into a boolean. The properties
 * and URL fields are shared state and are overwritten on each call.
 */
package com.dalsaza.mediaserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class ServerClient {

    /** The url config. */
    private Properties urlConfig;

    /** The login url. */
    private String loginUrl;

    /** The logout url. */
    private String logoutUrl;

    /** The update ip url. */
    private String updateIpUrl;

    /** The instance. */
    private static ServerClient instance = null;

    /**
     * Gets the single instance of ServerClient.
     *
     * @return single instance of ServerClient
     */
    public static ServerClient getInstance() {
        // Created on first call; every later call returns the same object.
        if (instance == null) {
            instance = new ServerClient();
        }
        return instance;
    }

    /**
     * Instantiates a new server client.
     */
    private ServerClient() {
    }

    /**
     * Login.
     *
     * @param emailId the email id
     * @param password the password
     * @return the error code returned by the server
     */
    public final int login(final String emailId, final String password) {

        // Declared outside the try blocks because the response stream and body are used by the
        // later read and parse steps.
        HttpResponse httpResponse = null;
        HttpEntity httpEntity = null;
        InputStream is = null;
        String result = null;

        try {
            // Must run before the HttpPost is built, since it fills loginUrl.
            loadUrlConfig();
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is
            // established.
            // The default value is zero, that means the timeout is not
            // used.
            int timeoutConnection = 10000;
            // Both 10-second limits apply only to this login client; logout and updateServerIp
            // build clients with default parameters.
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(loginUrl);

            Log.reset();


            final List<NameValuePair> nameValuePairs = new ArrayList<>(5);

            nameValuePairs.add(new BasicNameValuePair("valid_request",
                    "goAhead"));

            nameValuePairs.add(new BasicNameValuePair("device", "PC"));
            nameValuePairs.add(new BasicNameValuePair("user_email_id",
                    emailId));

            nameValuePairs.add(new BasicNameValuePair("user_password",
                    password));
            // getSuiteVersion re-reads the properties file and replaces urlConfig again.
            nameValuePairs.add(new BasicNameValuePair("pc_suite_version",
                    getSuiteVersion()));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();

        } catch (final ClientProtocolException e) {
            showErrorDialog("Server Not Responding Try later",
                    "Unable to connect to server");
            // Exits the JVM with status 0 once the modal dialog is dismissed, so login never
            // returns after a network failure.
            System.exit(0);
        } catch (final IOException e) {
            showErrorDialog("Server Not Responding Try later",
                    "Unable to connect to server");
            System.exit(0);
        }

        try {
            // Each line gets a newline appended, so the body ends with trailing whitespace; the
            // JSON parser tolerates this.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (final Exception e) {
            Log.reset();
        }

        if (result != null) {
            Log.reset();
        }

        // parse json data
        int errorCode = -1;
        final JSONObject obj;
        try {
            // A null result makes the parser throw NullPointerException, and a missing or
            // non-integer errorCode throws JSONException; both are caught.
            obj = new JSONObject(result);
            errorCode = obj.getInt("errorCode");

        } catch (final JSONException | NullPointerException e) {
            showErrorDialog("Server Not Responding Try later",
                    "Unable to connect to server");
            System.exit(0);
        }
        // A parse failure never reaches this point, because that path exits; the caller receives
        // the server's own errorCode.
        return errorCode;
    }

    /**
     * Logout.
     *
     * @return true, if successful
     */
    public final boolean logout() {

        HttpResponse response = null;
        HttpEntity entity = null;
        InputStream is = null;
        String result = null;

        // Only indexes 0 and 2 of the credential array are sent, as user name and password.
        final String[] creds = AirstreamWeb.getCredentials();
        final String username = creds[0];
        final String password = creds[2];

        try {
            loadUrlConfig();
            // This client has no connect or read timeout set, unlike the login client.
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(logoutUrl);

            Log.reset();

            final List<NameValuePair> nameValuePairs = new ArrayList<>(5);

            // Building post parameters
            nameValuePairs.add(new BasicNameValuePair("valid_request",
                    "goAhead"));
            nameValuePairs.add(new BasicNameValuePair("user_email_id",
                    username));
            nameValuePairs.add(new BasicNameValuePair("device", "PC"));
            nameValuePairs.add(new BasicNameValuePair("user_password",
                    password));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            response = httpClient.execute(httpPost);
            entity = response.getEntity();
            is = entity.getContent();

        } catch (final ClientProtocolException e) {
        } catch (final IOException e) {
            // On a ClientProtocolException the empty handler above falls through with is still
            // null. Reading then fails, result stays null, and the parse step returns false.
            return false;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (final Exception e) {
            Log.reset();
        }

        if (result != null) {
            Log.reset();
        }

        // parse json data
        int errorCode;
        final JSONObject obj;
        try {
            obj = new JSONObject(result);
            errorCode = obj.getInt("errorCode");

        } catch (final JSONException | NullPointerException e) {
            return false;
        }
        // Both errorCode 0 and 4 count as a successful logout; any other value, or a body that
        // cannot be parsed, gives false.
        if (errorCode == 0) {
            return true;
        } else if (errorCode == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Update server ip.
     *
     * @param email the user's email
     * @param password the encrypted password
     * @param port the port
     * @param portForward the port forward
     * @return true, if successful
     */
    public final boolean updateServerIp(final String email,
                                        final String password, final int port, final int portForward) {

        HttpResponse response = null;
        HttpEntity entity = null;
        InputStream is = null;
        String result = null;

        try {
            loadUrlConfig();
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(updateIpUrl);

            Log.reset();

            final List<NameValuePair> nameValuePairs = new ArrayList<>(6);

            // Building post parameters
            nameValuePairs.add(new BasicNameValuePair("valid_request",
                    "goAhead"));
            nameValuePairs.add(new BasicNameValuePair("user_email_id",
                    email));
            nameValuePairs.add(new BasicNameValuePair("device", "PC"));
            nameValuePairs.add(new BasicNameValuePair("user_password",
                    password));
            nameValuePairs.add(new BasicNameValuePair("user_ip_address",
                    formatLocalAddress(port)));

            formatLocalAddress(port);
            Log.reset();

            nameValuePairs.add(new BasicNameValuePair("external_ip_address",
                    formatExternalAddress(port)));

            formatExternalAddress(port);
            Log.reset();


            Log.reset();

            // A portForward of -1 is sent as "0"; any other value, including 0, is sent as "1".
            if (portForward == -1) {
                nameValuePairs.add(new BasicNameValuePair("router_port_fwd", "0"));
            }
            else {
                nameValuePairs.add(new BasicNameValuePair("router_port_fwd", "1"));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Making HTTP Request
            response = httpClient.execute(httpPost);
            // Both exception handlers below are empty. After a failure is stays null, result stays
            // null, errorCode stays -1, and the method returns false.
            entity = response.getEntity();
            is = entity.getContent();

        } catch (final ClientProtocolException e) {
        } catch (final IOException e) {
        }

        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (final Exception e) {
            Log.reset();
        }

        if (result != null) {
            Log.reset();
        }

        // parse json data
        int errorCode = -1;
        JSONObject obj;
        try {
            obj = new JSONObject(result);
            errorCode = obj.getInt("errorCode");

        } catch (final JSONException | NullPointerException e) {
        }
        // Only errorCode 0 counts as success here, unlike logout, which also accepts 4.
        if (errorCode == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same layout as formatLocalAddress but with the public address. If the lookup fails, ip stays
     * null and the string reads "PC:null:...". The port argument is unused in the result.
     */
    private String formatExternalAddress(final int port) {
        String ip = null;
        try {
            ip = fetchExternalIp();
        } catch (final Exception e) {
            Log.reset();
            e.printStackTrace();
        }

        // Discover running OS
        String operatingSystem;
        // Mac is checked before Windows; any other system, Linux included, is labelled Unix.
        if (OsDetector.isMac()) {
            operatingSystem = "Mac";
        } else if (OsDetector.isWindows()) {
            operatingSystem = "Windows";
        } else {
            operatingSystem = "Unix";
        }

        Log.reset();

        // Build and return http address
        return new StringBuilder("PC:").append(ip).append(":")
                .append(MediaServer.httpPort).append(":")
                .append(operatingSystem).append(":")
                .append(MediaServer.macAddress).toString();
    }

    /**
     * Fetch external ip.
     *
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static String fetchExternalIp() throws IOException {
        // Returns only the first line of the echo service's response, or null if the body is
        // empty. The finally block closes the reader even on the return path and ignores close
        // errors.
        BufferedReader in = null;
        URL url = null;
        try {
            url = new URL("http://checkip.amazonaws.com");
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            return in.readLine();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    /**
     * Called twice per updateServerIp, each time repeating the address lookup and OS detection.
     */
    private static String formatLocalAddress(final int port) {
        // Discover ip

        InetAddress ip = null;

        try {
            ip = MediaServer.findIpv4Address(true, false);

        } catch (SocketException e) {

            // On a SocketException ip stays null and the comment below describes the result.
            e.printStackTrace();
        }

        // Without an IPv4 address the string reads "PC:null:...", as formatExternalAddress's does.
        String ipLocal = ip == null ? null : ip.getHostAddress().trim();
        Log.reset();

        // Discover running OS
        String operatingSystem;
        // The same OS branching as formatExternalAddress, so both strings carry the same OS label.
        if (OsDetector.isMac()) {
            operatingSystem = "Mac";
        } else if (OsDetector.isWindows()) {
            operatingSystem = "Windows";
        } else {
            operatingSystem = "Unix";
        }

        Log.reset();

        // Build and return http address
        return new StringBuilder("PC:").append(ipLocal).append(":")
                .append(MediaServer.httpPort).append(":")
                .append(operatingSystem).append(":")
                .append(MediaServer.macAddress).toString();

    }

    /**
     * Show error dialog.
     *
     * @param message the message
     * @param title   the title
     */
    private void showErrorDialog(final String message, final String title) {
        // Any failure to switch to the system look and feel leaves the current one in place; the
        // dialog is shown either way.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final ClassNotFoundException e) {
        } catch (final InstantiationException e) {
        } catch (final IllegalAccessException e) {
        } catch (final UnsupportedLookAndFeelException e) {
        }
        // The dialog is modal with no parent, so it centers on screen and blocks the calling
        // thread until dismissed.
        JOptionPane.showMessageDialog(null, message, title,
                JOptionPane.ERROR_MESSAGE, new ImageIcon(AirstreamWeb.class
                .getResource("/com/dalsaza/mediaserver/res/alert.png")));
    }

    /**
     * Load url config.
     *
     * @return the properties
     */
    public final synchronized Properties loadUrlConfig() {
        InputStream resourceAsStream;
        // The properties object is replaced on each call. Keys that are absent leave the matching
        // URL field null.
        urlConfig = new Properties();
        try {
            String fileName = "urlConfig.properties";
            // The file is looked up through the system class loader, so it must be on the
            // application classpath.
            resourceAsStream = ClassLoader.getSystemResourceAsStream(fileName);
            urlConfig.load(resourceAsStream);
            resourceAsStream.close();
            loginUrl = urlConfig.getProperty("LOGIN_URL");
            logoutUrl = urlConfig.getProperty("LOGOUT_URL");
            updateIpUrl = urlConfig.getProperty("UPDATE_IP_URL");

            String temp = loginUrl;
            Log.reset();

            temp = logoutUrl;
            Log.reset();

            temp = updateIpUrl;
            Log.reset();
        } catch (final IOException e) {

        }
        return urlConfig;
    }

    /**
     * Returns "" only when loading throws IOException; if the AIRSTREAM_SUITE_VERSION key is
     * absent, getProperty gives null instead.
     */
    public final synchronized String getSuiteVersion() {
        urlConfig = new Properties();
        String temp = "";
        try {
            String fileName = "urlConfig.properties";
            InputStream resourceAsStream = ClassLoader.getSystemResourceAsStream(fileName);
            urlConfig.load(resourceAsStream);
            resourceAsStream.close();
            temp = urlConfig.getProperty("AIRSTREAM_SUITE_VERSION");
            Log.reset();
        } catch (final IOException e) {

        }
        return temp;
    }

    /**
     * Same as getSuiteVersion but reads AIRSTREAM_SUITE_VERSION_NUMERIC. It also replaces the
     * shared urlConfig and leaves the URL fields alone.
     */
    public final synchronized String getSuiteVersionNumeric() {
        urlConfig = new Properties();
        String temp = "";
        try {
            String fileName = "urlConfig.properties";
            InputStream resourceAsStream = ClassLoader.getSystemResourceAsStream(fileName);
            urlConfig.load(resourceAsStream);
            resourceAsStream.close();
            temp = urlConfig.getProperty("AIRSTREAM_SUITE_VERSION_NUMERIC");
            Log.reset();
        } catch (final IOException e) {

        }
        return temp;
    }

    /**
     * Always returns 0, whatever the object's state.
     */
    public static int getDefaultCode() {
        return 0;
    }
}
