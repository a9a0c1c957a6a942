package com.media.library;

import com.dalsaza.airstream.httpserver.PlaylistParser;
import com.dalsaza.mediaserver.OsDetector;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The operating system checks of the media server, and the Windows Media Player playlists (*.wpl in
 * user.home/Music/Playlists) in the JSON of ItunesLibrary.
 */
public final class ByteConverter {

	private final File folder = new File(System.getProperty("user.home"), "Music" + File.separator + "Playlists");

	public static boolean isWindows() {
		return OsDetector.isWindows();
	}

	public static boolean isMac() {
		return OsDetector.isMac();
	}

	public static boolean isUnix() {
		return OsDetector.isLinux();
	}

	/** The playlists; a playlist's id is its file name. */
	public String toJson() {
		JsonArray contents = new JsonArray();
		for (File playlist : playlists()) {
			contents.add(ItunesLibrary.playlist(title(playlist), playlist.getName(), tracks(playlist).size()));
		}
		return ItunesLibrary.contents(contents);
	}

	/** The tracks of the playlists whose ids are given. */
	public String toJson(List<Object> ids) {
		JsonArray contents = new JsonArray();
		for (File playlist : playlists()) {
			if (ids.contains(playlist.getName())) {
				for (String track : tracks(playlist)) {
					contents.add(ItunesLibrary.track(track, title(playlist)));
				}
			}
		}
		return ItunesLibrary.contents(contents);
	}

	private File[] playlists() {
		File[] playlists = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".wpl");
			}
		});
		if (playlists == null) {
			return new File[0];
		}
		Arrays.sort(playlists);
		return playlists;
	}

	private static String title(File playlist) {
		return playlist.getName().substring(0, playlist.getName().length() - 4);
	}

	/** The track paths, a relative source resolved against the playlist's folder. */
	private static List<String> tracks(File playlist) {
		List<String> tracks = new ArrayList<String>();
		for (Object source : new PlaylistParser().parse(playlist.getPath())) {
			File track = new File(String.valueOf(source).replace('\\', File.separatorChar));
			tracks.add((track.isAbsolute() ? track : new File(playlist.getParentFile(), track.getPath())).toPath().normalize().toString());
		}
		return tracks;
	}
}
