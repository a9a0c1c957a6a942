/*
 * Probes the input file in the constructor, on the calling thread, for its first audio and video
 * streams, then transcodes it at 480x270 with those streams mapped on its own thread.
 */
package com.dalsaza.airstream.httpserver;

import java.io.IOException;

final class ProbeTranscodeThread extends Thread {

	private MediaProbe probe = new MediaProbe();
	private final String outputName;
	private final String outputDir;
	private final String ffmpegPath;
	private final String query;
	private final String format;
	private final String vcodec;
	private final boolean convertToVideo;
	private final String acodec;
	private String mapto;

	ProbeTranscodeThread(String ffmpegexe2use, String filename0,
			String convertFile, String convertDir, String format, String vcodec,
			boolean convertToVideo, String acodec) {
		this.ffmpegPath = ffmpegexe2use;
		this.query = filename0;
		this.outputName = convertFile;
		this.outputDir = convertDir;
		this.format = format;
		this.vcodec = vcodec;
		this.convertToVideo = true;

		this.acodec = acodec;
		// Starts an ffmpeg probe, so creating this object waits for it; run only passes the ready
		// options on.
		mapto = probe.buildMapOptions(ffmpegexe2use, filename0);
	}

	@Override
	public final void run() {
		try {
			FfmpegController.getInstance().transcodeMapped(outputName,
					outputDir, ffmpegPath, query, format, vcodec, "480x270",
					convertToVideo, acodec, mapto);
		} catch (IOException e) { 
			e.printStackTrace();
		}

	}

}
