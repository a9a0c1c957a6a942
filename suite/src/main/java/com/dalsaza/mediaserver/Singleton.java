package com.dalsaza.mediaserver;

/**
 * Lazily created single instance of this class.
 */
public final class Singleton {

	/** Instance of the singleton */
	private static Singleton instance = null;

	/** Whether the singleton has been initialised or not. */
	private boolean initialized = false;

	/**
	 * Construct the object. This is private so that this object is never constructed again.
	 */
	private Singleton() {

	}

	/**
	 * Get the instance of the singleton.
	 *
	 * @return Instance of the singleton
	 */
	public static Singleton getInstance() {
		if (instance == null) {
			instance = new Singleton();
		}
		return instance;
	}
	
}
