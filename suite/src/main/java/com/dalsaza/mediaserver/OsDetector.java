/*
 * Classifies the platform by searching the lower-cased os.name property for fixed substrings. The
 * three checks are independent, so a name may match more than one of them or none.
 */
package com.dalsaza.mediaserver;

public final class OsDetector
{
  public static boolean isWindows()
  {
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.indexOf("win") >= 0) {
      return true;
    }
    return false;
  }

  public static boolean isMac() {
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.indexOf("mac") >= 0) {
      return true;
    }
    return false;
  }

  public static boolean isLinux() {
    String osName = System.getProperty("os.name").toLowerCase();
    // "nix" catches Unix-style names and "nux" catches Linux; for example, "Linux" becomes
    // "linux", which contains "nux".
    if ((osName.indexOf("nix") >= 0) || (osName.indexOf("nux") >= 0)) {
      return true;
    }
    return false;
  }
}
