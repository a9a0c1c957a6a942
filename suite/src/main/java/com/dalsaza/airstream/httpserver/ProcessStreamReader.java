/*
 * Drains one output stream of a child process on its own thread. With readWhole set, it reads the
 * whole stream through FfmpegController.readStream and appends it to the controller's output once.
 * Otherwise it reads line by line until the stream ends, calling Log.reset for each line without
 * keeping the text.
 */
package com.dalsaza.airstream.httpserver;

import com.dalsaza.mediaserver.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ProcessStreamReader extends Thread {
	 private FfmpegController controller;
	    private InputStream stream;
	    private boolean readWhole;
	    private String label;

	    ProcessStreamReader(FfmpegController controller, InputStream stream, String label, boolean readWhole) {
	        this.controller = controller;
	        this.stream = stream;
	        this.label = label;
	        this.readWhole = readWhole;
	    }

	    public final void run() {
	        if (this.readWhole) {
	            String output = FfmpegController.readStream(this.stream);
	            controller.appendOutput(output);
	        } else {
	            try {
	                InputStreamReader inputStreamReader = new InputStreamReader(this.stream);
	                BufferedReader br = new BufferedReader(inputStreamReader);
	                String line = null;
	                // readLine returns null only once the child closes this stream, usually when
	                // it exits.
	                while ((line = br.readLine()) != null) {
	                    Log.reset();
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
}
