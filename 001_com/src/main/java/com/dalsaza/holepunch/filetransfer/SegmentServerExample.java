package com.dalsaza.holepunch.filetransfer;

import com.dalsaza.holepunch.filetransfer.segment.SegmentFile;
import com.dalsaza.holepunch.filetransfer.segment.SegmentServer;

/**
 * Example of the segment file server: serves one file on UDP port 34567 until stopped, for
 * FileReceiverClient to fetch. Arguments: the file, and optionally the segment size (1000 bytes).
 */
public class SegmentServerExample {

    public static void main(String[] args) throws Exception {
        int segmentSize = args.length > 1 ? Integer.parseInt(args[1]) : 1000;
        new SegmentServer(34567, new SegmentFile(args[0], segmentSize));
        System.out.println("Serving " + args[0] + " on UDP port 34567");
    }
}
