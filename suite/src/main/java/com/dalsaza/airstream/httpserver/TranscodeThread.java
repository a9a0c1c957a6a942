/*
 * Holds the settings for one transcode and passes them to FfmpegController.transcode on its own
 * thread, at a fixed 480x270 size. I/O failures are only printed.
 */
package com.dalsaza.airstream.httpserver;

import java.io.File;
import java.io.IOException;

final class TranscodeThread extends Thread {

	private final String paths;
	private final String fg;
	private final String codec_names;
	private final String codec_name;
	private final String resamplings_name;
	private final String preset;
	private final String speed;
	private final String filename;
	private final String inputpath;
	private final File outfile;
	private final String profile;
	private final boolean lowlatencys;

	TranscodeThread(String path, String file, String codec_name,
			String resampling_name, File outfile, String filename,
			boolean lowlatency, String preset, String speed, String profile,
			String fg, String stra) {

		this.paths = path;
		this.fg = fg;
		// The codec_name argument goes into codec_names and stra into codec_name; transcode gets
		// codec_names third and codec_name last.
		this.codec_names = codec_name;
		this.codec_name = stra;
		this.resamplings_name = resampling_name;
		this.preset = preset;
		this.speed = speed;
		this.outfile = outfile;
		this.filename = filename;
		this.inputpath = file;
		// low latency mode is always off
		this.lowlatencys = false;
		this.profile = profile;

	}

	@Override
	public final void run() {

		try {
			FfmpegController.getInstance().transcode(paths, inputpath,
					codec_names, resamplings_name, outfile, filename,
					lowlatencys, preset, speed, "480x270", profile, fg,
					codec_name);
		} catch (IOException e) { 
			e.printStackTrace();
		}

	}

}
