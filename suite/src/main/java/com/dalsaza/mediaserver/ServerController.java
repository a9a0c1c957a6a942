/*
 * resetState deletes the login config file and the private key file, stores in
 * AirstreamWeb.loginFlag whether the config delete succeeded, and sets Flags.primary.
 * restartIfPending clears that flag first, closes a visible UserGuide frame, and builds a new
 * AirstreamWeb.
 */
package com.dalsaza.mediaserver;

import java.io.File;

public final class ServerController {

	private static ServerController instance = null;
	
	private ServerController(){}
	
	public static ServerController getInstance() {
		if (instance == null) {
			instance = new ServerController();
		}
		return instance;
	}
	
	public static void resetState() {
		String loginConfigFilePath = AirstreamWeb.getConfigPath();
		File loginConfigFile = new File(loginConfigFilePath);
		AirstreamWeb.loginFlag = loginConfigFile.delete();
		
		String privateKeyFilePath = KeyFiles.getPriPath();
		File privateKeyFile = new File(privateKeyFilePath);
		privateKeyFile.delete();
		
		Flags.primary = true;
		Flags.optional = false;
		AirstreamWeb.useDefaultCredentials = false;
	}
	
	public static void restartIfPending() {
		if (Flags.primary) {
			Flags.primary = false;
			if (UserGuide.frame != null) {
				if (UserGuide.frame.isVisible()) {
					UserGuide.frame.dispose();
				}
			}
			new AirstreamWeb();
		}
	}
}
