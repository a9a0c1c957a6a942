/*
 * Runs an ffmpeg.bat script from ffmpegDir in a child process and reports the outcome to the
 * controller. The script gets seven fixed arguments (input, output, video and thumbnail folders,
 * media name, frame rate, quality), followed by the whitespace-split tokens of the two extra
 * argument strings. Once the process starts, the thread stores it and the output folder on the
 * controller and sets running. It then drains both output pipes on reader threads, waits for the
 * process to exit and calls onFinished. If the start fails, the controller is left untouched.
 */
package com.dalsaza.airstream.httpserver;

import com.dalsaza.mediaserver.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class FfmpegConvertThread extends Thread {
	private FfmpegController server;
	private final String ffmpegDir;
	private final String inputFile;
	private final String outputFile;
	private final String videoDir;
	private final String thumbDir;
	private final String mediaName;
	private final String frameRate;
	private final String quality;
	private final String extraArgOne;
	private final String extraArgTwo;
	private final File outputFolder;

	FfmpegConvertThread(FfmpegController server, String ffmpegDir,
			String inputFile, String outputFile, String videoDir,
			String thumbDir, String mediaName, String frameRate,
			String quality, String extraArgOne, String extraArgTwo,
			File outputFolder) {
		this.server = server;
		this.ffmpegDir = ffmpegDir;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		this.videoDir = videoDir;
		this.thumbDir = thumbDir;
		this.mediaName = mediaName;
		this.frameRate = frameRate;
		this.quality = quality;
		this.extraArgOne = extraArgOne;
		this.extraArgTwo = extraArgTwo;
		this.outputFolder=outputFolder;
	}

	// This runs the Ffmpeg command
	public final void run() {

		StringBuilder sb = new StringBuilder();
		sb.append("\"").append(this.ffmpegDir).append("ffmpeg.bat \" ")
		.append(this.inputFile).append(" \"").append(this.outputFile)
		.append("\" ").append("\"").append(this.videoDir).append("\" ")
		.append("\"").append(this.thumbDir).append("\" ")
		.append("\"").append(this.mediaName).append("\" ")
		.append("\"").append(this.frameRate).append("\" ")
		.append("\"").append(this.quality).append("\" ")
		.append(this.extraArgOne).append(" ")
		.append(this.extraArgTwo);

		// Each value is passed as its own argument, so paths with spaces need no quoting;
		// String.valueOf turns a null field into the text "null" instead of throwing.
		List<String> command = new ArrayList<String>();
		command.add(this.ffmpegDir + "ffmpeg.bat");
		command.add(String.valueOf(this.inputFile));
		command.add(String.valueOf(this.outputFile));
		command.add(String.valueOf(this.videoDir));
		command.add(String.valueOf(this.thumbDir));
		command.add(String.valueOf(this.mediaName));
		command.add(String.valueOf(this.frameRate));
		command.add(String.valueOf(this.quality));
		// Extra arguments are split into separate tokens, so "-y  -an" becomes "-y" and "-an".
		addTokens(command, this.extraArgOne);
		addTokens(command, this.extraArgTwo);

		try {
			// The process is published on the controller before any state change, because the
			// stream readers and waitFor below read it from there.
			server.process = new ProcessBuilder(command).start();
			Log.reset();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// These controller updates happen only after a successful start; a failed start returns
		// above first.
		server.running = true;
		server.updateState(false);
		server.outputFolder=outputFolder;
		// Both pipes are drained at the same time, because a child that fills an unread pipe
		// buffer blocks and waitFor would never return.
		ProcessStreamReader error = new ProcessStreamReader(server, server.process.getErrorStream(), "ERROR", false);
		ProcessStreamReader output = new ProcessStreamReader(server, server.process.getInputStream(), "OUTPUT", false);
		error.start();
		output.start();
		int exitValue = 0;
		try {
			// If interrupted, the stack trace is printed and the thread still goes on to
			// onFinished.
			exitValue = server.process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.reset();
		Log.reset();
		server.onFinished(server.sourceFolder);
	}

	/**
	 * Trims and splits on runs of whitespace; a blank string splits to one empty token, which the
	 * length check drops, so it adds nothing.
	 */
	private static void addTokens(List<String> command, String args) {
		for (String token : String.valueOf(args).trim().split("\\s+")) {
			if (token.length() > 0) {
				command.add(token);
			}
		}
	}
}
