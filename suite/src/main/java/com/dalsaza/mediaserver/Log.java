/*
 * Keeps all of its state in static fields shared by every caller. addEntry queues timestamped
 * lines, rotateLogIfLarge sets the versioned file path and deletes an oversized file, and
 * writeLogFile flushes the queue to that path. main and decodeLogFile reverse the stored encoding
 * in place.
 */
package com.dalsaza.mediaserver;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utility class for recording application log messages.
 *
 * <p>Entries are kept in memory and written, base64 encoded behind a random
 * prefix, to a log file in the user's home folder.</p>
 */
public class Log {

	// Empty hooks
	public static void logWarning() {}
	/**
	 * Discards both arguments, so the pair records made by the logout and shutdown code leave
	 * nothing in the entry list or the file.
	 */
	public static void recordPair(final Object key, final Object value) {}
	public static void logError() {}
	public static void reset() {}
	public static void debug() {}
	public static void trace() {}
	public static void logInfo() {}

	/** Records the message as addEntry does. */
	public static void info(final String message) {
		addEntry(message);
	}

	static private boolean verbose = false;
	static private boolean loggingEnabled = true;
	/**
	 * Raw list of formatted lines shared by addEntry and writeLogFile; it is emptied only after a
	 * successful write, so entries from a failed write stay queued for the next one.
	 */
	static private java.util.ArrayList entries = new java.util.ArrayList();
	private static String logFileContent = null;
	/**
	 * Folder prefix ending in a separator, such as the home folder plus Airstream plus a
	 * separator; file names are concatenated straight onto it.
	 */
	private static String logFileName = System.getProperty("user.home") + java.io.File.separator + "Airstream" + java.io.File.separator;
	private static java.util.Properties properties = new java.util.Properties();
	/**
	 * Seeded from the current time; supplies the 8 random prefix bytes on each write.
	 */
	private static java.util.Random oRandom = new java.util.Random(new java.util.Date().getTime());
	/**
	 * Stays empty until rotateLogIfLarge or main sets it, so writeLogFile must run after one of
	 * them to reach the versioned log file.
	 */
	static private String baseLogFile = "";

	public static void addEntry(final String message) {
		if (loggingEnabled) {
		final java.util.Calendar calendar = java.util.Calendar.getInstance();
		final java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");
		// Each entry reads as yyyyMMdd_HHmmss : message, stamped when the entry is added rather
		// than when it is written.
		Log.entries.add(simpleDateFormat.format(calendar.getTime()) + " : " + message);
		}
	}

	/** Rotate log file if it has grown past a threshold.
	 * @return True if rotation occurred. */
	public static boolean rotateLogIfLarge() {
		String version = "";
		try {
			// Reads the suite version from urlConfig.properties on the system class path; on an
			// IOException the version stays empty.
			Log.properties.load(ClassLoader.getSystemResourceAsStream("urlConfig.properties"));
			version = Log.properties.getProperty("AIRSTREAM_SUITE_VERSION");
		} catch (final java.io.IOException exception) {
		}
		// Sets the shared path later used by writeLogFile: airstream-log-, then the version, then
		// 3.txt.
		Log.baseLogFile = Log.logFileName.concat("airstream-log-" + version + "3.txt");
		java.io.File oFile = null;
		if ((oFile = new java.io.File(Log.baseLogFile)).exists()) {
				long length = oFile.length();
				org.apache.commons.io.FileUtils.byteCountToDisplaySize(length);
				// A file of exactly 512000 bytes is deleted and true returned; one of 511999 bytes
				// is kept. A missing file also gives false.
				if (length >= 512000) {
					oFile.delete();
					System.out.print("File delete success");
					return true;
				}
		}
		return false;
	}

