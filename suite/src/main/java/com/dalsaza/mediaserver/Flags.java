package com.dalsaza.mediaserver;

/** Various flags which can be used across all classes. */
public final class Flags {
	public static Boolean optional;
	public static Boolean primary=Boolean.valueOf(true);
	public static Boolean secondary=Boolean.valueOf(true);

	static {
		Boolean.valueOf(true);
	}
}
