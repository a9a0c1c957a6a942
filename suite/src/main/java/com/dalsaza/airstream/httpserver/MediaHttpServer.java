/*
 * Runs a small HTTP/1.x file server that exposes the machine's filesystem roots and adds
 * header-driven extras: thumbnails, playlist JSON, uploads and ffmpeg video conversion to an m3u8
 * playlist. startServer builds the shared instance, registers one FileHandler per readable root on
 * the default RequestRouter and fills the restricted and excluded path lists; only then does
 * bindServerSocket claim a port and start a ConnectionListener. Each socket goes to
 * handleConnection, which loops parse → dispatchRequest (version and method checks) →
 * serveRequest. serveRequest tries the custom headers, then the token check, then POST uploads,
 * then the router's FileHandler, and falls back to a drive listing. serveFile and serveFileContent
 * handle canonical paths, ranges and conditional headers; the static initializer fills the status
 * text, MIME and error-message tables they read.
 */
package com.dalsaza.airstream.httpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.media.library.ByteConverter;
import com.media.library.ItunesLibrary;
import com.dalsaza.mediaserver.ExitActionListener;
import com.dalsaza.mediaserver.Log;
import com.dalsaza.mediaserver.PlaceholderHolder;
import com.dalsaza.mediaserver.ServerClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.io.FileSystemUtils;

/**
 * Holds per-server state (port, executor, socket, router map) while the file-serving helpers,
 * lookup tables and path lists are static and shared by every request thread.
 */
public final class MediaHttpServer
{
	
    /**
     * Tried in order by parseHttpDate: the RFC 1123 form, the RFC 850 form with a two-digit year,
     * then the asctime form.
     */
    private static String[] dateFormats = { "EEE, dd MMM yyyy HH:mm:ss Z", "EEEE, dd-MMM-yy HH:mm:ss Z",
            "EEE MMM d HH:mm:ss yyyy" };

    /**
     * Carriage return and line feed that end an HTTP line; traceRequest writes them after the
     * echoed request line.
     */
    public static final byte[] crlf = { 13, 10 };

    /**
     * Indexed directly by status code, so it covers codes 0 to 599; the static initializer fills
     * every slot with "Unknown Status" first, and maps 505 to "Blocked", the code serveFile
     * returns for restricted or excluded paths.
     */
    protected static final String[] statusTexts = new String[600];

    /**
     * Lowercase file extension to lowercase MIME type, filled once in the static initializer and
     * read by serveFileContent on connection threads.
     */
    private static Map mimeTypes;

    /**
     * Starts as the requested port; bindServerSocket overwrites it with the port that actually
     * bound.
     */
    protected volatile int port;

    /**
     * Created lazily in bindServerSocket and kept across stop and rebind.
     */
    protected volatile Executor executor;

    /**
     * Null while unbound; bindServerSocket returns early when it is set, and stop clears it so a
     * later bind can run again.
     */
    protected volatile ServerSocket serverSocket;

    /**
     * Maps each router name and alias to its router; a router without a name is stored under
     * "~DEFAULT~", which is also the key getHandler uses for null.
     */
    private Map<String, RequestRouter> handlers;

    /**
     * Only the most recent create_thumb worker is kept here; each new request replaces it without
     * waiting for the previous one.
     */
    private Thread thumbThread;

    /**
     * Worker started by createIosIndex on each listing of a directory for an iOS client.
     */
    private static Thread thread;

    /**
     * Absolute paths compared case-insensitively by isExcludedPath; assigned from the second array
     * passed to startServer and null before that.
     */
    private static String[] excludedFiles;
    
    /**
     * Absolute paths compared case-insensitively by isRestrictedPath; assigned from the first
     * array passed to startServer.
     */
    private static String[] restrictedFiles;
    
    /**
     * Set by startServer; holds the only server built through that entry point.
     */
    public static MediaHttpServer instance;
    
    /**
     * Application result codes (600s and 701, 702) alongside 200, 403 and 500, mapped to messages;
     * the upload and conversion paths return these codes through sendCode.
     */
    static HashMap errorMessages;
    
    /**
     * Compared case-insensitively against the AuthToken request attribute in serveRequest;
     * replaced through setAuthToken.
     */
    private static String authToken;
    
    static boolean flag;
    /**
     * Output folder of the most recent video conversion, set by convertVideo before the
     * transcoding thread starts.
     */
    public static File rootDir;
    /**
     * Filter passed to listFiles when building the HTML and iOS directory listings.
     */
    private static FileFilter visibleFilter;
    
    /**
     * Counts direct children without recursion; a plain file gives 0, and so does a directory
     * whose list() returns null, as it does for an unreadable folder or an I/O error.
     */
    private static int countEntries(final File file) {
        if (file.isFile()) {
            return 0;
        }
        if (file.list() != null) {
            return file.list().length;
        }
        return 0;
    }
    
    /**
     * Registers the default router so getHandler(null) finds it; aliases are added later, in
     * bindServerSocket.
     */
    private MediaHttpServer(final int portIn) {
        this.handlers = new ConcurrentHashMap<String, RequestRouter>();
        this.port = portIn;
        final RequestRouter router = new RequestRouter(null);
        final String name = router.getName();
        this.handlers.put((name != null) ? name : "~DEFAULT~", router);
    }
    
    /**
     * Port 80 is only the first candidate; bindServerSocket moves on to 81 through 89 if it is
     * taken.
     */
    public MediaHttpServer() {
        this(80);
    }
    
    public static void setFlag(final boolean f) {
        MediaHttpServer.flag = f;
    }
    
    public static void setAuthToken(final String token) {
        MediaHttpServer.authToken = token;
    }
    
    public final RequestRouter getHandler(final String name) {
        return this.handlers.get((name != null) ? name : "~DEFAULT~");
    }
    
    /**
     * Synchronized so two callers cannot both open a socket; it returns at once if one is already
     * bound.
     */
    private synchronized void bindServerSocket() throws IOException {
        if (this.serverSocket != null) {
            return;
        }

        // try up to ten consecutive ports, starting at the configured one
        for (int i = port; i < port + 10; i++) {
            try {
                serverSocket = new ServerSocket(i);
				com.dalsaza.mediaserver.MediaServer.httpPort = i;
                port = i;
                Log.reset();
                break;
            } catch (final IOException ex) {
                Log.reset();
            }
        }
        // Reached only when all ten attempts failed; port was never changed, so the message names
        // the full range tried.
        if (this.serverSocket == null) {
            throw new IOException("could not bind to any port from " + port + " to " + (port + 9));
        }
        
        if (this.executor == null) {
            this.executor = Executors.newCachedThreadPool();
        }
        // Works on a snapshot of distinct routers, because the loop adds alias keys to the same
        // map and one router may already sit under several keys.
        final Set<RequestRouter> set = new HashSet<RequestRouter>(this.handlers.values());
        for (final RequestRouter router : Collections.unmodifiableSet(set)) {
            for (final String name : router.getAliases()) {
                this.handlers.put(name, router);
            }
        }
        // Started last, so the executor and every alias are in place before the first connection
        // is accepted.
        new ConnectionListener(this).start();
    }
    
    /**
     * Close errors are ignored; the field is cleared either way so bindServerSocket will open a
     * new socket next time.
     */
    public final synchronized void stop() {
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (final IOException ex) {
        }
        this.serverSocket = null;
    }
    
    /**
     * Serves successive requests on one socket through shared 4 KB buffered streams, building a
     * fresh response object for each request.
     */
    protected final void handleConnection(final Socket socket) throws IOException {
        final OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 4096);
        final BufferedInputStream input = new BufferedInputStream(socket.getInputStream(), 4096);
        boolean keepAlive = false;
        
