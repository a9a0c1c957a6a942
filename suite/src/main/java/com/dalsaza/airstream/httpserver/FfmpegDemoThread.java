/*
 * Runs ffmpeg.sh with three fixed absolute paths as separate arguments and echoes the script's
 * standard output line by line to System.out until the stream ends. A failure to start or to read
 * prints the stack trace and ends the thread.
 */
package com.dalsaza.airstream.httpserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class FfmpegDemoThread extends Thread {			
	public final void run() {
		try {
			String ffmpegPath = "/Users/sampleuser/Airstream";
			StringBuilder sb = new StringBuilder();
			sb.append("\"").append(ffmpegPath).append("/ffmpeg.sh\" ")
			.append("\"").append(ffmpegPath).append("/video\"")
			.append(" ")
			.append("\"").append(ffmpegPath).append("/ffmpeg\"")
			.append(" ")
			.append("\"").append(ffmpegPath).append("/demo.mkv").append("\"");
			
			ProcessBuilder pb = new ProcessBuilder("/Users/sampleuser/Airstream/ffmpeg.sh",
					"/Users/sampleuser/Airstream/video", 
					"/Users/sampleuser/Airstream/ffmpeg",
					"/Users/sampleuser/Airstream/demo.mkv");
			// Standard error is inherited rather than piped, so only standard output needs reading
			// for the script to avoid blocking on a full pipe.
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process p = pb.start();
			

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line = null;
			// Loops until the script closes its standard output. Standard error goes to this
			// program's own.
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	}
