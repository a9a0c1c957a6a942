/*
 * Starts one media HTTP server on a free port for the whole class, then for each test deletes the
 * Music folder under the user's home and writes either an iTunes library or Windows Media Player
 * playlist files into it. Each check sends a GET request with a "Playlist" header naming the
 * player, plus a "SelectedPlaylists" header when playlist ids are given, and compares the JSON
 * body. Without a selection, the expected answer lists each playlist with its id and track count.
 * With a selection, it lists the tracks of the chosen playlists, each tagged with the playlist's
 * name.
 */
package com.media.library;

import static com.dalsaza.TestSupport.body;
import static com.dalsaza.TestSupport.get;
import static org.junit.Assert.assertEquals;

import com.dalsaza.TestSupport;
import com.dalsaza.airstream.httpserver.MediaHttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The iTunes and Windows Media Player playlists the phone asks for. */
public class PlaylistsTest {
	/**
	 * Library root the tests write into; resolved Windows Media Player paths are expected under
	 * it.
	 */
	private static final File MUSIC = new File(System.getProperty("user.home"), "Music");
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = TestSupport.freePort();
		MediaHttpServer.startServer(port, new String[0], new String[0]);
	}

	@Before
	public void noLibraries() {
		// Each test starts with no library, so files written by one test never reach another's
		// answer; aMissingLibraryAnswersAnEmptyList relies on this.
		TestSupport.delete(MUSIC);
	}

	private static void write(String path, String text) throws Exception {
		File file = new File(MUSIC, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String selected(String... ids) {
		StringBuilder json = new StringBuilder("{\"selectedPlaylistIds\":[");
		for (String id : ids) {
			// A comma goes in only when the last character isn't the opening bracket, so
			// selected("7", "8") gives
			// {"selectedPlaylistIds":[{"playlistIds":"7"},{"playlistIds":"8"}]}.
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"playlistIds\":\"").append(id).append("\"}");
		}
		return json.append("]}").toString();
	}

	private static String playlists(String player, String... selected) throws Exception {
		// The selection header is sent only when ids are given, so playlists("itunes") asks for
		// the playlist list rather than an empty selection.
		return selected.length == 0 ? body(get(port, "/", "Playlist: " + player))
				: body(get(port, "/", "Playlist: " + player, "SelectedPlaylists: " + selected(selected)));
	}

	@Test
	public void answersTheItunesPlaylistsAndTheTracksOfTheChosenOnes() throws Exception {
		write("iTunes/iTunes Library.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict><key>Major Version</key><integer>1</integer><key>Tracks</key><dict>"
				+ "<key>101</key><dict><key>Track ID</key><integer>101</integer><key>Name</key><string>One</string>"
				+ "<key>Location</key><string>file:///music/one%20a.mp3</string></dict>"
				+ "<key>102</key><dict><key>Track ID</key><integer>102</integer><key>Name</key><string>Two</string>"
				+ "<key>Location</key><string>file://localhost/music/two.mp3</string></dict></dict>"
				+ "<key>Playlists</key><array>"
				+ "<dict><key>Name</key><string>Road</string><key>Playlist ID</key><integer>7</integer><key>Playlist Items</key>"
				+ "<array><dict><key>Track ID</key><integer>101</integer></dict></array></dict>"
				+ "<dict><key>Name</key><string>Home</string><key>Playlist ID</key><integer>8</integer><key>Playlist Items</key>"
				+ "<array><dict><key>Track ID</key><integer>102</integer></dict><dict><key>Track ID</key><integer>101</integer></dict></array></dict>"
				+ "</array></dict></plist>");

		// fileCount is the number of Playlist Items, so Home counts 2 even though one of its
		// tracks is also in Road.
		assertEquals("{\"contents\":[{\"type\":\"playlist\",\"name\":\"Road\",\"playlistIds\":\"7\",\"fileCount\":1},"
				+ "{\"type\":\"playlist\",\"name\":\"Home\",\"playlistIds\":\"8\",\"fileCount\":2}]}", playlists("itunes"));
		assertEquals("{\"contents\":[{\"type\":\"media\",\"name\":\"one a.mp3\",\"path\":\"/music/one a.mp3\",\"playlist\":\"Road\"}]}",
				playlists("itunes", "7"));
		assertEquals("{\"contents\":[{\"type\":\"media\",\"name\":\"one a.mp3\",\"path\":\"/music/one a.mp3\",\"playlist\":\"Road\"},"
				+ "{\"type\":\"media\",\"name\":\"two.mp3\",\"path\":\"/music/two.mp3\",\"playlist\":\"Home\"},"
				+ "{\"type\":\"media\",\"name\":\"one a.mp3\",\"path\":\"/music/one a.mp3\",\"playlist\":\"Home\"}]}",
				playlists("itunes", "7", "8"));
		// An id absent from the library gives empty contents rather than an error.
		assertEquals("{\"contents\":[]}", playlists("itunes", "99"));
	}

	@Test
	public void answersTheWindowsMediaPlayerPlaylistsWithTheirSourcesResolved() throws Exception {
		write("Playlists/Road.wpl", "<?wpl version=\"1.0\"?><smil><head><title>Road</title></head><body><seq>"
				+ "<media src=\"..\\Songs\\one.mp3\"/><media src=\"/music/two.mp3\"/></seq></body></smil>");
		write("Playlists/Home.wpl", "<?wpl version=\"1.0\"?><smil><body><seq><media src=\"three.mp3\"/></seq></body></smil>");

		// Ids are the file names; Home takes its name from the file because Home.wpl has no title,
		// and it comes before Road although Road was written first.
		assertEquals("{\"contents\":[{\"type\":\"playlist\",\"name\":\"Home\",\"playlistIds\":\"Home.wpl\",\"fileCount\":1},"
				+ "{\"type\":\"playlist\",\"name\":\"Road\",\"playlistIds\":\"Road.wpl\",\"fileCount\":2}]}", playlists("windowsmediaplayer"));
		// Relative sources resolve against the Playlists folder: ..\Songs\one.mp3 becomes
		// MUSIC/Songs/one.mp3 and three.mp3 becomes MUSIC/Playlists/three.mp3, while
		// /music/two.mp3 is kept; Home's track comes first although Road.wpl was selected first.
		assertEquals("{\"contents\":[{\"type\":\"media\",\"name\":\"three.mp3\",\"path\":\"" + MUSIC + "/Playlists/three.mp3\",\"playlist\":\"Home\"},"
				+ "{\"type\":\"media\",\"name\":\"one.mp3\",\"path\":\"" + MUSIC + "/Songs/one.mp3\",\"playlist\":\"Road\"},"
				+ "{\"type\":\"media\",\"name\":\"two.mp3\",\"path\":\"/music/two.mp3\",\"playlist\":\"Road\"}]}",
				playlists("windowsmediaplayer", "Road.wpl", "Home.wpl"));
		assertEquals("{\"contents\":[]}", playlists("windowsmediaplayer", "Other.wpl"));
	}

	@Test
	public void aMissingLibraryAnswersAnEmptyList() throws Exception {
		assertEquals("{\"contents\":[]}", playlists("itunes"));
		assertEquals("{\"contents\":[]}", playlists("windowsmediaplayer"));
	}
}