        do {
            final HttpResponse2 response = new HttpResponse2(this, out);
            HttpRequest request;
            try {
                request = new HttpRequest(this, input);
            }
            catch (InterruptedIOException iioe) {
                return;
            }
            catch (IOException e) {
                response.sendError(400, "invalid request: " + e.getMessage());
                return;
            }
                         
            try {
                this.dispatchRequest(request, response);
            }
            catch (InterruptedIOException iioe) {
                return;
            }
            catch (IOException e) {
                response.sendError(500, "error processing request: " + e.getMessage());
                return;
            }
            // Flushed per request so the client receives the full reply before the next request is
            // read from the same stream.
            out.flush();

            // Close the request, and then check for connection persistence.
            request.close();
            // keepAlive turns true only when the request's Connection header is "close", which
            // ends the loop; a missing header or any other value makes the loop read another
            // request on this socket.
            keepAlive = "close".equalsIgnoreCase(request.getHeaders().getHeader("Connection"));
        } while (!keepAlive);
    }
    
    /**
     * Checks the protocol version and method before handing the request to serveRequest; each
     * branch that rejects a request writes its own error and returns.
     */
    private void dispatchRequest(final HttpRequest request, final HttpResponse2 response) throws IOException {
        final HttpHeaders headers = request.getHeaders();
        final String protoVers = request.getVersion();
        if (protoVers.equals("HTTP/1.1")) {
            // HTTP/1.1 requires a Host header, so its absence is a 400.
            if (!headers.hasHeader("Host")) {
                response.sendError(400, "missing required Host header");
                return;
            }
            final String expect = headers.getHeader("Expect");
            // Only "100-continue" is accepted; the interim 100 goes out on the same stream through
            // a separate response object, so the real response that follows keeps its own status.
            if (expect != null) {
                if (!expect.equalsIgnoreCase("100-continue")) {
                    response.sendFailure(417);
                    return;
                }
                final HttpResponse2 continuation = new HttpResponse2(this, response.getOutputStream());
                continuation.sendStatus(100);
            }
        }
        else {
            if (!protoVers.equals("HTTP/1.0") && !protoVers.equals("HTTP/0.9")) {
                response.sendError(400, "unknown version: " + protoVers);
                return;
            }
            // For 1.0 and 0.9, each header named in the Connection list is removed; with no
            // Connection header splitTrimmed yields an empty array and nothing is removed.
            final String connection = headers.getHeader("Connection");
            for (final String token : splitTrimmed(connection, ',')) {
                headers.removeHeader(token);
            }
        }
        final String method = request.getMethod();
        if (method.equals("GET") || method.equals("POST")) {
            this.serveRequest(request, response);
        }
        else if (method.equals("HEAD")) {
            // HEAD takes the same path as GET; the head-only flag is set first so the response
            // object knows to leave out the body.
            response.setHeadOnly(true);
            this.serveRequest(request, response);
        }
        else if (method.equals("OPTIONS")) {
            // OPTIONS is answered directly with the allowed methods and an empty body; no handler
            // runs.
            response.getHeaders().setHeader("Allow", "GET, HEAD, POST, OPTIONS, TRACE");
            response.getHeaders().setHeader("Content-Length", "0");
            response.sendStatus(200);
        }
        else if (method.equals("TRACE")) {
            traceRequest(request, response);
        }
        else {
            response.sendError(501, "unsupported method: " + method);
        }
    }
    
    /**
     * Echoes the request back as a chunked message/http body: the request line, the headers, then
     * the request body copied in 4 KB pieces until end of stream.
     */
    private static void traceRequest(final HttpRequest request, final HttpResponse2 response) throws IOException {
        response.getHeaders().setHeader("Content-Type", "message/http");
        response.getHeaders().setHeader("Transfer-Encoding", "chunked");
        response.sendStatus(200);
        final ChunkedOutputStream cos = new ChunkedOutputStream(response.getOutputStream());
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // ISO-8859-1 maps each character to a single byte, so header text round-trips byte for
        // byte.
        bos.write(("TRACE " + request.getUri() + " " + request.getVersion()).getBytes("ISO8859_1"));
        bos.write(MediaHttpServer.crlf);
        request.getHeaders().writeTo(bos);
        final byte[] header = bos.toByteArray();
        cos.write(header, 0, header.length);
        final byte[] buf = new byte[4096];
        final InputStream in = request.getBodyStream();
        for (int nread = 0; (nread = in.read(buf)) != -1; cos.write(buf, 0, nread)) {}
        cos.finish(null);
    }
    
    /**
     * Checks run in a fixed order, each returning after it replies: the Playlist header,
     * create_thumb, delete_thumb, is_local_hit_confirm, stop_ffmpeg, the token check, POST
     * handling, the router's file handler, and last the drive listing.
     */
    private void serveRequest(final HttpRequest request, final HttpResponse2 response) throws IOException {
        final String header = request.getHeaders().getHeader("Playlist");
        Log.reset();
        Log.reset();
        Log.reset();
        final String uri = request.getUri().toString();
        // Lowercased so the extension test in isVideoPath ignores case; the original path is still
        // used for file lookup below.
        final String realUri = request.getPath().toLowerCase();
        // A Playlist value of exactly "itunes" replies with JSON built from the media library for
        // the ids in the SelectedPlaylists header.
        if (header != null && header.equals("itunes")) {
            Log.reset();
            final String secondHeader = request.getHeaders().getHeader("SelectedPlaylists");
            Log.reset();
            response.sendText(200, buildItunesResponse(secondHeader), true);
            return;
        }
        // This value is matched ignoring case, and the ids come from a header spelled
        // "selectedPlaylists".
        if (header != null && header.equalsIgnoreCase("windowsmediaplayer")) {
            Log.reset();
            final String secondHeader = request.getHeaders().getHeader("selectedPlaylists");
            Log.reset();
            response.sendText(200, buildWindowsPlaylistResponse(secondHeader), true);
            return;
        }
        if (request.getHeaders().getHeader("create_thumb") != null && request.getHeaders().getHeader("create_thumb").equalsIgnoreCase("true")) {
            // The decoded URI is the media path; on Windows toDrivePath turns "/c/Videos/a.mp4"
            // into "c:\Videos\a.mp4", and the backslash replacement then gives "c:/Videos/a.mp4".
            final String path = URLDecoder.decode(uri, "UTF-8");
            final String[] fileNameArray = path.split("/");
            String filePath = path;
            if (ByteConverter.isWindows()) {
                final String pathForThumb = toDrivePath(path);
                Log.reset();
                filePath = pathForThumb.replace("\\", "/");
            }
            // The worker runs on its own, and success is sent at once, before the thumbnail exists
            // or even if it later fails.
            this.thumbThread = new ServerTaskThread(this, filePath, fileNameArray);
            this.thumbThread.start();
            response.sendText(200, "{success:1 errorCode:0}", true);
            return;
        }
        if (request.getHeaders().getHeader("delete_thumb") != null && request.getHeaders().getHeader("delete_thumb").equalsIgnoreCase("true")) {
            final String path = URLDecoder.decode(uri, "UTF-8");
            final String[] fileNameArray = path.split("/");
            // Only the last URI segment is used, so the file removed is always directly inside the
            // Airstream Favourite folder, whatever folders the URI names.
            final String filePath = getAirstreamDir() + "Favourite" + File.separator + fileNameArray[fileNameArray.length - 1];
            Log.reset();
            final File file = new File(filePath);
            if (file.exists()) {
                Log.reset();
                file.delete();
            }
            else {
                Log.reset();
            }
            response.sendText(200, "{success:1 errorCode:0}", true);
            return;
        }
        if (request.getHeaders().getHeader("is_local_hit_confirm") != null && request.getHeaders().getHeader("is_local_hit_confirm").equalsIgnoreCase("true")) {
            Log.reset();
            try {
                Log.reset();
                final JsonObject json = new JsonObject();
                // Gson renders this as {"is_local_hit_confirm":true}.
                json.addProperty("is_local_hit_confirm", Boolean.valueOf(true));
                response.sendText(200, json.toString(), true);
                Log.reset();
            }
            catch (IOException e2) {
                e2.printStackTrace();
                Log.reset();
            }
            return;
        }
        if (request.getHeaders().getHeader("stop_ffmpeg") != null && request.getHeaders().getHeader("stop_ffmpeg").equalsIgnoreCase("true")) {
            Log.reset();
        	// Stops any running conversion, then resets the shared controller's state.
        	FfmpegController.getInstance().stop();
        	FfmpegController.getInstance().reset();
            response.sendText(200, "{success:1 errorCode:0}", true);
            return;
        }
        // Paths ending in an isVideoPath extension skip the token check entirely, so media,
        // subtitle and playlist fetches need no token.
        if (!isVideoPath(realUri)){
            // 0: accepted, 1: no token given, 2: token does not match
            String token = null;
            // The token is read from request attributes set elsewhere, not directly from the
            // headers.
            if (request.attributes != null && request.attributes.containsKey("AuthToken")) {
                token = (String) request.attributes.get("AuthToken");
            }
            int authState;
            if (token == null) {
                authState = 1;
            } else {
                authState = token.equalsIgnoreCase(MediaHttpServer.authToken) ? 0 : 2;
            }
            // With no token attribute, the request stops here without any file being served; only
            // when an AuthToken header is present does a code-0 reply go out.
            if (authState == 1) {
                if (request.getHeaders().hasHeader("AuthToken")) {
                    final String authToken = request.getHeaders().getHeader("AuthToken");
                    if (authToken != null) {
                        Log.reset();
                        if (authToken.contains("")) {
                            response.sendCode(0);
                        }
                    }
                }
                return;
            }
            // A token that does not match, ignoring case, gets a 403.
            if (authState == 2) {
                response.sendCode(403);
                return;
            }
        } else {
            Log.reset();
        }
        // True means a POST carried a SendFile or EditFile header and was fully handled.
        if (this.handlePostRequest(request, response)) {
            return;
        }
        final String path = request.getPath();
        // The router picks one of the FileHandlers startServer registered per filesystem root, or
        // null when none fits this path.
        final FileHandler handler = request.getRouter().findHandler(path);
        if (handler != null) {
            final String defaultIndex;
            int status = 404;
            // A path ending in "/" first tries the router's default index file by temporarily
            // rewriting the request path, then restores it; only a 404 from that attempt leads to
            // serving the path as given.
            if (path.endsWith("/") && (defaultIndex = request.getRouter().getDefaultIndex()) != null) {
                request.setPath(path + defaultIndex);
                status = handler.serve(request, response);
                request.setPath(path);
            }
            if (status == 404) { 
                status = handler.serve(request, response);
            }
            // A positive status means nothing was written yet and it is sent as a failure; 0 means
            // the response is already complete.
            if (status > 0) {
                response.sendFailure(status);
            }
            return;
        }
        if (ByteConverter.isWindows()) {
            // On Windows only an empty path, "/" or "//" gets the drive list; any other unmatched
            // path is a 404.
            if (!path.contentEquals("") && !path.contentEquals("/") && !path.contentEquals("//")) {
                response.sendFailure(404);
                return;
            }
            Log.reset();
            // iOS clients get the drive list as JSON, every other Windows client as the HTML
            // index.
            if (isIosClient(request)) {
                response.sendText(200, createDriveJson(), true);
                return;
            }
            response.sendText(200, createDriveIndex(), false);
        }
        else {
            response.sendText(200, createDriveJson(), true);
        }
    }
    
    /**
     * Expects JSON like {"selectedPlaylistIds":[{"playlistIds":"x"}]}; on malformed JSON the ids
     * collected before the error are still used, and a null or empty argument asks the converter
     * for output with no id list.
     */
    private static String buildWindowsPlaylistResponse(final String receivedPlaylistIds) {
        String output = "";
        if (receivedPlaylistIds != null && receivedPlaylistIds.length() > 0) {
            final ByteConverter converter = new ByteConverter();
            final ArrayList<Object> playlistArrayList = new ArrayList<Object>();
            try {
                final JSONObject json = new JSONObject(receivedPlaylistIds);
                final JSONArray playlistIds = json.getJSONArray("selectedPlaylistIds");
                for (int i = 0; i < playlistIds.length(); ++i) {
                    playlistArrayList.add(playlistIds.getJSONObject(i).getString("playlistIds"));
                }
            }
            catch (JSONException e2) {
                e2.printStackTrace();
            }
            output = converter.toJson(playlistArrayList);
        }
        else {
            final ByteConverter converter = new ByteConverter();
            output = converter.toJson();
        }
        return output;
    }
    
    /**
     * Plain suffix test; callers pass either a lowercased path or a raw file name, and
     * createThumbnails passes the raw name, so "CLIP.MP4" does not match there.
     */
    static boolean isVideoPath(final String realUri) {
        return realUri.endsWith(".avi") || realUri.endsWith(".srt") || realUri.endsWith(".mkv") || realUri.endsWith(".mpg") || realUri.endsWith(".mp4") || realUri.endsWith(".3gp") || realUri.endsWith(".asf") || realUri.endsWith(".wmv") || realUri.endsWith(".ogg") || realUri.endsWith(".flv") || realUri.endsWith(".dat") || realUri.endsWith(".mpeg") || realUri.endsWith(".rmvb") || realUri.endsWith(".vob") || realUri.endsWith(".divx") || realUri.endsWith(".m3u8") || realUri.endsWith(".mov") || realUri.endsWith(".ass") || realUri.endsWith(".smi") || realUri.endsWith(".ssa") || realUri.endsWith(".sub") || realUri.endsWith(".mpl") || realUri.endsWith(".psb") || realUri.endsWith(".txt") || realUri.endsWith(".ts") || realUri.endsWith(".ogm");
    }
    
    /**
     * True only when the OS header equals "iOS", ignoring case; a missing header counts as not
     * iOS.
     */
    private static boolean isIosClient(final HttpRequest request) {
        boolean isIosClient = false;
        final String headerOs = request.getHeaders().getHeader("OS");
        if (headerOs != null && headerOs.equalsIgnoreCase("iOS")) {
            isIosClient = true;
        }
        return isIosClient;
    }
    
    /**
     * Both extension and type are lowercased, so lookups must use lowercase extensions.
     */
    private static void registerMimeTypes(final String type, final String... exts) {
        for (final String ext : exts) {
            MediaHttpServer.mimeTypes.put(ext.toLowerCase(), type.toLowerCase());
        }
    }
    
    /**
     * Falls back to "localhost" when the local host name cannot be resolved.
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e) {
            return "localhost";
        }
    }
    
    /**
     * Merges all comma-separated byte specs into one covering range, the lowest start to the
     * highest end. With len 1000: "0-99, 200-299" gives {0, 299}; "-100" gives {900, 999}; "500-"
     * gives {500, 999}; "900-2000" has its end clipped to 999. Any RuntimeException, such as an
     * end before its start or a spec with no '-', turns into null.
     */
    public static long[] parseRanges(final String header, final long len) {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        try {
            String[] ranges;
            for (int length = (ranges = splitTrimmed(header, ',')).length, i = 0; i < length; ++i) {
                final String range = ranges[i];
                long rangeStart;
                long rangeEnd;
                final int index;
                // A leading '-' means a suffix length, counted back from the end of the content.
                if ((index = range.indexOf('-')) == 0) {
                    rangeStart = len - parseNumber(range.substring(1), 10);
                    rangeEnd = len - 1L;
                }
                else if (index == range.length() - 1) {
                    rangeStart = parseNumber(range.substring(0, index), 10);
                    rangeEnd = len - 1L;
                }
                else {
                    rangeStart = parseNumber(range.substring(0, index), 10);
                    rangeEnd = parseNumber(range.substring(index + 1), 10);
                }
                if (rangeEnd < rangeStart) {
                    throw new RuntimeException();
                }
                if (rangeStart < start) {
                    start = rangeStart;
                }
                if (rangeEnd > end) {
                    end = rangeEnd;
                }
            }
            // No spec produced an end at or above 0, which also covers an empty header.
            if (end < 0L) {
                throw new RuntimeException();
            }
            // The end is clipped only when the start lies inside the content; a start past the end
            // is left for the caller, which answers 416.
            if (end >= len && start < len) {
                end = len - 1L;
            }
            return new long[] { start, end };
        }
        catch (RuntimeException e) {
            return null;
        }
    }
    
    /**
     * Long.parseLong accepts a leading sign, so '-' is rejected separately; for example "-5"
     * throws, and an empty string already fails inside parseLong.
     */
    public static long parseNumber(final String input, final int radix) {
        final long res = Long.parseLong(input, radix);
        if (input.charAt(0) == '-') {
            throw new NumberFormatException("invalid digit: '-'");
        }
        return res;
    }
    
    /**
     * A new SimpleDateFormat per attempt, since instances hold mutable state; GMT is the default
     * zone and the Z in the patterns reads the zone in the text. A value that fails every pattern
     * throws IllegalArgumentException.
     */
    public static Date parseHttpDate(final String value) {
        String[] dateFormats;
        for (int length = (dateFormats = MediaHttpServer.dateFormats).length, i = 0; i < length; ++i) {
            final String format = dateFormats[i];
            try {
                final SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("GMT"));
                return parser.parse(value);
            }
            catch (ParseException ex) {}
        }
        throw new IllegalArgumentException("invalid date format: " + value);
    }
    
    /**
     * For example 0 gives "Thu, 01 Jan 1970 00:00:00 GMT"; the US locale keeps day and month names
     * in English.
     */
    public static String formatHttpDate(final long time) {
        final Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        gmt.setTimeInMillis(time);
        return String.format(Locale.US, "%ta, %<td %<tb %<tY %<tT GMT", gmt);
    }
    
    /**
     * Null yields an empty array, and empty or blank pieces are dropped, so "a, ,b," gives ["a",
     * "b"].
     */
    public static String[] splitTrimmed(final String src, final char separator) {
        if (src == null) {
            return new String[0];
        }
        final Collection<String> substrings = new ArrayList<String>();
        int start = 0;
        final int length = src.length();
        while (start < length) {
            int end;
            if ((end = src.indexOf(separator, start)) == -1) {
                end = length;
            }
            final String trimmed;
            if ((trimmed = src.substring(start, end).trim()).length() > 0) {
                substrings.add(trimmed);
            }
            start = end + 1;
        }
        return substrings.toArray(new String[substrings.size()]);
    }
    
    /**
     * "/a/b/" becomes "/a", "/a" becomes an empty string, and "a" or "/" give null, because no
     * slash remains once trailing slashes are stripped.
     */
    public static String getParentPath(final String path) {
        final String cleanPath;
        final int separator;
        if ((separator = (cleanPath = stripTrailingSlashes(path, '/')).lastIndexOf('/')) == -1) {
            return null;
        }
        return cleanPath.substring(0, separator);
    }
    
    
    /**
     * Only '/' is stripped, whatever character is passed; "///" becomes empty, and the same
     * instance is returned when nothing changes.
     */
    static public String stripTrailingSlashes(final String s, final char slash) {
        int lastSlash = s.length();
        while (lastSlash > 0 && s.charAt(lastSlash - 1) == '/') {
            --lastSlash;
        }
        return (lastSlash == s.length()) ? s : s.substring(0, lastSlash);
    }
    
    /**
     * Each run of '/' shrinks to one, so "a//b///c" becomes "a/b/c"; the search restarts just
     * after the kept slash.
     */
    public static String collapseSlashes(String src, final char separator) {
        int start = -1;
        while ((start = src.indexOf('/', start + 1)) >= 0) {
            int end;
            for (end = start + 1; end < src.length() && src
                .charAt(end) == '/'; ++end) {}
            if (end > start + 1) {
                src = String.valueOf(src.substring(0, start + 1)) + src
                    .substring(end);
            }
        }
        return src;
    }
    
    /**
     * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b"; input with none of them
     * is returned as the same instance.
     */
    public static String escapeHtml(final String value) {
        final int length = value.length();
        final StringBuilder result = new StringBuilder(length + 30);
        int start = 0;
        for (int i = 0; i < length; ++i) {
            String escape = null;
            switch (value.charAt(i)) {
                case '\'': {
                    escape = "&#39;";
                    break;
                }
                case '\"': {
                    escape = "&quot;";
                    break;
                }
                case '&': {
                    escape = "&amp;";
                    break;
                }
                case '<': {
                    escape = "&lt;";
                    break;
                }
                case '>': {
                    escape = "&gt;";
                    break;
                }
            }
            if (escape != null) {
                result.append(value.substring(start, i)).append(escape);
                start = i + 1;
            }
        }
        return (start == 0) ? value : result.append(value.substring(start))
            .toString();
    }
    
    /**
     * A negative count copies until end of stream, zero copies nothing, and a positive count
     * copies exactly that many bytes. For count 10000 the reads ask for 4096, 4096, then 1808
     * bytes, and an early end of stream throws.
     */
    public static void copyStream(final InputStream input, final OutputStream output, long count) throws IOException {
        final byte[] buffer = new byte[4096];
        while (count != 0L) {
            final int n = input.read(buffer, 0, ((count < 0L) || (buffer.length < count)) ? buffer.length : ((int)count));
            if (n == -1) {
                if (count > 0L) {
                    throw new IOException("unexpected end of stream");
                }
                break;
            }
            else {
                output.write(buffer, 0, n);
                count -= ((count > 0L) ? n : 0);
            }
        }
    }
    
    /**
     * Reads up to a line feed, growing the buffer from 512 bytes by doubling to at most 8192; a
     * longer line throws. End of stream before a line feed throws even if bytes were read, and one
     * trailing carriage return is removed.
     */
    public static String readLine(final InputStream input) throws IOException {
        final int maxlen = 8192;
        final String charset = "ISO8859_1";
        final int DEFLEN = 512;
        int len = 0;
        final int terminator = 10;
        byte[] buffer = new byte[DEFLEN];
        int ch;
        while ((ch = input.read()) != -1 && ch != terminator) {
            if (len == buffer.length) {
                if (len == maxlen) {
                    throw new IOException("token too large (" + len + ")");
                }
                final byte[] old = buffer;
                buffer = new byte[(len * 2 < maxlen) ? (len * 2) : maxlen];
                System.arraycopy(old, 0, buffer, 0, len);
            }
            buffer[len++] = (byte)ch;
        }
        if (ch == -1) {
            throw new IOException("unexpected end of stream");
        }
        String result = new String(buffer, 0, len, charset);
        if (result.length() > 0 && result.charAt(result.length() - 1) == '\r') {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
    
    /**
     * Reads header lines until the blank line, failing after 100 lines or on a line without a
     * colon.
     */
    public static HttpHeaders readHeaders(final InputStream input) throws IOException {
        final HttpHeaders headers = new HttpHeaders();
        String id = "";
        int i = 0;
        String line;
        while ((line = readLine(input)).length() > 0) {
            int start;
            // a line starting with whitespace continues the previous header line
            for (start = 0; start < line.length() && Character.isWhitespace(line
                .charAt(start)); ++start) {
            }
            // A continuation line is joined to the previous full line, so "Accept: a" followed by
            // " b" is parsed again as "Accept: a b" and replaces the earlier value.
            if (start > 0) {
                line = id + ' ' + line
                    .substring(start);
            }
            final int colon;
            if ((colon = line.indexOf(':')) == -1) {
                throw new IOException("invalid header: \"" + line + "\"");
            }
            final String key = line.substring(0, colon);
            final String value = line.substring(colon + 1).trim();
            final Header prior;
            // A repeated header name on a new line is merged: "X: 1" then "X: 2" stores "1, 2".
            // Continuation lines skip this because their key is already present.
            if ((prior = headers.putHeader(key, value)) != null && start == 0) {
                final String merged = prior.getValue() + ", " + value;
                line = key + ": " + merged;
                headers.putHeader(key, merged);
            }
            // Remembers the stored form of the line so a following continuation line can build on
            // it.
            id = line;
            if (++i > 100) {
                throw new IOException("too many header lines");
            }
        }
        return headers;
    }
    
    /**
     * "*" matches any tag that passes the first check. The weak comparison drops a leading "W/" on
     * both sides, so W/"5" matches "5"; the strong one needs exact equality and a tag that is not
     * weak.
     */
    private static boolean matchesEtag(final boolean allowWeak, final String[] etags, final String etag) {
        if (etag == null || (!allowWeak && etag.startsWith("W/"))) {
            return false;
        }
        String[] etags2;
        for (int length = (etags2 = etags).length, i = 0; i < length; ++i) {
            final String element;
            if ((element = etags2[i]).equals("*") || (allowWeak ? element.replaceFirst("^W/", "").equals(etag.replaceFirst("^W/", ""))
                : element.equals(etag) && !element.startsWith("W/"))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns 412 when If-Match fails or the file changed after If-Unmodified-Since.
     * If-Modified-Since, ignored when it lies in the future, gives 304 for an unchanged file; a
     * matching If-None-Match gives 304 for GET and HEAD, 412 otherwise. Any check that finds the
     * file changed forces 200 over a 304.
     */
    private static int evaluateConditionals(final HttpRequest request, final long modifiedDate, final String etag) {
        final HttpHeaders headers = request.getHeaders();
        final String ifMatch;
        if ((ifMatch = headers.getHeader("If-Match")) != null && !matchesEtag(true, splitTrimmed(ifMatch, ','), etag)) {
            return 412;
        }
        final Date unmodifiedSince;
        if ((unmodifiedSince = headers.getDateHeader("If-Unmodified-Since")) != null && modifiedDate > unmodifiedSince
            .getTime()) {
            return 412;
        }
        int code = 200;
        boolean execute = false;
        final Date dateValue;
        if ((dateValue = headers.getDateHeader("If-Modified-Since")) != null && dateValue
            .getTime() <= System.currentTimeMillis()) {
            if (modifiedDate > dateValue.getTime()) {
                execute = true;
            }
            else {
                code = 304;
            }
        }
        final String ifNoneMatch;
        if ((ifNoneMatch = headers.getHeader("If-None-Match")) != null) {
            if (!matchesEtag(true, splitTrimmed(ifNoneMatch, ','), etag)) {
                execute = true;
            }
            else {
                code = (request.getMethod().equals("GET") || request.getMethod().equals("HEAD")) ? 304 : 412;
            }
        }
        return execute ? 200 : code;
    }
    
    /**
     * Maps the request path, minus the handler's context path, onto the root folder and resolves
     * it canonically. It returns an HTTP status for the caller to send, or 0 once a response has
     * been written.
     */
    public static int serveFile(final File rootFolder, final String contextPath, final HttpRequest request, final HttpResponse2 response) throws IOException {
        Log.reset();
        final String relativePath = request.getPath().substring(contextPath.length());
        Log.reset();
        final File f;
        if ((f = new File(rootFolder, relativePath).getCanonicalFile()) != null) {
            Log.reset();
        }
        if (!f.exists()) {
            Log.logError();
            return 404;
        }
        
        // The test looks for the substring anywhere in the absolute path. Requests for segments,
        // subtitles, playlists and jpg images leave a running conversion alone; any other file
        // stops it, waits two seconds and resets the controller.
        if (!f.getAbsolutePath().contains(".ts") && !f.getAbsolutePath().contains(".srt") && !f.getAbsolutePath().contains(".m3u8") && !f.getAbsolutePath().contains(".jpg")) {
            if (FfmpegController.getInstance().running) {
                FfmpegController.getInstance().stop();
                try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                FfmpegController.getInstance().running = false;
                
            }
            FfmpegController.getInstance().reset();
        }
        else {        
            Log.reset();
        }
        // Both lists give 505, which statusTexts renders as "Blocked"; only an exact,
        // case-insensitive match of the absolute path counts.
        if (isRestrictedPath(f)) {
        	return 505;
        }
        if (isExcludedPath(f)) {
            return 505;
        }
        // The canonical path must still begin with the root's path, so a ".." or link that
        // resolves outside the root gets 403, as does an unreadable file.
        if (!f.canRead() || !f.getPath().startsWith(rootFolder.getPath())) {
            Log.logError();
            return 403;
        }
        if (f.isDirectory()) {
            // Directory listings need the router's listing switch; iOS clients get JSON, all
            // others HTML.
            if (!request.getRouter().isDirectoryListing()) {
                Log.reset();
                return 403;
            }
            if (isIosClient(request)) {
                response.sendText(200, createIosIndex(f, request.getPath()), true);
            }
            else {
                response.sendText(200, createDirectoryIndex(f, request.getPath()), false);
            }
        }
        else {
            final String name;
            // Without a dot lastIndexOf gives -1, so the whole name becomes the extension.
            final int i = (name = f.getName()).lastIndexOf(".");
            Log.logError();
            final String ext = name.substring(i + 1);
            Log.logError();
            
            // This list differs from isVideoPath: it adds m4v, wm and mpe and leaves out subtitle
            // and txt types. Only these types can be converted, and only when the Video parameter
            // is 101; all others are streamed as they are.
            if (ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("mpg")|| ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("asf")
                    || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("dat") || ext.equalsIgnoreCase("mpeg")
                    || ext.equalsIgnoreCase("rmvb") || ext.equalsIgnoreCase("vob") || ext.equalsIgnoreCase("m3u8") || ext.equalsIgnoreCase("divx") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("ts")
                    || ext.equalsIgnoreCase("m4v") || ext.equalsIgnoreCase("wm") || ext.equalsIgnoreCase("mpe") || ext.equalsIgnoreCase("ogm")) {
                if (isConvertRequest(request)) {
                    Log.reset();
                    convertVideo(f, request, response);
                }
                else {
                    Log.reset();
                    serveFileContent(f, request, response);
                }
            }
            else {
                Log.reset();
                serveFileContent(f, request, response);
            }
        }
        return 0;
    }
    
    /**
     * Serves the file body with a weak ETag built from the modification time in milliseconds, for
     * example W/"12345".
     */
    private static void serveFileContent(final File file, final HttpRequest request, final HttpResponse2 response) throws IOException {
        final long fileLength = file.length();
        final long lastModified = file.lastModified();
        final long modified = lastModified;
        final String etag = "W/\"" + modified + "\"";
        int code = 200;
        long[] range = request.getRanges(fileLength);
        Log.reset();
        // Without a Range header only the conditional headers decide the status.
        if (range == null) {
            Log.reset();
            code = evaluateConditionals(request, lastModified, etag);
        }
        else {
            final String ifrng;
            // With a range and no If-Range, a start at or past the end of the file gives 416;
            // otherwise the conditional headers decide.
            if ((ifrng = request.getHeaders().getHeader("If-Range")) == null) {
                if (range[0] >= fileLength) {
                    code = 416;
                }
                else {
                    code = evaluateConditionals(request, lastModified, etag);
                }
            }
            else if (range[0] >= fileLength) {
                range = null;
            }
            else if (!ifrng.startsWith("\"") && !ifrng.startsWith("W/")) {
                final Date clientDate;
                if ((clientDate = request.getHeaders().getDateHeader("If-Range")) != null && lastModified > clientDate.getTime()) {
                    range = null;
                }
            }
            else if (!ifrng.equals(etag)) {
                range = null;
            }
        }
        Log.reset();
        final HttpHeaders headers = response.getHeaders();
        switch (code) {
            case 200: {
                final String name;
                // For example "photo.JPG" maps to image/jpeg, while "movie.mkv" has no entry and
                // falls back to application/octet-stream.
                final int i = (name = file.getName()).lastIndexOf('.');
                String mimetype = (i < 0) ? "application/octet-stream"
                    : (String) MediaHttpServer.mimeTypes.get(name.substring(i + 1).toLowerCase());
                if (mimetype == null) {
                    mimetype = "application/octet-stream";
                }
                // Headers, including any range, go out first, then the body; the file is closed in
                // finally even when streaming fails.
                response.sendFile(200, fileLength, lastModified, etag, mimetype, range);
                final InputStream input = new FileInputStream(file);
                try {
                    response.sendStream(input, fileLength, range);
                }
                finally {
                    input.close();
                }
                break;
            }
            case 304: {
                headers.setHeader("ETag", etag);
                headers.setHeader("Last-Modified", formatHttpDate(lastModified));
                response.sendStatus(304);
                break;
            }
            case 412: {
                response.sendStatus(412);
                break;
            }
            case 416: {
                // The 416 reply names the full length so the client can retry with a valid range.
                headers.setHeader("Content-Range", "bytes */" + fileLength);
                response.sendStatus(416);
                break;
            }
            default: {
                response.sendStatus(500);
                break;
            }
        }
    }
    
    /**
     * Builds an HTML listing in which each entry becomes one colon-separated
     * "<Media>:path:name:length:count:isDirectory:excluded:" line.
     */
    private static String createDirectoryIndex(final File directory, String requestUri) {
        Log.reset();
        if (!requestUri.endsWith("/")) {
            requestUri = requestUri + "/";
        }
        // Column width is the longest raw name, at least 21, plus 2; it pads only the heading, and
        // names that the filter later hides still count.
        int width = 21;
        final String[] names;
        for (int entLength = (names = directory.list()).length, i = 0; i < entLength; ++i) {
            final String entry;
            if ((entry = names[i]).length() > width) {
                width = entry.length();
            }
        }
        width += 2;
        String osName = "none";
        if (ByteConverter.isWindows()) {
            osName = "Windows";
        }
        else if (ByteConverter.isMac()) {
            osName = "Mac";
        }
        else if (ByteConverter.isUnix()) {
            osName = "Unix";
        }
        final Formatter f = new Formatter(Locale.US);
        f.format("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">%n<html><head><title>Index of %s</title></head>%n<body><h1>Index of %s %s</h1>%n<pre> Name%" + (width - 5) + "s Last modified      Size<hr>", requestUri, requestUri, osName, "");
        if (requestUri.length() > 1) {
            // For "/c/music/" this strips to "/c/music", takes the parent "/c" and links to "/c/".
            f.format(" <a href=\"%s/\">Parent Directory</a>%" + (width + 5) + "s-%n", getParentPath(requestUri), "");
        }
        final FileNameComparator c;
        final File[] entries;
        // Entries pass through the shared filter and are sorted by FileNameComparator before
        // output.
        Arrays.sort(entries = directory.listFiles(MediaHttpServer.visibleFilter), c = new FileNameComparator());
        File[] array;
        for (int length = (array = entries).length, j = 0; j < length; ++j) {
            final File file = array[j];
            
            if (ByteConverter.isWindows()) {
                // Colons are removed and separators turned into '/', and Windows adds a leading
                // slash, so "C:\Music\a.mp3" is listed as "/C/Music/a.mp3", the same form
                // startServer uses for handler paths.
                final String mPath = "/" + file.getAbsolutePath().replaceAll(":", "").replace(File.separatorChar, '/');
                f.format("<Media>:%s:%s:%s:%s:%s:%s:%n", mPath, file.getName(), file.length(), countEntries(file), file.isDirectory(), isExcludedPath(file));
            }
            else {
                final String mPath = file.getAbsolutePath().replaceAll(":", "")
                    .replace(File.separatorChar, '/');
                f.format("<Media>:%s:%s:%s:%s:%s:%s:%n", mPath, file.getName(),
                    file.length(), countEntries(file), file.isDirectory(),
                    isExcludedPath(file));
            }
        }
        f.format("</pre></body></html>");
        return f.toString();
    }
    
    /**
     * Builds the iOS JSON listing: an osInfo object with user folders, versions and the Airstream
     * path, plus a contents array with one entry per visible file.
     */
    private static String createIosIndex(final File directory, String requestUri) {
        final String imageDir = String.valueOf(System.getProperty("user.home")) + File.separator + "Airstream" + File.separator + "Image";
        final File imageDirectory = new File(imageDir);
        // Images from earlier listings are removed before the worker for this listing starts.
        if (imageDirectory.exists()) {
            clearFolderContents(imageDirectory);
        }
        final String airstreamfolderPath = getAirstreamDir();
        Log.reset();
        if (!requestUri.endsWith("/")) {
            requestUri = requestUri + "/";
        }
        directory.list();
        String osName = "none";
        if (ByteConverter.isWindows()) {
            osName = "Windows";
        }
        else if (ByteConverter.isMac()) {
            osName = "Mac";
        }
        else if (ByteConverter.isUnix()) {
            osName = "Unix";
        }
        final FileNameComparator c;
        final File[] entries;
        Arrays.sort(entries = directory.listFiles(MediaHttpServer.visibleFilter), c = new FileNameComparator());
        final JsonObject osInfo = new JsonObject();
        osInfo.addProperty("osName", osName);
        osInfo.addProperty("parentPath", requestUri);
        final String pcUserPath = toUnixPath(System.getProperty("user.home"));
        osInfo.addProperty("pcUserName", new StringBuilder().append(System.getProperty("user.name")).toString());
        osInfo.addProperty("pcDesktopPath", pcUserPath + "/Desktop");
        osInfo.addProperty("pcDownloadFolderPath", pcUserPath + "/Downloads");
        osInfo.addProperty("pcUserFolderPath", new StringBuilder().append(pcUserPath).toString());
        osInfo.addProperty("pcSuiteVersionUpdated", ServerClient.getInstance().getSuiteVersionNumeric());
        osInfo.addProperty("pcSuiteVersion", ServerClient.getInstance().getSuiteVersion());
        osInfo.addProperty("airstream_folder_path", airstreamfolderPath);
        // Only Mac and Unix create the Image and Favourite folders here; on Windows
        // createDriveJson creates them when drives are listed.
        if (ByteConverter.isMac() || ByteConverter.isUnix()) {
        	ensureImageDir();
        	ensureFavouriteDir();
        }
        final File[] filesArray = entries;
        Log.reset();
		(thread = new FileTaskThread(filesArray)).start();
	    final File file1 = new File("C:\\folder");
        if (file1.isDirectory() && file1.list().length <= 0) {
            Log.reset();
        }
        else {
            Log.reset();
        }
        // Every listing reports isFavFolderEmpty as false, whatever the check above found.
        final String isFavFolderEmpty = "false";
		osInfo.addProperty("isFavFolderEmpty", Boolean.valueOf(isFavFolderEmpty));
        final JsonArray contentJsonArray = new JsonArray();
        for (final File file2 : filesArray) {
            Log.logWarning();
            final JsonObject fileJsonObject = new JsonObject();
            fileJsonObject.addProperty("type", "media");
            fileJsonObject.addProperty("name", file2.getName());
            fileJsonObject.addProperty("length", file2.length());
            fileJsonObject.addProperty("fileCount", countEntries(file2));
            fileJsonObject.addProperty("isDirectory", Boolean.valueOf(file2.isDirectory()));
            // Either list marks an entry as restricted; isFav is always false here.
            if (isRestrictedPath(file2) || isExcludedPath(file2)) {
            	fileJsonObject.addProperty("isRestricted", Boolean.valueOf(true));
            } else {
            	fileJsonObject.addProperty("isRestricted", Boolean.valueOf(false));
            }            
            fileJsonObject.addProperty("isFav", Boolean.valueOf(false));
            contentJsonArray.add(fileJsonObject);
        }
        final JsonObject topJsonObject = new JsonObject();
        topJsonObject.add("osInfo", osInfo);
        topJsonObject.add("contents", contentJsonArray);
        final String result = topJsonObject.toString();
        Log.logWarning();
        return result;
    }
    
    /**
     * mkdir creates only the last folder, so it succeeds only when the Airstream folder already
     * exists.
     */
    private static void ensureFavouriteDir() {
    	final String favDir = String.valueOf(System.getProperty("user.home")) + File.separator + "Airstream" + File.separator + "Favourite" + File.separator;
        final File favDirFd = new File(favDir);
        if (!favDirFd.exists()) {
            favDirFd.mkdir();
        }
        Log.reset();
	}

	/**
	 * Grabs one frame at five seconds, scaled to 200x120, into "<name>.jpg" in Favourite when
	 * isWindows is true and in Image otherwise; "clip.mp4" thus becomes "clip.mp4.jpg". The flag
	 * picks the folder, while the actual OS picks which command runs.
	 */
	private static void createVideoThumb(final String filePath, final String fileName, final boolean isWindows) {
        Log.reset();
        final String ffmpegFileName = fileName;
        final String inputFilePath = filePath;
        Log.reset();
        String outputLocation = null;
        if (!isWindows) {
            outputLocation = String.valueOf(System.getProperty("user.home")) + File.separator + "Airstream" + File.separator + "Image" + File.separator + ffmpegFileName + ".jpg";
        }
        else {
            outputLocation = String.valueOf(System.getProperty("user.home")) + File.separator + "Airstream" + File.separator + "Favourite" + File.separator + ffmpegFileName + ".jpg";
        }
        Log.reset();
        // On Windows "ffmpeg.exe" is run by bare name, and the call blocks while it reads the
        // process's standard output to its end.
        if (ByteConverter.isWindows()) {
            final String[] arr = { "ffmpeg.exe", "-i", inputFilePath, "-ss", "00:00:05.000", "-f", "image2", "-vframes", "1", "-filter:v", "scale=200x120", outputLocation };
            Log.reset();
            final Runtime re = Runtime.getRuntime();
            try {
                final Process process = re.exec(arr);
                final InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                final BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    Log.reset();
                }
            }
            catch (IOException e2) {
            }
        }
        else if (ByteConverter.isMac() || ByteConverter.isUnix()) {
            String curDir = "";
            try {
                // On Mac and Unix the binary is taken from the folder of the class path root; it
                // is made executable, and the process is started without waiting for it.
                curDir = URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "UTF-8");
                Log.reset();
            }
            catch (UnsupportedEncodingException e3) {}
            try {
            	Runtime.getRuntime().exec(new String[] { "chmod", "777", curDir + "ffmpeg" });
                Log.reset();
            }
            catch (IOException e4) {}

            final String[] arr = { curDir + "ffmpeg", "-i", inputFilePath, "-ss", "00:00:05.000", "-f", "image2", "-vframes", "1", "-filter:v", "scale=200x120", outputLocation };
            Log.reset();
            try {
                final Runtime re = Runtime.getRuntime();
                re.exec(arr);
            }
            catch (IOException e5) {
                Log.logError();
            }
        }
    }
    
    /**
     * Deletes everything inside the folder, recursing into subfolders before deleting them, and
     * keeps the folder itself.
     */
    private static void clearFolderContents(final File imageDirectory) {
        final File[] filesArray;
        if ((filesArray = imageDirectory.listFiles()).length > 0) {
            File[] array;
            for (int length = (array = filesArray).length, i = 0; i < length; ++i) {
                final File file;
                if ((file = array[i]).isDirectory()) {
                    clearFolderContents(file);
                    file.delete();
                    Log.reset();
                }
                else {
                    file.delete();
                    Log.reset();
                }
            }
        }
    }
    
    /**
     * HTML list of filesystem roots in the "<Media>" line format; "C:\" appears as "/C/" in both
     * the path and the name fields.
     */
    private static String createDriveIndex() {
        String os = "none";
        if (ByteConverter.isWindows()) {
            os = "Windows";
        }
        else if (ByteConverter.isMac()) {
            os = "Mac";
        }
        else if (ByteConverter.isUnix()) {
            os = "Unix";
        }
        final Formatter f = new Formatter(Locale.US);
        f.format("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">%n<html><head><title>DriveIndex</title></head>%n<body><h1>Index of Drives %s</h1>%n<pre>%n", os);
        final File[] drives;
        for (int length = (drives = File.listRoots()).length, i = 0; i < length; ++i) {
            final File drive;
            final String driveName = (drive = drives[i]).getAbsolutePath().replaceAll(":", "");
            f.format("<Media>:%s:%s:%s:%s:%s:%s:%n", "/" + driveName.replace(File.separatorChar, '/'), "/" + driveName.replace(File.separatorChar, '/'), drive.length(), countEntries(drive), drive.isDirectory(), isRestrictedPath(drive));
        }
        f.format("</pre></body></html>");
        return f.toString();
    }
    
    /**
     * JSON drive list with the same osInfo layout as createIosIndex plus pcName; as a side effect
     * it makes sure the Image and Favourite folders exist.
     */
    private static String createDriveJson() {
        String osName = "none";
        if (ByteConverter.isWindows()) {
            osName = "Windows";
        }
        else if (ByteConverter.isMac()) {
            osName = "Mac";
        }
        else if (ByteConverter.isUnix()) {
            osName = "Unix";
        }
        final File[] drives = File.listRoots();
        final JsonObject osInfo = new JsonObject();
        osInfo.addProperty("pcName", getPcName());
        osInfo.addProperty("pcSuiteVersionUpdated", ServerClient.getInstance().getSuiteVersionNumeric());
        osInfo.addProperty("pcSuiteVersion", ServerClient.getInstance().getSuiteVersion());
        osInfo.addProperty("osName", osName);
        osInfo.addProperty("parentPath", "/");
        final String pcUserPath = toUnixPath(System.getProperty("user.home"));
        osInfo.addProperty("pcUserName", new StringBuilder().append(System.getProperty("user.name")).toString());
        osInfo.addProperty("pcDesktopPath", pcUserPath + "/Desktop");
        osInfo.addProperty("pcDownloadFolderPath", pcUserPath + "/Downloads");
        osInfo.addProperty("pcUserFolderPath", new StringBuilder().append(pcUserPath).toString());
        final String airstreamFolderPath = getAirstreamDir();
        Log.reset();
        ensureImageDir();
        ensureFavouriteDir();
        // Unlike toUnixPath, no leading slash is added: "C:\Users\me\Airstream\" becomes
        // "C/Users/me/Airstream/".
        final String windowsAirstreamPath = airstreamFolderPath.replaceAll(":", "");
        final String path = windowsAirstreamPath.replace(File.separatorChar, '/');
        Log.reset();
        osInfo.addProperty("airstream_folder_path", path);
        final JsonArray contentJsonArray = new JsonArray();
        for (final File drive : drives) {
            final JsonObject driveJsonObject = new JsonObject();
            final String driveName = drive.getAbsolutePath().replaceAll(":", "");
            driveJsonObject.addProperty("type", "drive");
            String label;
            // The platform's display name for the root is used, and getName only when that name is
            // empty.
            if ((label = FileSystemView.getFileSystemView().getSystemDisplayName(drive)).isEmpty()) {
                label = drive.getName();
            }
            driveJsonObject.addProperty("name", label);
            driveJsonObject.addProperty("path", "/" + driveName.replace(File.separatorChar, '/'));
            driveJsonObject.addProperty("length", drive.length());
            driveJsonObject.addProperty("fileCount", countEntries(drive));
            driveJsonObject.addProperty("isDirectory", Boolean.valueOf(drive.isDirectory()));
            driveJsonObject.addProperty("isRestricted", Boolean.valueOf(isRestrictedPath(drive)));
            driveJsonObject.addProperty("isFav", Boolean.valueOf(false));
            contentJsonArray.add(driveJsonObject);
        }
        final JsonObject topJsonObject = new JsonObject();
        topJsonObject.add("osInfo", osInfo);
        topJsonObject.add("contents", contentJsonArray);
        final String result = topJsonObject.toString();
        Log.logWarning();
        return result;
    }
    
    /**
     * "C:\Users\me" becomes "/C/Users/me"; on Unix the separator is already '/', so "/home/me"
     * becomes "//home/me".
     */
    private static String toUnixPath(final String userPath) {
        Log.reset();
        final String windowsPath = userPath.replaceAll(":", "");
        final String unixPath = "/" + windowsPath.replace(File.separatorChar, '/');
        Log.reset();
        return unixPath;
    }
    
    private static void ensureImageDir() {
    	final String imgsDir = String.valueOf(System.getProperty("user.home")) + File.separator + "Airstream" + File.separator + "Image" + File.separator;
        final File imgsDirFd = new File(imgsDir);
        if (!imgsDirFd.exists()) {
            imgsDirFd.mkdir();
        }
        Log.reset();
    }
    
    /**
     * Ends with a separator, so callers append names directly, as in getAirstreamDir() +
     * "Favourite".
     */
    private static String getAirstreamDir() {
        final String sourceFolderName = String.valueOf(System.getProperty("user.home")) + File.separator + "Airstream" + File.separator;
        return sourceFolderName;
    }
    
    /**
     * Builds the playlist JSON from the library whose path the helper call returns; when the
     * second helper call returns false only a message is written, and the library object is built
     * regardless.
     */
    private static String buildItunesResponse(final String receivedPlaylists) {
        String osName = "none";
        if (ByteConverter.isWindows()) {
            osName = "Windows";
        }
        else if (ByteConverter.isMac()) {
            osName = "Mac";
        }
        else if (ByteConverter.isUnix()) {
            osName = "Unix";
        }
        final JsonObject osInfo = new JsonObject();
        osInfo.addProperty("osName", osName);
        osInfo.addProperty("parentPath", "/");
        new JsonArray();
        String output = "";
        // With ids present, only those playlists are rendered; with none, lib.toJson() renders
        // without a filter.
        if (receivedPlaylists != null && receivedPlaylists.length() > 0) {
            final com.worldsworstsoftware.b.a_2 listener = new com.worldsworstsoftware.b.a_2(System.out);
            final String result = com.worldsworstsoftware.a.b.a_2.a(listener);
            if (!com.worldsworstsoftware.a.b.a_2.a(result, listener)) {
                logWrapped("Ooops, for some reason the library located at \"" + result + "\" isn't checking out as an itunes library. Could this be user-error? Do we need to fix a bug of some sort?");
            }
            final ItunesLibrary lib = new ItunesLibrary(result);
            final ArrayList<Object> playlistArrayList = new ArrayList<Object>();
            try {
                final JSONObject json = new JSONObject(receivedPlaylists);
                final JSONArray playlistIds = json.getJSONArray("selectedPlaylistIds");
                Log.reset();
                for (int i = 0; i < playlistIds.length(); ++i) {
                    playlistArrayList.add(playlistIds.getJSONObject(i).getString("playlistIds"));
                }
            }
            catch (JSONException e2) {
                e2.printStackTrace();
            }
            output = lib.toJson(playlistArrayList);
        }
        else {
            final com.worldsworstsoftware.b.a_2 listener = new com.worldsworstsoftware.b.a_2(System.out);
            final String result = com.worldsworstsoftware.a.b.a_2.a(listener);
            logWrapped("It looks like the library file we're going to use is going to be this one:" + result);
            if (com.worldsworstsoftware.a.b.a_2.a(result, listener)) {
                logWrapped("Success! It's reassuring to know that the library has now been verified to be an itunes library, though you probably wouldn't need to do that verification in practice, because the findLibrary() method of ItunesLibraryFinder calls into the fileIsItunesLibrary() method too.");
            }
            else {
                logWrapped("Ooops, for some reason the library located at \"" + result + "\" isn't checking out as an itunes library. Could this be user-error? Do we need to fix a bug of some sort?");
            }
            final ItunesLibrary lib = new ItunesLibrary(result);
            output = lib.toJson();
        }
        return output;
    }
    
    /**
     * Returns the local host name, or "UnKnown" when it cannot be resolved.
     */
    private static String getPcName() {
        String hostname;
        try {
            final InetAddress address;
            hostname = (address = InetAddress.getLocalHost()).getHostName();
        }
        catch (UnknownHostException ex) {
            Log.reset();
            return "UnKnown";
        }
        Log.reset();
        return hostname;
    }

    /**
     * The first array becomes the restricted list and the second the excluded list. Each readable
     * root gets a FileHandler on the default router, and the socket is bound only after that. Any
     * exception opens an error window whose Ok button uses ExitActionListener.
     */
    public static void startServer(final int port, final String[] string, final String[] string2)
    {
    	final PlaceholderHolder p = new PlaceholderHolder();
        try {
           instance = new MediaHttpServer(port);
           RequestRouter router = instance.getHandler(null);
           router.setEnabled(true);
           final File[] rootPaths = File.listRoots();
           excludedFiles = string2;
           restrictedFiles = string;
           for (int i = 0; i < rootPaths.length; i++){
        	   if (rootPaths[i].canRead()){
			    String systemPath = rootPaths[i].getAbsolutePath();
			    final String systemPath2 = rootPaths[i].getAbsolutePath();
        	   	// Unix registers the root under its own path. Other platforms strip colons and
        	   	// backslashes and add a leading slash, so "C:\" becomes "/C", and a "/" root
        	   	// becomes "//".
        	   	if (ByteConverter.isUnix()) {
			        Log.reset();
			        systemPath = systemPath2;
			        router.addHandler(systemPath, new FileHandler(rootPaths[i], systemPath2));
			    }
        	   	else {
			    	systemPath = "/" + systemPath.replace(":", "").replace("\\", "");
			        Log.reset();
			        router.addHandler(systemPath, new FileHandler(rootPaths[i], systemPath2));
        	   	}
        	   }
           }
           instance.bindServerSocket();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
        }
        catch (Exception e) {
        	final String err = e.getMessage();
        	
    		final PlaceholderHolder placeholder1 = p;
        	final JFrame frame = new JFrame(
        			"Air Stream Error");
        	final JPanel panel = new JPanel();
        		panel.add(new JLabel(new StringBuilder().append("ERROR: ").append(err).toString()), "Before");
        	final JButton button;
        	(button = new JButton("Ok")).addActionListener(new ExitActionListener(placeholder1));
        		panel.add(button, "Last");
        		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        		frame.add(panel);
        		frame.pack();
        		// 3 is JFrame.EXIT_ON_CLOSE, so closing the window ends the JVM.
        		frame.setDefaultCloseOperation(3);
        		frame.setVisible(true);
        		
            Log.logError();
        }
        
    }
    
    /**
     * Exact, case-insensitive match of the absolute path only, so files inside an excluded folder
     * do not match here; a null list is caught and reads as false.
     */
    private static boolean isExcludedPath(final File f){
    	boolean ret = false;
    	try {
    		for (int i = 0; i < excludedFiles.length; i++){
		    	if (excludedFiles[i].equalsIgnoreCase(f.getAbsolutePath())){
		    		ret = true;
		    		break;
		    	}
		    }
    	}
    	catch (NullPointerException e) {    		
    	}
        return ret;
    }
    
    /**
     * Same matching as isExcludedPath, against the restricted list.
     */
    private static boolean isRestrictedPath(final File f){
    	boolean ret = false;
    	try {
    		for (int i = 0; i < restrictedFiles.length; i++){
		    	if (restrictedFiles[i].equalsIgnoreCase(f.getAbsolutePath())){
		    		ret = true;
		    		break;
		    	}
		    }
    	}
    	catch (NullPointerException e) {    		
    	}
        return ret;
    }
    
    /**
     * Starts a conversion of the video into an m3u8 playlist in a fresh output folder, then polls
     * that folder and replies with JSON giving the playlist path and the controller's resolution
     * and duration.
     */
    private static void convertVideo(final File f, final HttpRequest request, final HttpResponse2 response) throws IOException
    {
    	String truncateTime = "00:00:00";
    	final String truncateTimeParam;
    	// VideoSkipTime defaults to "00:00:00" and is passed to the transcoding thread as the
    	// start offset.
    	if ((truncateTimeParam = request.params.get("VideoSkipTime")) != null) {
        	truncateTime = truncateTimeParam;
        }
    	
        FfmpegController.inputPath = f.getAbsolutePath();
        final String floc;
    	//check if free space is not less than 2gb on the drive available
    	if ((floc = getVideoDir(response)).equalsIgnoreCase("")) {
    		return;
    	}
        final File outputDir = new File(floc);
        // Clears every earlier conversion under the video folder before this one starts.
        deleteFolderContents(outputDir);        
        final String name = f.getName();
        Log.reset();

        final int index = name.lastIndexOf(".");
        // "My Movie (1).mkv" gives the folder name "MyMovie1": the extension is cut, the spaces
        // removed, then sanitizeFileName drops the parentheses.
        final String foldername = sanitizeFileName(name.substring(0, index).replace(" ", ""));
        Log.reset();
        File outputFolder;
        if (!(outputFolder = new File(floc + File.separator + foldername)).exists()) {
            outputFolder.mkdirs();
        }
        Log.reset();
        rootDir = outputFolder;
        
    	final String inputVideoFile = f.getAbsolutePath();
    	final String display;
    	if ((display = request.params.get("Display")) != null) {
            
        }
        
    	// The playlist name keeps the extension, so the same file yields "MyMovie1.mkv.m3u8".
    	final String filename = sanitizeFileName(f.getName().replace(" ", ""));
    	if (request.getHeaders().getHeader("IsAndroidOsRequest") != null) {
    		request.getHeaders().getHeader("IsAndroidOsRequest").equalsIgnoreCase("true");
    	}
        Log.reset();
        
        final String playlistFileNameFullPath = outputFolder + File.separator + filename + ".m3u8";
    	final String playListFileNameFinal = filename + ".m3u8";
    	final String ffmpegFileName = filename + ".m3u8";
        if (ByteConverter.isWindows()) {
    		String windowsPathHome = "";
    		try {
    			windowsPathHome = URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "UTF-8");
    	        Log.reset();
    		}
    		catch (UnsupportedEncodingException e) {
    		}
    		// The class path root URL "/C:/app/" becomes "\C:\app\", then "C:\app\" once the first
    		// character is cut, giving the ffmpeg path "C:\app\ffmpeg".
    		final String windowsPathHome2 = windowsPathHome.replace("/", "\\");
    	    final String currentPath = windowsPathHome2.substring(1);
    		final String pathToFfmpeg = currentPath + "ffmpeg";
    		
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
        	Log.reset();
        	// "D:\AirStream\MyMovie1" splits into drive "D:" and folder "AirStream\MyMovie1"; the
        	// + 2 skips the colon and the backslash after it.
        	final int colonIndex = outputFolder.getAbsolutePath().indexOf(":");
        	final String drive = outputFolder.getAbsolutePath().substring(0, colonIndex + 1);
        	final String pathToFolder = outputFolder.getAbsolutePath().substring(colonIndex + 2);
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
    		final MediaProbe mediaProbe;
    		final String[] inFileF;
    		final String videoCodec;
    		final String audioCodec;
    		// The probe result is split on ':' and read as video codec, then audio codec.
    		inFileF = (mediaProbe = new MediaProbe()).buildFieldCodes(pathToFfmpeg, inputVideoFile).split(":");
            videoCodec = inFileF[0];
            audioCodec = inFileF[1];
            Log.reset();
            final TranscodeThread transcodeThread;
            (transcodeThread = new TranscodeThread(inputVideoFile, drive, pathToFolder, pathToFfmpeg, outputFolder, floc, false, ffmpegFileName, truncateTime, videoCodec, audioCodec, currentPath)).start();
    	}
        else {
        	String pathToFFmpegForMac = "";
			try {
				pathToFFmpegForMac = URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "UTF-8");
        		Log.reset();
			}
			catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			final String shFilePath = pathToFFmpegForMac + "ffmpeg.sh";
    		final String ouputDirPathForCD = floc + File.separator + foldername;
    		final String ffmpegFilePath = pathToFFmpegForMac + "ffmpeg";
    		final String inputFilePath = inputVideoFile;
    		final String outputFileExtensionName = playListFileNameFinal;
    		final String outputDirinal =  floc;
    		final boolean isMacFinal = true;
            // The shell script is made executable before ProbeTranscodeThread starts.
            Runtime.getRuntime().exec(new String[] { "chmod", "777", pathToFFmpegForMac + "ffmpeg.sh" });
            
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            Log.reset();
            new File(playlistFileNameFullPath);
            
            Log.reset();
            final ProbeTranscodeThread probeTranscodeThread;
            (probeTranscodeThread = new ProbeTranscodeThread(ffmpegFilePath, inputFilePath, shFilePath, ouputDirPathForCD, outputFileExtensionName, truncateTime, isMacFinal, outputDirinal)).start();
            
    	}
        // wait until the converter has produced a few files, or give up after 100 polls
        int count = 0;
        while (true) {
        	final File[] listFiles = outputFolder.listFiles();
            Log.logError();
            
            if (listFiles.length < 3 && ++count <= 100) {
				try {
					Thread.sleep(200L);
				}
				catch (InterruptedException e4) {
					e4.printStackTrace();
				}
	        	continue;
            }
            try {
                Log.reset();
                final JsonObject resultJSon = new JsonObject();
                final File pathOfFile123 = new File(playlistFileNameFullPath);
                Log.logError();
                Log.logError();
                Log.logError();
                // The playlist path is sent in URL form (see buildRelativePath), and the
                // resolution and duration are whatever FfmpegController holds when the reply is
                // built.
                resultJSon.addProperty("VideoOutput",buildRelativePath(pathOfFile123));
                resultJSon.addProperty("VideoResolutionHtstr",FfmpegController.resolutionHeight);
                resultJSon.addProperty("VideoResolutionWdstr",FfmpegController.resolutionWidth);
                resultJSon.addProperty("VideoDurationstr", FfmpegController.duration);
                
                Log.reset();
                response.sendText(200, resultJSon.toString(), true);
            }
            catch (IOException e3) {
                e3.printStackTrace();
            }
            break;
        }
    }
    
    /**
     * Same recursive emptying as clearFolderContents; the folder itself is kept.
     */
    private static void deleteFolderContents(final File outputFolder) {
        final File[] filesArray;
        if ((filesArray = outputFolder.listFiles()).length > 0) {
            File[] array;
            for (int length = (array = filesArray).length, i = 0; i < length; ++i) {
                final File file;
                if ((file = array[i]).isDirectory()) {
                    deleteFolderContents(file);
                    file.delete();
                    Log.reset();
                }
                else {
                    file.delete();
                    Log.reset();
                }
            }
        }
    }
    
    /**
     * Handles POST requests with a SendFile or EditFile header and returns true for either, even
     * when the numeric value matches no case and nothing is written. Other methods and other POSTs
     * return false.
     */
    private boolean handlePostRequest(final HttpRequest request, final HttpResponse2 response) {
        final String method = request.getMethod();
        if (method.equals("POST")) {
            final String sendFileType = request.getHeaders().getHeader("SendFile");
            Log.reset();
            if (sendFileType != null) {
                // The header must be numeric; otherwise parseInt throws NumberFormatException.
                final int sendFileTypeValue = Integer.parseInt(sendFileType);
                switch (sendFileTypeValue) {
                    // 101 saves the body into the AirStream folder under the user's home, creating
                    // it if needed; a missing FileName parameter gives 605.
                    case 101: {
                        Log.reset();
                        final String fileName = request.params.get("FileName");
                        if (fileName == null) {
                            response.sendCode(605);
                            break;
                        }
                        final Boolean isFavourite = false;
                        final File fd = new File(String.valueOf(System.getProperty("user.home")) + File.separator + "AirStream");
                        if (!fd.exists()) {
                            fd.mkdirs();
                        }
                        final int resultSuccess = this.saveUploadedFile(fd.getAbsolutePath(), fileName, request.body, isFavourite);
                        response.sendCode(resultSuccess);
                        break;
                    }
                    // 102 saves into the client-given FilePath, giving 601 when it is missing;
                    // passing true lets saveUploadedFile turn the path into a drive path on
                    // Windows.
                    case 102: {
                        final String fileName = request.params.get("FileName");
                        if (fileName == null) {
                            response.sendCode(605);
                            break;
                        }
                        final String path;
                        if ((path = request.params.get("FilePath")) == null) {
                            response.sendCode(601);
                            break;
                        }
                        Log.reset();
                        final Boolean isFavourite = true;
                        final int resultSuccess2 = this.saveUploadedFile(path, fileName, request.body, isFavourite);
                        response.sendCode(resultSuccess2);
                        break;
                    }
                }
                return true;
            }
            final String modifyFileType;
            if ((modifyFileType = request.getHeaders().getHeader("EditFile")) != null) {
                final int modifyFile = Integer.parseInt(modifyFileType);
                switch (modifyFile) {
                    case 201: {
                        this.resetState();
                        break;
                    }
                    case 202: {
                        this.clearCaches();
                        break;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }
    
    private synchronized void clearCaches() {
    }
    
    private synchronized void resetState() {
    }
    
    /**
     * Results: 602 for no body, 604 for a missing target folder, a name that resolves outside it
     * or a failed create, 500 when the file already exists, 603 on a read or write error (any
     * partial file is deleted), and 200 on success.
     */
    private int saveUploadedFile(String path, final String uploadedFileName, final InputStream is, final Boolean isFromAndroid) {
        if (is != null) {
            try {
                final int bytesAvailable = is.available();
                Log.reset();
                Log.reset();
                if (isFromAndroid && ByteConverter.isWindows()) {
                    path = toDrivePath(path);
                    Log.reset();
                }
                final File fd = new File(path);
                if (!fd.exists()) {
                    return 604;
                }
                final File fileToSave = new File(path + File.separator + uploadedFileName);
                // Names such as "../x" resolve outside the folder and are refused before any file
                // is created.
                if (!isInsideFolder(fd, fileToSave)) {
                    return 604;
                }
                if (fileToSave.exists()) {
                    return 500;
                }
                if (!fileToSave.createNewFile()) {
                    return 604;
                }
                final FileOutputStream fos = new FileOutputStream(fileToSave);
                if (bytesAvailable < 0) {
                    fos.close();
                    fileToSave.delete();
                    return 602;
                }
                final byte[] buffer = new byte[4096];
                int bytesRead = 0;
                int readLength = 0;
                boolean onePass = true;
                try {
                    // onePass forces at least one read; the loop then runs until read returns -1.
                    while (onePass || bytesRead != -1) {
                        onePass = false;
                        bytesRead = is.read(buffer);
                        readLength += bytesRead;
                        if (bytesRead == -1) {
                            continue;
                        }
                        fos.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    fos.close();
                    fileToSave.delete();
                    return 603;
                }
                Log.reset();
                fos.flush();
                fos.close();
                Log.reset();
                return 200;
            }
            catch (IOException ioe) {
                return 603;
            }
        }
        return 602;
    }
    
    /**
     * Compares canonical paths and appends a separator to the base, so "/a/bc" does not count as
     * inside "/a/b".
     */
    private static boolean isInsideFolder(final File base, final File file) throws IOException {
        final String basePath = base.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
    
    /**
     * "/c/Videos/a.mp4" becomes "c/Videos/a.mp4", then "c\Videos\a.mp4", and with the colon after
     * the first character "c:\Videos\a.mp4"; the input needs at least two characters after the
     * leading slash.
     */
    private static String toDrivePath(final String userPath) {
        String withoutSlash = "";
        withoutSlash = userPath.substring(1);
        final String frontSlashRemoved = withoutSlash.replace("/", "\\");
        final String driveLocater = frontSlashRemoved.substring(0, 1);
        final String path = driveLocater + ":" + frontSlashRemoved.substring(1);
        return path;
    }
    
    /**
     * On Windows it picks the writable root with the most free space and needs at least 2048 MB
     * there: 3,000,000 KB is 2929 MB and passes, 2,000,000 KB is 1953 MB and sends 701. Elsewhere
     * it uses ~/AirStream/Video with no space check.
     */
    private static String getVideoDir(HttpResponse2 response) {
    	if (ByteConverter.isWindows()) {
    		final File[] roots = File.listRoots();
    		long max = 0L;
    		int maxIndex = 0;
    		for (int i = 0; i < roots.length; i++) {
			    final File file = roots[i];
			    long thisSpaceInKb = 0L;
			    try {
				    if (file.canWrite()) {
				    thisSpaceInKb = FileSystemUtils.freeSpaceKb(file.getAbsolutePath());
						if (thisSpaceInKb > max) {
					    max = thisSpaceInKb;
					    maxIndex = i;
						}
				    }
			    }
			    catch (IOException e) {
			    	e.printStackTrace();
			    }
    		}
    	    // If no root is writable, max stays 0 and the check fails.
    	    final long maxSpaceInMb = max / 1024L;
    	    if (maxSpaceInMb < 2048L) {
    	    	response.sendCode(701);
    	    	return "";
    	    }
		    final File hsRoot = roots[maxIndex];
		    final File fd = new File(hsRoot.getAbsolutePath() + File.separator + "AirStream");
		    if (!fd.exists()) {
		        fd.mkdir();
		    }
		    return fd.getAbsolutePath();
    	}
    	else {
        final String userPath = System.getProperty("user.home");
        final File fd = new File(userPath + File.separator + "AirStream" + File.separator + "Video");
        if (!fd.exists()) {
            fd.mkdir();
        }
        return fd.getAbsolutePath();
		}
    }
    
    /**
     * Removes only the listed punctuation; dots, spaces, '#', '*', ';' and slashes stay, so
     * "a-b_c(1).mp4" becomes "abc1.mp4".
     */
    private static String sanitizeFileName(String foldername) {
        if (foldername.contains("[")) {
            foldername = foldername.replace("[", "");
        }
        if (foldername.contains("]")) {
            foldername = foldername.replace("]", "");
        }
        if (foldername.contains("%")) {
            foldername = foldername.replace("%", "");
        }
        if (foldername.contains("=")) {
            foldername = foldername.replace("=", "");
        }
        if (foldername.contains("~")) {
            foldername = foldername.replace("~", "");
        }
        if (foldername.contains("!")) {
            foldername = foldername.replace("!", "");
        }
        if (foldername.contains("@")) {
            foldername = foldername.replace("@", "");
        }
        if (foldername.contains("$")) {
            foldername = foldername.replace("$", "");
        }
        if (foldername.contains("^")) {
            foldername = foldername.replace("^", "");
        }
        if (foldername.contains("&")) {
            foldername = foldername.replace("&", "");
        }
        if (foldername.contains("(")) {
            foldername = foldername.replace("(", "");
        }
        if (foldername.contains(")")) {
            foldername = foldername.replace(")", "");
        }
        if (foldername.contains("-")) {
            foldername = foldername.replace("-", "");
        }
        if (foldername.contains("_")) {
            foldername = foldername.replace("_", "");
        }
        if (foldername.contains("+")) {
            foldername = foldername.replace("+", "");
        }
        if (foldername.contains("{")) {
            foldername = foldername.replace("{", "");
        }
        if (foldername.contains("|")) {
            foldername = foldername.replace("|", "");
        }
        if (foldername.contains(":")) {
            foldername = foldername.replace(":", "");
        }
        if (foldername.contains("'")) {
            foldername = foldername.replace("'", "");
        }
        if (foldername.contains("}")) {
            foldername = foldername.replace("}", "");
        }
        if (foldername.contains("?")) {
            foldername = foldername.replace("?", "");
        }
        if (foldername.contains(",")) {
            foldername = foldername.replace(",", "");
        }
        if (foldername.contains("<")) {
            foldername = foldername.replace("<", "");
        }
        if (foldername.contains(">")) {
            foldername = foldername.replace(">", "");
        }
        return foldername;
    }
    
    /**
     * Rebuilds the path from each ancestor's name joined with '/'; the root's name is empty, which
     * gives a leading slash. On Windows the drive letter is added, so "D:\AirStream\X\X.m3u8"
     * becomes "/D/AirStream/X/X.m3u8", the form startServer registers handlers under.
     */
    private static String buildRelativePath(final File file) {
        final String absolutePath = file.getAbsolutePath();
        File innerFile = file;
        String name = file.getName();
        do {
            final File parent = innerFile.getParentFile();
            innerFile = parent;
            if (parent != null) {
                name = innerFile.getName() + "/" + name;
            }
        } while (innerFile != null);
        if (ByteConverter.isWindows()) {
            name = "/" + absolutePath.charAt(0) + name;
        }
        return name;
    }
    
    /**
     * Cuts the text into pieces of at most 70 characters, each ending before the last space in its
     * window.
     */
    private static void logWrapped(final String outlineString) {
        String outlinePiece;
        for (String restOfString = outlineString; restOfString.length() > 70; restOfString = restOfString.substring(outlinePiece.length())) {
            final String split = restOfString.substring(0, 70);
            outlinePiece = split.substring(0, split.lastIndexOf(' '));
            Log.reset();
        }
        Log.reset();
        Log.reset();
    }
    
    /**
     * Only the Video parameter value 101 asks for conversion; 102, any other number, a missing
     * value or non-numeric text all give false.
     */
    private static boolean isConvertRequest(final HttpRequest request) {
        final String convertRequest;
        if ((convertRequest = request.params.get("Video")) != null) {
            final int conReq;
            try {
                if ((conReq = Integer.parseInt(convertRequest)) == 101) {
                    return true;
                }
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            if (conReq == 102) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Always writes to the Favourite folder, whatever isFavourite says.
     */
    static void createFavouriteThumb(final String filePath, final String fileName, final boolean isFavourite) {
        createVideoThumb(filePath, fileName, true);
    }
    
    /**
     * Makes an Image-folder thumbnail for each file whose raw name ends in an isVideoPath
     * extension; the name is not lowercased, so uppercase extensions are skipped.
     */
    static void createThumbnails(final File[] files) {
        for (final File file : files) {
            Log.logWarning();
            if (isVideoPath(file.getName())) {
                createVideoThumb(file.getAbsolutePath(), file.getName(), false);
            }
        }
    }
    
    static {
        // Every slot starts as "Unknown Status" so a lookup of any code below 600 finds text.
        Arrays.fill(statusTexts, "Unknown Status");
        MediaHttpServer.statusTexts[100] = "Continue";
        MediaHttpServer.statusTexts[200] = "OK";
        MediaHttpServer.statusTexts[204] = "No Content";
        MediaHttpServer.statusTexts[206] = "Partial Content";
        MediaHttpServer.statusTexts[301] = "Moved Permanently";
        MediaHttpServer.statusTexts[302] = "Found";
        MediaHttpServer.statusTexts[304] = "Not Modified";
        MediaHttpServer.statusTexts[307] = "Temporary Redirect";
        MediaHttpServer.statusTexts[400] = "Bad Request";
        MediaHttpServer.statusTexts[401] = "Unauthorized";
        MediaHttpServer.statusTexts[403] = "Forbidden";
        MediaHttpServer.statusTexts[404] = "Not Found";
        MediaHttpServer.statusTexts[412] = "Precondition Failed";
        MediaHttpServer.statusTexts[413] = "Request Entity Too Large";
        MediaHttpServer.statusTexts[414] = "Request-URI Too Large";
        MediaHttpServer.statusTexts[416] = "Requested Range Not Satisfiable";
        MediaHttpServer.statusTexts[417] = "Expectation Failed";
        MediaHttpServer.statusTexts[500] = "Internal Server Error";
        MediaHttpServer.statusTexts[501] = "Not Implemented";
        MediaHttpServer.statusTexts[502] = "Bad Gateway";
        MediaHttpServer.statusTexts[503] = "Service Unavailable";
        MediaHttpServer.statusTexts[504] = "Gateway Time-out";
        MediaHttpServer.statusTexts[505] = "Blocked";
        // A concurrent map, because connection threads read it in serveFileContent.
        MediaHttpServer.mimeTypes = new ConcurrentHashMap();
        registerMimeTypes("application/java-archive", "jar");
        registerMimeTypes("application/javascript", "js");
        registerMimeTypes("application/json", "json");
        registerMimeTypes("application/msword", "doc");
        registerMimeTypes("application/octet-stream", "exe");
        registerMimeTypes("application/pdf", "pdf");
        registerMimeTypes("application/vnd.ms-excel", "xls");
        registerMimeTypes("application/vnd.ms-powerpoint", "ppt");
        registerMimeTypes("application/x-compressed", "tgz");
        registerMimeTypes("application/x-gzip", "gz");
        registerMimeTypes("application/x-tar", "tar");
        registerMimeTypes("application/xhtml+xml", "xhtml");
        registerMimeTypes("application/zip", "zip");
        registerMimeTypes("audio/mpeg", "mp3");
        registerMimeTypes("image/gif", "gif");
        registerMimeTypes("image/jpeg", "jpg", "jpeg");
        registerMimeTypes("image/png", "png");
        registerMimeTypes("image/svg+xml", "svg");
        registerMimeTypes("image/x-icon", "ico");
        registerMimeTypes("text/css", "css");
        // HTML files get an explicit UTF-8 charset in their content type.
        registerMimeTypes("text/html; charset=utf-8", "htm", "html");
        registerMimeTypes("text/plain", "txt", "text", "log");
        registerMimeTypes("text/xml", "xml");
        registerMimeTypes("video/avi", "avi");
        // Keys are boxed Integers; the 600s and 701 are the codes returned by saveUploadedFile,
        // handlePostRequest and getVideoDir.
        final HashMap errorMessages2 = (MediaHttpServer.errorMessages = new HashMap(6));
        errorMessages2.put(200, "Success. Request completed successfully");
        MediaHttpServer.errorMessages.put(403, "Forbidden");
        MediaHttpServer.errorMessages.put(500, "Internal Server Error");
        MediaHttpServer.errorMessages.put(600, "Invalid Request or request type not found");
        MediaHttpServer.errorMessages.put(601, "FilePath header or its value missing.");
        MediaHttpServer.errorMessages.put(602, "File content or body is not present in request");
        MediaHttpServer.errorMessages.put(603, "IOException while uploading file");
        MediaHttpServer.errorMessages.put(604, "FilePath refers to a location which is invalid or currently unavailable");
        MediaHttpServer.errorMessages.put(605, "Filename missing.");
        MediaHttpServer.errorMessages.put(701, "Insufficient free space for converting the video");
        MediaHttpServer.errorMessages.put(702, "FFMPEG library not found");
        MediaHttpServer.authToken = "";
        MediaHttpServer.flag = false;
        MediaHttpServer.visibleFilter = new VisibleFileFilter();
    }
}
