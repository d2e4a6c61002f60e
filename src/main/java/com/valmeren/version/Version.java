/*
 * Holds fixed version, build and revision strings and formats them as a one-line or multi-line
 * banner. The static initializer runs once at class load, before any getter or getString call can
 * read the values, and replaces a build or revision that starts with "$" with "-Not Available-".
 * main prints the detailed banner.
 */
package com.valmeren.version;

/**
 * This class contains the version information of this web application.
 */
public class Version {

  private static final String PRODUCT   = "Cordys Integrator";
  private static final String COPYRIGHT = "Copyright \u00A9 2001-05 Cordys R&D B.V. All rights reserved.";

  public static final String VERSION = "4.2";

  public static final String SERVICE_PACK              = "0";
  /**
   * BUILD is public and not final, so other code may reassign it even after the static check
   * below.
   */
  public static       String BUILD                     = "170";
  private static       String REVISION                  = "17331";
  public static final String SOURCE_CONTROL_LABEL      = "CORDYS_4_2_BUILD_SP1";


  static {
    if (BUILD.startsWith("$")) {
      BUILD = "-Not Available-";
    }
    if (REVISION.startsWith("$")) {
      REVISION = "-Not Available-";
    }
  }

  public String getVersion() {
    return VERSION;
  }

  public String getBuild() {
    return BUILD;
  }

  public static String getRevision() {
    return REVISION;
  }

  public static String getString() {
    return getString(false);
  }

  public static String getString(boolean detailed) {
    if (detailed) {
      return PRODUCT + '\n' + COPYRIGHT + '\n' + "Version: " + VERSION
          + ("0".equals("0") ? "" : " (SP " + SERVICE_PACK + ")") + '\n' + "Build: " + BUILD
          + '\n' + "Revision: " + REVISION;
    } else {
      return PRODUCT + ' ' + VERSION + " Build " + BUILD
          + ("0".equals("0") ? "" : " (SP " + SERVICE_PACK + ")");
    }
  }
  
  public String toString() {
    return getString(false);
  }
  
  public static void main(String[] args) {
    System.out.println(getString(true));
  }


  public String getSourceControlLabel() {
     return SOURCE_CONTROL_LABEL;
  }
}
