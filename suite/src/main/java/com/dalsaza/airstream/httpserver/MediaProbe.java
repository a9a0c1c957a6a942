/*
 * Runs ffmpeg with -i on a media file and reads the report it writes to stderr. From that report
 * it records the Duration in the static FfmpegController.duration and collects stream numbers into
 * two insertion-ordered maps. runProbe clears and refills these maps, and both builders call it
 * first, so each call starts a new ffmpeg process and sees only that run's streams. Each builder
 * then uses only the first audio and first video entry, always putting audio before video.
 */
package com.dalsaza.airstream.httpserver;

import com.dalsaza.mediaserver.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class MediaProbe {
	private Map videofieldMap = new LinkedHashMap();
	private Map audiofieldMap = new LinkedHashMap();

	private void runProbe(String ffmpegexe2Use, String filename) {
		BufferedReader b;
		BufferedReader bb;
		Process p;
		Log.logInfo();
		videofieldMap.clear();
		audiofieldMap.clear();
		try { 
			final String[] cmd = { ffmpegexe2Use, "-i", filename };
			Log.logInfo();

			// stdout is read to its end first, and only then is stderr read for the report lines.
			p = Runtime.getRuntime().exec(cmd);

			b = new BufferedReader(new InputStreamReader(p.getInputStream()));
			bb = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			String line;
			line = b.readLine();
			Log.logInfo();
			while (line != null) {
				Log.logInfo();
				line = b.readLine();
			}

			line = bb.readLine();
			Log.logInfo();

			int index = 0;
			while (line != null) {
				// The text between "Duration: " (10 characters, hence +10) and ", start:" is kept,
				// so "  Duration: 00:01:30.05, start: 0.0" stores "00:01:30.05".
				if (line.indexOf("Duration:") != -1) {
					FfmpegController.duration = line.substring(
							line.indexOf("Duration: ") + 10,
							line.indexOf(", start:"));
				} else if (line.indexOf("Stream") != -1) {
					// "    Stream #0:1(eng): Audio: aac" splits into "    Stream #0", "1(eng)", "
					// Audio", " aac". The digits of streams[1] are the stream number, and the
					// type must be exactly " Audio" or " Video".
					String[] streams = line.split(":");

					// index is shared by both maps, so keys number streams in report order across
					// both types, e.g. StreamVideo0 then StreamAudio1.
					for (int i = 0; i < streams.length; i++) {
						if (streams[i].equalsIgnoreCase(" Video")) {
							// "\\D.*" cuts everything from the first non-digit on, so "1(eng)"
							// becomes "1" and "0" stays "0".
							videofieldMap.put("StreamVideo" + index,
									streams[1].toString().trim().replaceAll("\\D.*", ""));
							Log.logInfo();
							index++;
						} else if (streams[i].equalsIgnoreCase(" Audio")) {

							audiofieldMap.put("StreamAudio" + index,
									streams[1].toString().trim().replaceAll("\\D.*", ""));
							Log.logInfo();
							index++;
						}
					}

				}
				Log.logInfo();
				line = bb.readLine();
			}
			b.close();
			bb.close();
			p.waitFor();
		} catch (Exception e2) { 
			e2.printStackTrace();
		}
		Log.logInfo();
		for (Iterator i = videofieldMap.keySet().iterator(); i.hasNext();) {
			String fieldName = (String) i.next();
			String fieldValue = (String) videofieldMap.get(fieldName);
			Log.logInfo();
		}
		Log.logInfo();
		for (Iterator i = audiofieldMap.keySet().iterator(); i.hasNext();) {
			String fieldName = (String) i.next();
			String fieldValue = (String) audiofieldMap.get(fieldName);
			Log.logInfo();
		}
	} 
	
	/**
	 * Appends " -map 0:N" for the first audio stream, then for the first video stream. With audio
	 * 1 and video 0 the result is " -map 0:1 -map 0:0". If neither map has an entry, the result is
	 * empty.
	 */
	public final String buildMapOptions(String ffmpegexe2Use, String filename) {
		String opt = null;
		this.runProbe(ffmpegexe2Use, filename);
		StringBuilder str = new StringBuilder();

		if (this.audiofieldMap != null && this.audiofieldMap.size() > 0) {
			Set keys = this.audiofieldMap.keySet();

			for (Iterator i = keys.iterator(); i.hasNext();) {
				String fieldName = (String) i.next();
				String fieldValue = (String) this.audiofieldMap.get(fieldName);
				str.append(" -map 0:" + fieldValue);
				// break keeps only the first key in insertion order, which is the first stream of
				// that type in the report.
				break;

			}
		}
		if (this.videofieldMap != null && this.videofieldMap.size() > 0) {
			Set keys1 = this.videofieldMap.keySet();

			for (Iterator i1 = keys1.iterator(); i1.hasNext();) {
				String fieldName = (String) i1.next();
				String fieldValue = (String) this.videofieldMap.get(fieldName);
				str.append(" -map 0:" + fieldValue);
				break;
			}
		} 
		opt = str.toString();
		return opt;
	}

	/**
	 * Runs ffmpeg again and joins the first audio and first video numbers. For example, "1" and "0"
	 * give "1:0", and "12" and "3" give "12:3".
	 */
	public final String buildFieldCodes(String ffmpegexe2Use, String filename) {
		String opt = null;
		this.runProbe(ffmpegexe2Use, filename);
		StringBuilder str = new StringBuilder();

		if (this.audiofieldMap != null && this.audiofieldMap.size() > 0) {
			Set keys = this.audiofieldMap.keySet();

			for (Iterator i = keys.iterator(); i.hasNext();) {
				String fieldName = (String) i.next();
				String fieldValue = (String) this.audiofieldMap.get(fieldName);
				Log.logInfo();
				Log.logInfo();
				str.append(fieldValue);

				break;

			}
		}

		if (this.videofieldMap != null && this.videofieldMap.size() > 0) {
			Set keys1 = this.videofieldMap.keySet();

			for (Iterator i1 = keys1.iterator(); i1.hasNext();) {
				String fieldName = (String) i1.next();
				String fieldValue = (String) this.videofieldMap.get(fieldName);
				Log.logInfo();
				Log.logInfo();
				// The colon is added only with a video value, so a file with only audio stream 1
				// gives "1", and one with only video stream 0 gives ":0".
				str.append(":" + fieldValue);

				break;
			}
		}

		opt = str.toString();
		return opt;
	}
}
