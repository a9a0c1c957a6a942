package com.dalsaza.airstream.httpserver;

import com.dalsaza.mediaserver.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The single ffmpeg conversion the suite runs at a time: starts it (ffmpeg.sh on Mac and Linux,
 * ffmpeg.bat on Windows), keeps its process and folders, and stops it.
 */
final class FfmpegController {

	private static final FfmpegController instance = new FfmpegController();

	/** The file being converted, its duration from the probe, and the output size. */
	static String inputPath;
	static String duration;
	static String resolutionWidth;
	static String resolutionHeight;

	volatile Process process;
	volatile boolean running;
	File outputFolder;
	File sourceFolder;
	private final StringBuilder output = new StringBuilder();

	static FfmpegController getInstance() {
		return instance;
	}

	/**
	 * Runs ffmpeg.sh OUTPUT_DIR FFMPEG INPUT PLAYLIST SKIP_TIME SIZE [-map options] on the calling
	 * thread, until the conversion ends.
	 */
	final void transcodeMapped(String script, String outputDir, String ffmpegPath, String input,
			String playlist, String skipTime, String size, boolean convertToVideo, String videoDir,
			String mapOptions) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(script, outputDir, ffmpegPath, input, playlist,
				skipTime, size));
		for (String token : mapOptions.trim().split("\\s+")) {
			if (token.length() > 0) {
				command.add(token);
			}
		}
		setSize(size);
		outputFolder = new File(outputDir);
		sourceFolder = new File(videoDir);
		process = new ProcessBuilder(command).start();
		updateState(false);
		new ProcessStreamReader(this, process.getErrorStream(), "ERROR", false).start();
		new ProcessStreamReader(this, process.getInputStream(), "OUTPUT", false).start();
		try {
			process.waitFor();
			Log.reset();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		onFinished(sourceFolder);
	}

	/**
	 * Starts ffmpeg.bat on its own thread (Windows): INPUT PLAYLIST OUTPUT_DIR FFMPEG SKIP_TIME SIZE
	 * DRIVE, then -map options for the first audio and video streams.
	 */
	final void transcode(String input, String drive, String pathOnDrive, String ffmpegPath, File outputFolder,
			String videoDir, boolean lowLatency, String playlist, String skipTime, String size,
			String audioStream, String videoStream, String scriptDir) throws IOException {
		setSize(size);
		sourceFolder = new File(videoDir);
		Log.reset();
		new FfmpegConvertThread(this, scriptDir, input, playlist, outputFolder.getAbsolutePath(), ffmpegPath,
				skipTime, size, drive, "-map 0:" + audioStream, "-map 0:" + videoStream, outputFolder).start();
	}

	private static void setSize(String size) {
		String[] sides = size.split("x");
		resolutionWidth = sides[0];
		resolutionHeight = sides[1];
	}

	/** Ends the running ffmpeg, if any. */
	final void stop() {
		Process current = process;
		if (current != null) {
			current.destroy();
		}
	}

	/** Clears the state of the last conversion. */
	final void reset() {
		process = null;
		running = false;
		outputFolder = null;
		synchronized (output) {
			output.setLength(0);
		}
	}

	/** A conversion that has not finished is running. */
	final void updateState(boolean finished) {
		running = !finished;
	}

	/** Called once the conversion process has exited. */
	final void onFinished(File videoFolder) {
		updateState(true);
		Log.reset();
	}

	final void appendOutput(String text) {
		synchronized (output) {
			output.append(text);
		}
	}

	static String readStream(InputStream in) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			MediaHttpServer.copyStream(in, bytes, -1L);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toString();
	}
}
