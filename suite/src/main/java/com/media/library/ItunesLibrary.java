/*
 * Parses an iTunes library plist once, at construction, into nested Maps and Lists, then answers
 * the phone from that tree. toJson lists each playlist with its id and item count; toJson(ids)
 * follows each chosen playlist's items through their Track ID into the Tracks dict and emits the
 * file path from the track's Location. The static playlist, track and contents builders also serve
 * the Windows Media Player playlists, so both sources give the phone the same JSON.
 */
package com.media.library;

import com.dalsaza.mediaserver.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The playlists of an iTunes library XML and their tracks, in the JSON the phone reads for both
 * iTunes and Windows Media Player: {"contents":[...]}.
 */
public final class ItunesLibrary {

	private final Map<?, ?> library;

	/** A missing or unreadable library reads as one without playlists. */
	public ItunesLibrary(String path) {
		Map<?, ?> read = Collections.emptyMap();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without this the parser would try to load the plist DTD the file names; a parser
			// lacking this feature throws here and the library reads as empty.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element plist = factory.newDocumentBuilder().parse(new File(path)).getDocumentElement();
			// The plist element's first child element is the top dict; a non-dict root fails this
			// cast and also lands in the catch.
			read = (Map<?, ?>) readValue(firstElement(plist.getFirstChild()));
		} catch (Exception e) {
			Log.logError();
		}
		// Assigned after the try so the final field holds either the parsed tree or the empty map.
		this.library = read;
	}

	/** The library's playlists, each with the id the phone sends back as playlistIds. */
	public String toJson() {
		JsonArray contents = new JsonArray();
		for (Map<?, ?> playlist : playlists()) {
			contents.add(playlist(String.valueOf(playlist.get("Name")), String.valueOf(playlist.get("Playlist ID")),
					items(playlist).size()));
		}
		return contents(contents);
	}

	/** The tracks of the playlists whose ids are given, with their local paths. */
	public String toJson(List<Object> ids) {
		JsonArray contents = new JsonArray();
		Map<?, ?> tracks = map(library.get("Tracks"));
		for (Map<?, ?> playlist : playlists()) {
			// Ids are compared as strings because readValue keeps integers as their text, so an id
			// sent as a number never matches.
			if (!ids.contains(String.valueOf(playlist.get("Playlist ID")))) {
				continue;
			}
			for (Object item : items(playlist)) {
				// map() turns a missing item or track into an empty map, so such an item has no
				// Location and is skipped below.
				Map<?, ?> track = map(tracks.get(map(item).get("Track ID")));
				Object location = track.get("Location");
				if (location != null) {
					contents.add(track(URI.create(location.toString()).getPath(), String.valueOf(playlist.get("Name"))));
				}
			}
		}
		return contents(contents);
	}

	private List<Map<?, ?>> playlists() {
		List<Map<?, ?>> playlists = new ArrayList<Map<?, ?>>();
		for (Object playlist : list(library.get("Playlists"))) {
			playlists.add(map(playlist));
		}
		return playlists;
	}

	private static List<?> items(Map<?, ?> playlist) {
		return list(playlist.get("Playlist Items"));
	}

	private static Map<?, ?> map(Object value) {
		return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
	}

	private static List<?> list(Object value) {
		return value instanceof List ? (List<?>) value : Collections.emptyList();
	}

	private static Element firstElement(Node node) {
		// Skips whitespace text and comment nodes between elements; returns null when none is
		// left.
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	/** A plist value: dict as a Map, array as a List, anything else as its text. */
	private static Object readValue(Element element) {
		String tag = element.getTagName();
		if (tag.equals("dict")) {
			Map<String, Object> dict = new LinkedHashMap<String, Object>();
			// A dict's children alternate key and value elements, so each step takes a key, then
			// its value, then the next key after that value.
			for (Element key = firstElement(element.getFirstChild()); key != null;) {
				Element value = firstElement(key.getNextSibling());
				dict.put(key.getTextContent(), readValue(value));
				key = firstElement(value.getNextSibling());
			}
			return dict;
		}
		if (tag.equals("array")) {
			List<Object> array = new ArrayList<Object>();
			for (Element item = firstElement(element.getFirstChild()); item != null; item = firstElement(item.getNextSibling())) {
				array.add(readValue(item));
			}
			return array;
		}
		// true and false are empty elements whose tag is the value; integer, string and date keep
		// their text.
		return tag.equals("true") || tag.equals("false") ? tag : element.getTextContent();
	}

	static JsonObject playlist(String name, String id, int trackCount) {
		JsonObject playlist = new JsonObject();
		playlist.addProperty("type", "playlist");
		playlist.addProperty("name", name);
		playlist.addProperty("playlistIds", id);
		playlist.addProperty("fileCount", trackCount);
		return playlist;
	}

	static JsonObject track(String path, String playlistName) {
		JsonObject track = new JsonObject();
		track.addProperty("type", "media");
		track.addProperty("name", new File(path).getName());
		track.addProperty("path", path);
		track.addProperty("playlist", playlistName);
		return track;
	}

	static String contents(JsonArray contents) {
		JsonObject top = new JsonObject();
		top.add("contents", contents);
		return top.toString();
	}
}