		public static void writeLogFile() {
			// With logging off or nothing queued, the file is neither read nor rewritten.
			if (loggingEnabled && !Log.entries.isEmpty()) {
			// Same list as Log.entries, not a copy, so clearing it below empties the shared queue.
			final java.util.ArrayList entries1 = Log.entries;
			try {
				java.io.File oFile = null;

				// The file's stored text is read back line by line, each line given a trailing
				// newline. The new entries are appended after it before the whole is encoded
				// again.
				if ((oFile = new java.io.File(Log.baseLogFile)).exists()) {
					final java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(Log.baseLogFile));
					try {
						final StringBuilder sb = new StringBuilder();
						String line;
						while ((line = in.readLine()) != null) {
							sb.append(line);
							sb.append('\n');
						}
						Log.logFileContent = sb.toString();
					}
					finally {
						in.close();
					}
					final StringBuilder sb1 = new StringBuilder();
					for (int i = 0; i < entries1.size(); i++) {
						sb1.append(entries1.get(i));
						sb1.append('\n');
					}
					Log.logFileContent = Log.logFileContent.concat(sb1.toString());
				} else {
					oFile.createNewFile();
					final StringBuilder sb1 = new StringBuilder();
					for (int i = 0; i < entries1.size(); i++) {
						sb1.append(entries1.get(i));
						sb1.append('\n');
					}
					Log.logFileContent = sb1.toString();
				}
				try {
					final String strToEncrypt = Log.logFileContent;
					final BASE64Encoder enc = new BASE64Encoder();
					final byte marker[] = new byte[8];
					// 8 random bytes encode to 12 base64 characters, the length decodeBase64 skips
					// before decoding the rest.
					oRandom.nextBytes(marker);
					Log.logFileContent = enc.encode(marker) + enc.encode(strToEncrypt.getBytes());
				} catch (final Exception e) {
					e.printStackTrace();
				}
				final FileChannel outChannel;
				MappedByteBuffer out = null;
				try {
					outChannel = new RandomAccessFile(Log.baseLogFile, "rw").getChannel();
					// Maps exactly the encoded length from offset 0; base64 output is ASCII, so
					// its char count equals the byte count that getBytes() produces.
					out = outChannel.map(FileChannel.MapMode.READ_WRITE, 0, Log.logFileContent.length());
					out.put(Log.logFileContent.getBytes());
					outChannel.close();
					// Cleared only after the bytes are put, so an IOException above leaves the
					// entries queued.
					entries1.clear();
				} catch (final java.io.IOException exception) {
					exception.printStackTrace();
				}
			} catch (final IOException exception) {
				exception.printStackTrace();
			}
			}
		}

		/**
		 * Decodes the log file of the current version in place.
		 *
		 * @param args Command line arguments (unused)
		 */
		public static void main(final String[] args) {
			String version = "";
			try {
				Log.properties.load(ClassLoader.getSystemResourceAsStream("urlConfig.properties"));
				version = Log.properties.getProperty("AIRSTREAM_SUITE_VERSION");
			} catch (final IOException exception) {
			}
			// Targets airstream-log-, the version, then .txt in the same folder.
			Log.baseLogFile = Log.logFileName.concat("airstream-log-" + version + ".txt");
			Log.decodeLogFile(Log.baseLogFile);
		}

		/**
		 * @param filePath Log file to decode in place
		 */
		private static void decodeLogFile(final String filePath) {
			String contentString = null;
			try {
				java.io.File oFile = null;

				// A missing file returns without any change.
				if ((oFile = new java.io.File(filePath)).exists()) {
					final java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(filePath));
					try {
						final StringBuilder sb = new StringBuilder();
						String line;
						while ((line = in.readLine()) != null) {
							sb.append(line);
							sb.append('\n');
						}
						contentString = sb.toString();
					} finally {
						in.close();
					}
				} else {
					return;
				}
				try {
					contentString = Log.decodeBase64(contentString);
				} catch (final java.lang.Exception e) {
					e.printStackTrace();
				}
				final FileChannel outChannel;
				MappedByteBuffer out = null;
				try {
					outChannel = new RandomAccessFile(filePath, "rw").getChannel();
					// Writes the decoded text over the start of the same file, with the mapping
					// sized by the decoded length.
					out = outChannel.map(FileChannel.MapMode.READ_WRITE, 0, contentString.length());
					out.put(contentString.getBytes());
					outChannel.close();
				} catch (final java.io.IOException exception) {
					exception.printStackTrace();
				}
			} catch (final IOException exception) {
				exception.printStackTrace();
			}
		}

		/**
		 * @param data Encoded log content
		 * @return Decoded content, or null if it could not be decoded
		 */
		private static String decodeBase64(final String data) {
			String readableData = null;

			// Content of 12 characters or fewer has no payload after the prefix, so null is
			// returned.
			if (data.length() > 12) {
				// Skip the 12 characters that encode the 8 random prefix bytes
				final String contentStringWithoutMarkers = data.substring(12);
				final BASE64Decoder dec = new BASE64Decoder();

				try {
					readableData = new String(dec.decodeBuffer(contentStringWithoutMarkers));
				} catch (final java.io.IOException exception) {
					exception.printStackTrace();
				}
			}
			return readableData;
		}
}
