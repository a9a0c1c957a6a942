/*
 * Drives video features end to end with the ffmpeg on the PATH. Clips are made by makeVideo, and
 * the server starts once after StartupInitializer.initialize(). Requests with Video=101,
 * stop_ffmpeg, create_thumb or delete_thumb start or stop conversions and make or remove
 * thumbnails. The tests poll with waitFor because those files are written in the background. Some
 * tests read FfmpegController's singleton state (process, running, reset) and find its worker
 * threads by class among all live threads. The demo test runs StartDemo.main with System.out
 * captured.
 */
package com.dalsaza.airstream.httpserver;

import static com.dalsaza.TestSupport.body;
import static com.dalsaza.TestSupport.get;
import static com.dalsaza.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;
import com.dalsaza.mediaserver.startup.StartupInitializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Video: HLS conversion through ffmpeg.sh, stopping it, and thumbnails. */
public class VideoTest {
	private static final String TOKEN = "ann@example.comtoken";
	/**
	 * Root of the Favourite and Image thumbnail folders the tests check.
	 */
	private static final File AIRSTREAM = new File(System.getProperty("user.home"), "Airstream");
	private static int port;
	private static File folder;
	private static File clip;

	/** A few seconds of test pattern with sound. */
	static void makeVideo(File file, int seconds, String size, int rate) throws Exception {
		// Sets testsrc video at the given size and rate with a 440 Hz sine, cut to the given
		// seconds. "-y" overwrites an older file, and inheritIO shows ffmpeg's errors in the test
		// output.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=" + rate,
				"-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast",
				"-c:a", "aac", file.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
	}

	@BeforeClass
	public static void startServer() throws Exception {
		StartupInitializer.initialize();
		folder = TestSupport.folder("video");
		clip = new File(folder, "clip.mp4");
		// Eight seconds, so the reported duration must start with 00:00:08.
		makeVideo(clip, 8, "320x240", 25);
		port = TestSupport.freePort();
		MediaHttpServer.startServer(port, new String[0], new String[0]);
		MediaHttpServer.setAuthToken(TOKEN);
	}

