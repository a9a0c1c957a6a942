package com.dalsaza.holepunch.filetransfer;

import com.dalsaza.holepunch.filetransfer.segment.SegmentReceiver;

public class FileReceiverClient {

    public static void main(String[] args) {
        try {
            String server = "192.168.2.2";
            String saveToFile = "F:/AirStream/screenshot0011.png";
            int port = 34567;
            int segmentsOnWire = 1;
            int segmentTimeout = 3000;
            new SegmentReceiver(server, saveToFile, port, segmentsOnWire, segmentTimeout);
        } catch (Exception e) {
            System.out.println("FTC.jar server saveToFile port segmentsOnWire segmentTimeout");
        }
    }
}
