/*
 * Exercises the media HTTP server over real sockets through the TestSupport helpers. The server is
 * started once for the class on a free port, serving a folder that holds a 100-byte file, an
 * excluded copy of it and an empty subfolder. Requests carry the token as an AuthToken query
 * parameter, and the tests judge each answer by its raw status line, headers and body. The
 * blocked-root test restarts the server on the same port and restarts it again with no blocked
 * roots, so later tests find the same setup. The header, range and chunked tests call the server's
 * static parsers and ChunkedInputStream directly, without a socket.
 */
package com.dalsaza.airstream.httpserver;

import static com.dalsaza.TestSupport.body;
import static com.dalsaza.TestSupport.exchange;
import static com.dalsaza.TestSupport.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/** The media server as the phone app uses it, started as the suite starts it. */
public class MediaHttpServerTest {
	/**
	 * Set as the server's token in startServer and appended by path(); any other AuthToken value
	 * gets a 403 in aFileIsServedOnlyWithTheRightAuthToken.
	 */
	private static final String TOKEN = "ann@example.com4ae8701edb4ae4d660bd87f9e470413b";
	private static int port;
	private static File folder;
	private static File file;
	private static File excluded;

	@BeforeClass
	public static void startServer() throws Exception {
		folder = TestSupport.folder("http");
		file = new File(folder, "a.bin");
		// Each byte holds its own offset, so a range shows where it was cut: bytes 10-19 must read
		// back as the values 10 to 19.
		byte[] content = new byte[100];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		Files.write(file.toPath(), content);
		// Moved a minute into the past, so an If-Modified-Since or If-Unmodified-Since date of the
		// current time lies after the file's change, and a date an hour before the change lies
		// before it.
		file.setLastModified(System.currentTimeMillis() - 60000);
		// Passed to the server as an excluded path: it is still listed, but flagged isRestricted,
		// and fetching it answers 505 Blocked.
		excluded = new File(folder, "private.bin");
		Files.write(excluded.toPath(), content);
		// The empty subfolder appears in the HTML index and is the target of the FilePath upload.
		new File(folder, "sub").mkdir();
		port = TestSupport.freePort();
		// The second array holds blocked roots (none here) and the third holds excluded files; the
		// token is set once the server runs.
		MediaHttpServer.startServer(port, new String[0], new String[] { excluded.getPath() });
		MediaHttpServer.setAuthToken(TOKEN);
	}

	/**
	 * A folder gets a trailing slash, as the listing requests need, and the token is the only
	 * query parameter.
	 */
	private static String path(File file) {
		return file.getPath() + (file.isDirectory() ? "/" : "") + "?AuthToken=" + TOKEN;
	}

