/*
 * Checks MediaProbe on an ffmpeg-made clip with a video and a sine audio stream, and on a clip
 * with video only, running ffmpeg from the class-path folder. buildMapOptions also sets
 * FfmpegController.duration, which the test reads right after it.
 */
package com.dalsaza.airstream.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;

import org.junit.Test;

/** The probe's reading of a real ffmpeg listing. */
public class MediaProbeTest {

	/** The class-path folder the video code runs ffmpeg and its scripts from. */
	static String classPathFolder() throws Exception {
		// The resource URL's path is percent-encoded, so it is decoded to a file path; it ends
		// with a slash, so a file name can be appended.
		return URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "UTF-8");
	}

	@Test
	public void readsDurationStreamNumbersAndMapOptions() throws Exception {
		File clip = new File(com.dalsaza.TestSupport.folder("probe"), "clip.mp4");
		VideoTest.makeVideo(clip, 2, "160x120", 10);
		MediaProbe probe = new MediaProbe();
		String ffmpeg = classPathFolder() + "ffmpeg";

		// The leading space lets the options be appended to a command line; stream 1 is mapped
		// before stream 0 here.
		assertEquals(" -map 0:1 -map 0:0", probe.buildMapOptions(ffmpeg, clip.getPath()));
		assertTrue(FfmpegController.duration, FfmpegController.duration.startsWith("00:00:02."));
		assertEquals("1:0", probe.buildFieldCodes(ffmpeg, clip.getPath()));

		File silent = new File(clip.getParentFile(), "silent.mp4");
		// The same pattern with no audio input, so the file has one stream and only 0:0 is mapped.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2",
				"-c:v", "libx264", "-preset", "ultrafast", silent.getPath()).inheritIO().start().waitFor());
		assertEquals(" -map 0:0", probe.buildMapOptions(ffmpeg, silent.getPath()));
	}
}
