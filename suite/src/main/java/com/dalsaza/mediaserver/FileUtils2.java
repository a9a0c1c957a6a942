package com.dalsaza.mediaserver;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

/**
 * Every method is static, so the singleton instance is not needed to call them.
 */
public final class FileUtils2 {

    /** The instance. */
    private static FileUtils2 instance = null;

    /**
     * Gets the single instance of FileUtils2.
     *
     * @return single instance of FileUtils2
     */
    public static FileUtils2 getInstance() {
        // Created lazily, with no locking.
        if (instance == null) {
            instance = new FileUtils2();
        }
        return instance;
    }

    /**
     * Instantiates a new file utils2.
     */
    private FileUtils2() {
    }

    /**
     * Write text file.
     *
     * @param str  the str
     * @param file the file
     * @throws FileNotFoundException        the file not found exception
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    public static void writeTextFile(final String str, final String file)
            throws FileNotFoundException, UnsupportedEncodingException {
        // Creates or truncates the file and writes str followed by the platform line separator, in
        // UTF-8. PrintWriter reports no write errors here.
        PrintWriter writer = null;
        writer = new PrintWriter(file, "UTF-8");
        writer.println(str);
        writer.close();
    }

    /**
     * Read first token.
     *
     * @param fileName the file name
     * @return the string
     * @throws FileNotFoundException the file not found exception
     */
    public static String readFirstToken(final String fileName)
            throws FileNotFoundException {
        // Returns the first whitespace-delimited token, read in the platform default charset. An
        // empty or blank file throws NoSuchElementException.
        final Scanner scanner = new Scanner(new FileReader(fileName));
        final String token = scanner.next();
        scanner.close();
        return token;
    }

    /**
     * Write text file UTF8.
     *
     * @param str  the str
     * @param file the file
     * @throws FileNotFoundException        the file not found exception
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    public static void writeTextFileUtf8(final String str, final String file)
            throws FileNotFoundException, UnsupportedEncodingException {
        // Behaves exactly like writeTextFile: UTF-8, truncating, with a trailing line separator.
        PrintWriter writer = null;
        writer = new PrintWriter(file, "UTF-8");
        writer.println(str);
        writer.close();
    }

    /**
     * Read first word.
     *
     * @param fileName the file name
     * @return the string
     * @throws FileNotFoundException the file not found exception
     */
    public static String readFirstWord(final String fileName)
            throws FileNotFoundException {
        // Same behaviour as readFirstToken, including NoSuchElementException on an empty file.
        final String result;
        final Scanner scanner = new Scanner(new FileReader(fileName));
        result = scanner.next();
        scanner.close();
        return result;
    }
}