	@Test
	public void listsAFolderAsJsonForIosAndAsAnHtmlIndexOtherwise() throws Exception {
		// The "OS: iOS" header selects the JSON listing; without it the same folder is answered as
		// an HTML index.
		String json = get(port, path(folder), "OS: iOS");
		assertTrue(json, json.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(json, body(json).startsWith("{\"osInfo\":{\"osName\":\"Unix\",\"parentPath\":\"" + folder.getPath() + "/\""));
		assertTrue(json, json.contains("{\"type\":\"media\",\"name\":\"a.bin\",\"length\":100,\"fileCount\":0,\"isDirectory\":false,\"isRestricted\":false"));
		// The excluded file keeps its place in the listing; only isRestricted tells it apart from
		// a.bin.
		assertTrue(json, json.contains("\"name\":\"private.bin\",\"length\":100,\"fileCount\":0,\"isDirectory\":false,\"isRestricted\":true"));

		String html = get(port, path(folder));
		assertTrue(html, html.contains("Content-Type: text/html; charset=utf-8"));
		// HTML entries are colon-separated "<Media>:" lines that start with the full path and then
		// the name and length, here 100.
		assertTrue(html, html.contains("<Media>:" + file.getPath() + ":a.bin:100:0:false:false:"));
		assertTrue(html, html.contains("<Media>:" + new File(folder, "sub").getPath() + ":sub:"));
	}

	@Test
	public void listingsAskedAtOnceEachCarryTheSuiteVersion() throws Exception {
		// Four threads send 400 listing requests between them, so listings are built while others
		// are in progress, and every body must still carry both version fields.
		ExecutorService phones = Executors.newFixedThreadPool(4);
		List<Future<String>> listings = new ArrayList<Future<String>>();
		for (int i = 0; i < 400; i++) {
			listings.add(phones.submit(() -> body(get(port, path(folder), "OS: iOS"))));
		}
		for (Future<String> listing : listings) {
			// get() blocks until that request is done and rethrows any failure from the worker
			// thread.
			assertTrue(listing.get(), listing.get().contains("\"pcSuiteVersionUpdated\":\"5.0\",\"pcSuiteVersion\":\"AirStream 5.0\""));
		}
		phones.shutdown();
	}

	@Test
	public void servesAFileWholeByRangeAndConditionally() throws Exception {
		String whole = get(port, path(file));
		assertTrue(whole, whole.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(whole, whole.contains("Content-Type: application/octet-stream\r\n"));
		assertTrue(whole, whole.contains("Content-Length: 100\r\n"));
		assertEquals(100, body(whole).length());

		// The range is inclusive at both ends, so 10-19 is 10 bytes, and Content-Range reports the
		// file's full length after the slash.
		String range = get(port, path(file), "Range: bytes=10-19");
		assertTrue(range, range.startsWith("HTTP/1.1 206 Partial Content\r\n"));
		assertTrue(range, range.contains("Content-Range: bytes 10-19/100\r\n"));
		// ISO8859_1 maps each char back to exactly one byte, so the binary body compares byte for
		// byte.
		assertArrayEquals(new byte[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 }, body(range).getBytes("ISO8859_1"));

		// The file was changed a minute before this date, so it counts as not modified: a 304 with
		// an empty body.
		String notModified = get(port, path(file), "If-Modified-Since: " + MediaHttpServer.formatHttpDate(System.currentTimeMillis()));
		assertTrue(notModified, notModified.startsWith("HTTP/1.1 304 Not Modified\r\n"));
		assertEquals("", body(notModified));

		// An hour before the change: the file counts as modified, so it is served whole.
		String modified = get(port, path(file), "If-Modified-Since: " + MediaHttpServer.formatHttpDate(file.lastModified() - 3600000));
		assertTrue(modified, modified.startsWith("HTTP/1.1 200 OK\r\n"));

		String pastEnd = get(port, path(file), "Range: bytes=200-300");
		assertTrue(pastEnd, pastEnd.startsWith("HTTP/1.1 416 Requested Range Not Satisfiable\r\n"));
		assertTrue(pastEnd, pastEnd.contains("Content-Range: bytes */100\r\n"));
	}

	@Test
	public void answersHeadOptionsAndTrace() throws Exception {
		// HEAD reports the full file's Content-Length but sends no body; Connection: close has the
		// server end the connection after the answer.
		String head = exchange(port, "HEAD /" + path(file) + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n", 5000);
		assertTrue(head, head.contains("Content-Length: 100\r\n"));
		assertEquals("", body(head));

		// OPTIONS on the root lists the five methods the server answers.
		String options = exchange(port, "OPTIONS / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n", 5000);
		assertTrue(options, options.contains("Allow: GET, HEAD, POST, OPTIONS, TRACE\r\n"));

		// TRACE echoes the request it received as a message/http body, including the extra X-Probe
		// header. The body is sent chunked, so the answer ends with the zero-length last chunk.
		String trace = exchange(port, "TRACE /x HTTP/1.1\r\nHost: x\r\nX-Probe: 1\r\nConnection: close\r\n\r\n", 5000);
		assertTrue(trace, trace.contains("Content-Type: message/http\r\n"));
		assertTrue(trace, body(trace).contains("TRACE /x HTTP/1.1\r\nHost: x\r\nX-Probe: 1\r\n"));
		assertTrue(trace, trace.endsWith("0\r\n\r\n"));
	}

	@Test
	public void aBlockedRootOrAnExcludedFileAnswersBlocked() throws Exception {
		// Excluded files answer with the status 505 and the reason phrase "Blocked".
		String excludedFile = get(port, path(excluded));
		assertTrue(excludedFile, excludedFile.startsWith("HTTP/1.1 505 Blocked\r\n"));

		// With "/" blocked, a listing of the root is refused, but a file below it is still served.
		restart(new String[] { "/" });
		try {
			String root = get(port, "/?AuthToken=" + TOKEN);
			assertTrue(root, root.startsWith("HTTP/1.1 505 Blocked\r\n"));
			assertTrue(get(port, path(file)).startsWith("HTTP/1.1 200 OK\r\n"));
		} finally {
			// Restores the server without blocked roots even when an assertion fails, since the
			// other tests share it.
			restart(new String[0]);
		}
	}

	/** Stops the server and starts it again on the same port, once the old socket has let go of it. */
	private static void restart(String[] blockedRoots) throws Exception {
		// setAuthToken is not called again, so the 200 for the file after restart shows that the
		// token set in startServer is still in force.
		MediaHttpServer.instance.stop();
		TestSupport.waitForFreePort(port);
		MediaHttpServer.startServer(port, blockedRoots, new String[] { excluded.getPath() });
	}

	@Test
	public void aFileIsServedOnlyWithTheRightAuthToken() throws Exception {
		// Without a token the server sends nothing back at all, where a wrong token gets a 403.
		assertEquals("", get(port, file.getPath()));
		// only a media file's own name lets a player in without the token
		assertEquals("", get(port, file.getPath() + "?name=clip.mp4"));
		// A folder whose name looks like a file name still gets no answer without the token.
		File notes = new File(folder, "notes.txt.d");
		notes.mkdir();
		assertEquals("", get(port, notes.getPath() + "/"));

		// A wrong token is answered with a 403 and a JSON body giving the same code.
		String wrong = get(port, file.getPath() + "?AuthToken=nobody");
		assertTrue(wrong, wrong.startsWith("HTTP/1.1 403 Forbidden\r\n"));
		assertEquals("{\"errorCode\":403,\"message\":\"Forbidden\"}", body(wrong));

		assertEquals(100, body(get(port, path(file))).length());
	}

	@Test
	public void savesAnUploadAndAnswersItsCode() throws Exception {
		// Uploads land in AirStream in the home folder. Leftovers are deleted first, because an
		// upload to an existing name is refused with a 500.
		File uploads = new File(System.getProperty("user.home"), "AirStream");
		new File(uploads, "up.txt").delete();
		new File(uploads, "chunked.txt").delete();
		// "SendFile: 101" with a FileName stores the body in the upload folder; success is
		// errorCode 200 in the JSON body.
		String saved = exchange(port, "POST /?FileName=up.txt&AuthToken=" + TOKEN + " HTTP/1.1\r\nHost: x\r\nSendFile: 101\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello", 5000);
		assertEquals("{\"errorCode\":200,\"message\":\"Success. Request completed successfully\"}", body(saved));
		assertEquals("hello", new String(Files.readAllBytes(new File(uploads, "up.txt").toPath())));

		// The chunk extension ";ext=1" on the second chunk must be skipped; the two chunks "abc"
		// and "defg" join to the stored text.
		exchange(port, "POST /?FileName=chunked.txt&AuthToken=" + TOKEN + " HTTP/1.1\r\nHost: x\r\nSendFile: 101\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
				+ "3\r\nabc\r\n4;ext=1\r\ndefg\r\n0\r\n\r\n", 5000);
		assertEquals("abcdefg", new String(Files.readAllBytes(new File(uploads, "chunked.txt").toPath())));

		// Reusing a name fails with a 500 and leaves the first upload unchanged.
		String existing = exchange(port, "POST /?FileName=up.txt&AuthToken=" + TOKEN + " HTTP/1.1\r\nHost: x\r\nSendFile: 101\r\nContent-Length: 1\r\nConnection: close\r\n\r\nx", 5000);
		assertTrue(existing, existing.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
		assertEquals("hello", new String(Files.readAllBytes(new File(uploads, "up.txt").toPath())));

		// Without a FileName the answer is errorCode 605.
		String unnamed = exchange(port, "POST /?AuthToken=" + TOKEN + " HTTP/1.1\r\nHost: x\r\nSendFile: 101\r\nContent-Length: 1\r\nConnection: close\r\n\r\nx", 5000);
		assertTrue(unnamed, body(unnamed).startsWith("{\"errorCode\":605,"));

		File sub = new File(folder, "sub");
		// "SendFile: 102" writes into the FilePath folder, which must exist: a folder that is not
		// there gives errorCode 604.
		String intoFolder = exchange(port, "POST /?FileName=one.bin&FilePath=" + sub.getPath() + "&AuthToken=" + TOKEN + " HTTP/1.1\r\nHost: x\r\nSendFile: 102\r\nContent-Length: 3\r\nConnection: close\r\n\r\nabc", 5000);
		assertTrue(intoFolder, body(intoFolder).startsWith("{\"errorCode\":200,"));
		assertEquals("abc", new String(Files.readAllBytes(new File(sub, "one.bin").toPath())));
		String noFolder = exchange(port, "POST /?FileName=one.bin&FilePath=" + sub.getPath() + "/none&AuthToken=" + TOKEN + " HTTP/1.1\r\nHost: x\r\nSendFile: 102\r\nContent-Length: 3\r\nConnection: close\r\n\r\nabc", 5000);
		assertTrue(noFolder, body(noFolder).startsWith("{\"errorCode\":604,"));
	}

	@Test
	public void keepsTheConnectionUntilConnectionClose() throws Exception {
		// Range 0-0 keeps each answer to one byte. The first copy of the request has no Connection
		// header, so the server must keep the connection open to answer the second copy, which
		// closes it.
		String request = "GET /" + path(file) + " HTTP/1.1\r\nHost: x\r\nRange: bytes=0-0\r\n\r\n";
		String both = exchange(port, request + request.replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n"), 5000);
		// Splitting on the status line gives one more piece than there are matches, so 2 means two
		// 206 answers came over one connection.
		assertEquals(2, both.split("HTTP/1.1 206 Partial Content").length - 1);

		// An HTTP/1.1 request without Host is answered 400.
		String missingHost = exchange(port, "GET / HTTP/1.1\r\nConnection: close\r\n\r\n", 5000);
		assertTrue(missingHost, missingHost.startsWith("HTTP/1.1 400 Bad Request\r\n"));

		// A request line that cannot be parsed also gets a 400, with an HTML error page as its
		// body.
		String malformed = exchange(port, "BAD\r\n\r\n", 5000);
		assertTrue(malformed, malformed.startsWith("HTTP/1.1 400 Bad Request\r\n"));
		assertTrue(malformed, body(malformed).endsWith("</p></body></html>"));
	}

	@Test
	public void foldsContinuedHeaderLinesAndMergesRepeatedHeaders() throws Exception {
		// The headers end at the blank line. Lookup ignores case, as "accept" finds "Accept".
		// Repeated names join with ", ", and a line starting with whitespace continues the one
		// before it, joined by one space.
		HttpHeaders headers = MediaHttpServer.readHeaders(new ByteArrayInputStream(
				"Accept: a\r\nAccept: b\r\nX-Long: one\r\n  two\r\n\r\n".getBytes("ISO8859_1")));
		assertEquals("a, b", headers.getHeader("accept"));
		assertEquals("one two", headers.getHeader("X-Long"));
	}

	@Test
	public void readsRangesOfEveryForm() {
		// On a 100-byte file the suffix "-10" means the last ten bytes, 90 to 99, and "95-" runs
		// to the end. Two ranges come back as one span from the first start, 0, to the end 500 cut
		// to the last byte, 99.
		assertArrayEquals(new long[] { 90, 99 }, MediaHttpServer.parseRanges("-10", 100));
		assertArrayEquals(new long[] { 95, 99 }, MediaHttpServer.parseRanges("95-", 100));
		assertArrayEquals(new long[] { 0, 99 }, MediaHttpServer.parseRanges("0-5, 50-500", 100));
		// A reversed range or one that is not numeric gives null.
		assertNull(MediaHttpServer.parseRanges("9-1", 100));
		assertNull(MediaHttpServer.parseRanges("a-b", 100));
	}

	@Test
	public void answersPreconditions() throws Exception {
		// An If-Match tag that does not match fails the precondition with 412.
		String match = get(port, path(file), "If-Match: \"other\"");
		assertTrue(match, match.startsWith("HTTP/1.1 412 Precondition Failed\r\n"));
		// The file changed after this date, an hour before its change time, so it is not
		// unmodified since then: 412. A date of now passes and the file is served.
		String unmodified = get(port, path(file), "If-Unmodified-Since: " + MediaHttpServer.formatHttpDate(file.lastModified() - 3600000));
		assertTrue(unmodified, unmodified.startsWith("HTTP/1.1 412 Precondition Failed\r\n"));
		String stillUnmodified = get(port, path(file), "If-Unmodified-Since: " + MediaHttpServer.formatHttpDate(System.currentTimeMillis()));
		assertTrue(stillUnmodified, stillUnmodified.startsWith("HTTP/1.1 200 OK\r\n"));
	}

	@Test
	public void decodesAChunkedBodyAndHandsOnItsTrailers() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		// Trailer headers after the zero-length chunk go into the HttpHeaders passed in.
		InputStream body = new ChunkedInputStream(new ByteArrayInputStream(
				"2\r\nab\r\n1\r\nc\r\n0\r\nChecksum: 42\r\n\r\n".getBytes("ISO8859_1")), headers);
		byte[] buffer = new byte[10];
		// One read may stop at a chunk boundary after "ab", so a second read collects the rest.
		int n = body.read(buffer, 0, 10);
		n += body.read(buffer, n, 10 - n);
		assertEquals("abc", new String(buffer, 0, n, "ISO8859_1"));
		// The trailers are checked only after the end is read, once the decoder has consumed the
		// trailer section.
		assertEquals(-1, body.read());
		assertEquals("42", headers.getHeader("Checksum"));
	}
}
