/*
 * Starts a file download from five command-line arguments: server host, output path, server port,
 * number of initial segment requests, and request timeout in seconds, all passed to
 * SegmentReceiver, which begins the transfer.
 */
package com.dalsaza.holepunch.filetransfer;

import com.dalsaza.holepunch.filetransfer.segment.SegmentReceiver;

public class FileReceiverClient {

    public static void main(String[] args) {
        try {
            String server = args[0];
            String saveToFile = args[1];
            int port = Integer.parseInt(args[2]);
            int segmentsOnWire = Integer.parseInt(args[3]);
            int segmentTimeout = Integer.parseInt(args[4]);
            new SegmentReceiver(server, saveToFile, port, segmentsOnWire, segmentTimeout);
        } catch (Exception e) {
            // A missing argument or a non-numeric port, burst or timeout lands here and prints the
            // usage line instead.
            System.out.println("FTC.jar server saveToFile port segmentsOnWire segmentTimeout");
        }
    }
}
