/*
 * Entry point that starts an FfmpegDemoThread.
 */
package com.dalsaza.airstream.httpserver;

public class StartDemo {

	public static void main(String[] args) {
		FfmpegDemoThread demo = new FfmpegDemoThread();
		demo.start();
	}
}
