package com.dalsaza.mediaserver;

public final class OsDetector
{
  public static boolean isWindows()
  {
    String str = System.getProperty("os.name").toLowerCase();
    if (str.indexOf("win") >= 0) {
      return true;
    }
    return false;
  }

  public static boolean isMac() {
    String str = System.getProperty("os.name").toLowerCase();
    if (str.indexOf("mac") >= 0) {
      return true;
    }
    return false;
  }

  public static boolean isLinux() {
    String str = System.getProperty("os.name").toLowerCase();
    if ((str.indexOf("nix") >= 0) || (str.indexOf("nux") >= 0)) {
      return true;
    }
    return false;
  }
}