	@Test
	public void convertsAVideoToHlsAndServesItsPlaylistAndSegments() throws Exception {
		// Video=101 starts the conversion and answers at once with JSON naming the output
		// playlist, the 480x270 size and the clip's duration.
		JsonObject answer = JsonParser.parseString(body(get(port, clip.getPath() + "?Video=101&VideoSkipTime=00:00:01"))).getAsJsonObject();
		// The output goes to a folder named after the clip without its extension, and the playlist
		// is named after the full file name.
		final File playlist = new File(System.getProperty("user.home"), "AirStream/Video/clip/clip.mp4.m3u8");
		assertEquals(playlist.getPath(), answer.get("VideoOutput").getAsString());
		assertEquals("480", answer.get("VideoResolutionWdstr").getAsString());
		assertEquals("270", answer.get("VideoResolutionHtstr").getAsString());
		assertTrue(answer.get("VideoDurationstr").getAsString().startsWith("00:00:08."));

		// ffmpeg writes #EXT-X-ENDLIST only when the playlist is complete, so the check runs again
		// until it holds or waitFor gives up.
		assertTrue(waitFor(30, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return new String(Files.readAllBytes(playlist.toPath())).contains("#EXT-X-ENDLIST");
			}
		}));
		String served = body(get(port, playlist.getPath()));
		assertTrue(served, served.startsWith("#EXTM3U"));
		// (?s) lets .* cross lines; the lazy prefix makes the first line that starts with "clip"
		// and ends in ".ts" the segment name.
		String segment = served.replaceAll("(?s).*?\n(clip[^\n]*\\.ts)\n.*", "$1");
		// The served segment must be as long as the file on disk.
		assertEquals(new File(playlist.getParentFile(), segment).length(), body(get(port, playlist.getParent() + "/" + segment)).length());
	}

	@Test
	public void stopFfmpegEndsARunningConversion() throws Exception {
		File longVideo = new File(folder, "long.mp4");
		// Ten minutes of video, so the conversion is still running when the stop request arrives;
		// 10 frames a second at 160x120 keep it quick to make.
		makeVideo(longVideo, 600, "160x120", 10);
		get(port, longVideo.getPath() + "?Video=101");
		// Kept before the stop so the test can wait on this process afterwards.
		Process conversion = FfmpegController.getInstance().process;
		assertTrue(FfmpegController.getInstance().running);

		// The stop_ffmpeg header on any path ends the conversion and answers 200.
		String stopped = TestSupport.exchange(port, "GET / HTTP/1.1\r\nHost: x\r\nstop_ffmpeg: true\r\nConnection: close\r\n\r\n", 5000);
		assertTrue(stopped, stopped.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(conversion.waitFor(10, TimeUnit.SECONDS));
		// 600 seconds in segments of 2 when the conversion runs to its end
		assertTrue(new File(System.getProperty("user.home"), "AirStream/Video/long").list().length < 300);
	}

	@Test
	public void theWindowsConversionReadsAllTheScriptPrintsAndEndsWhenTheScriptIsMissing() throws Exception {
		File scripts = TestSupport.folder("scripts");
		File script = new File(scripts, "ffmpeg.bat");
		// This ffmpeg.bat prints 200000 lines, so the conversion thread has to read all of its
		// output before it can end.
		Files.write(script.toPath(), "#!/bin/sh\nyes | head -n 200000\n".getBytes());
		script.setExecutable(true);
		// Clears the controller's state before each run, so running reflects only that conversion.
		FfmpegController.getInstance().reset();
		assertTrue(convertedWith(scripts.getPath() + "/"));
		assertFalse(FfmpegController.getInstance().running);

		FfmpegController.getInstance().reset();
		// A script folder that does not exist: the thread must still end and leave running false.
		assertTrue(convertedWith(new File(scripts, "none").getPath() + "/"));
		assertFalse(FfmpegController.getInstance().running);
	}

	/** Starts the conversion as on Windows, with ffmpeg.bat from the folder, and waits for its thread. */
	private static boolean convertedWith(String scriptFolder) throws Exception {
		// The script folder is passed last; the other arguments describe a 480x270 conversion of
		// the clip from its start.
		FfmpegController.getInstance().transcode(clip.getPath(), "C", clip.getParent(), "ffmpeg", folder, folder.getPath(), false,
				"clip.m3u8", "00:00:00", "480x270", "1", "0", scriptFolder);
		// The conversion thread is found by class among all live threads and given up to 20
		// seconds. If none is found, it has already ended, which counts as success.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof FfmpegConvertThread) {
				thread.join(20000);
				return !thread.isAlive();
			}
		}
		return true;
	}

	@Test
	public void makesAndDeletesAFavouriteThumbnail() throws Exception {
		final File thumbnail = new File(AIRSTREAM, "Favourite/clip.mp4.jpg");
		thumbnail.getParentFile().mkdirs();
		thumbnail.delete();
		// create_thumb makes the thumbnail in Favourite in the background, so its file is polled
		// for afterwards.
		assertEquals("{success:1 errorCode:0}", body(get(port, clip.getPath(), "create_thumb: true")));
		assertTrue(waitFor(30, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return thumbnail.length() > 0;
			}
		}));
		// the phone names the thumbnail it shows
		assertEquals("{success:1 errorCode:0}", body(get(port, thumbnail.getPath(), "delete_thumb: true")));
		// The file named in the request is gone after delete_thumb.
		assertFalse(thumbnail.exists());
	}

	@Test
	public void anIosListingKeepsTheFilesAndMakesTheirThumbnails() throws Exception {
		// A file that is not a video, which the listing must leave alone and give no thumbnail.
		File other = new File(folder, "notes.bin");
		Files.write(other.toPath(), new byte[] { 1 });
		// An iOS listing starts thumbnails in the Image folder for the videos it lists.
		String listing = get(port, folder.getPath() + "/?AuthToken=" + TOKEN, "OS: iOS");
		assertTrue(listing, listing.contains("\"name\":\"clip.mp4\""));
		assertTrue(waitFor(30, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(AIRSTREAM, "Image/clip.mp4.jpg").length() > 0;
			}
		}));
		// The listing leaves both files in place and the clip not emptied.
		assertTrue(clip.length() > 0);
		assertTrue(other.exists());
		assertFalse(new File(AIRSTREAM, "Image/notes.bin.jpg").exists());
	}

	@Test
	public void startDemoConvertsDemoMkvInItsFolder() throws Exception {
		// StartDemo works from a fixed folder; its parent is deleted before and after the test, so
		// no earlier run's files remain.
		File demoFolder = new File("/Users/sampleuser/Airstream");
		TestSupport.delete(new File("/Users/sampleuser"));
		demoFolder.mkdirs();
		try {
			String classes = MediaProbeTest.classPathFolder();
			// The demo folder gets the ffmpeg.sh script from the class path and an ffmpeg link
			// beside it.
			Files.copy(Paths.get(classes, "ffmpeg.sh"), demoFolder.toPath().resolve("ffmpeg.sh"));
			new File(demoFolder, "ffmpeg.sh").setExecutable(true);
			Files.createSymbolicLink(demoFolder.toPath().resolve("ffmpeg"), Paths.get("/usr/bin/ffmpeg"));
			makeVideo(new File(demoFolder, "demo.mkv"), 3, "320x240", 25);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			PrintStream console = System.out;
			// ffmpeg's console output is captured to find its "Output #0, hls" line; the finally
			// block restores the console for later tests.
			System.setOut(new PrintStream(output, true));
			try {
				StartDemo.main(new String[0]);
				// Every demo conversion thread gets up to 60 seconds to finish before the output
				// is checked.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread instanceof FfmpegDemoThread) {
						thread.join(60000);
					}
				}
			} finally {
				System.setOut(console);
			}
			assertTrue(output.toString(), output.toString().contains("Output #0, hls"));
			// The demo writes its playlist under video/ in its own folder, complete with
			// #EXT-X-ENDLIST.
			assertTrue(new String(Files.readAllBytes(new File(demoFolder, "video/demo.mkv.m3u8").toPath())).contains("#EXT-X-ENDLIST"));
		} finally {
			TestSupport.delete(new File("/Users/sampleuser"));
		}
	}
}
