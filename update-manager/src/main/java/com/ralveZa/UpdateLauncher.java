/*
 * Runnable that calls the manager's static initialize first, then constructs a manager and makes
 * it visible.
 */
package com.ralveZa;

final class UpdateLauncher implements Runnable {
	@Override
	public final void run() {
		AirStream_Update_Manager.initialize();
		new AirStream_Update_Manager().setVisible(true);
	}
}
