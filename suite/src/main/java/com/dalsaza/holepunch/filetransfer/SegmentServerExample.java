package com.dalsaza.holepunch.filetransfer;

import com.dalsaza.holepunch.filetransfer.segment.SegmentFile;
import com.dalsaza.holepunch.filetransfer.segment.SegmentServer;

/**
 * Example of the segment file server: serves one file on a UDP port until stopped, for
 * FileReceiverClient to fetch. Arguments: the file, and optionally the segment size (1000 bytes)
 * and the port (34567).
 */
public class SegmentServerExample {

    public static void main(String[] args) throws Exception {
        int segmentSize = args.length > 1 ? Integer.parseInt(args[1]) : 1000;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 34567;
        new SegmentServer(port, new SegmentFile(args[0], segmentSize));
        System.out.println("Serving " + args[0] + " on UDP port " + port);
    }
}
