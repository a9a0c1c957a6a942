// Stand-in for the iTunes library finder's status listener, which no registry serves: it prints
// each status line the finder reports to its stream.
package com.worldsworstsoftware.b;

import java.io.PrintStream;

public class a_2 {

	private final PrintStream out;

	public a_2(PrintStream out) {
		this.out = out;
	}

	public void a(String status) {
		out.println(status);
	}
}
