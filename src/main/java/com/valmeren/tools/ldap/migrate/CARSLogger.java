/*
 * Appends timestamped entries to the file named by carslogFile, opening, flushing and closing it
 * on each call. Both methods drop any IOException, so an unset or empty path fails quietly and the
 * entry is lost.
 */
package com.valmeren.tools.ldap.migrate;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CARSLogger
{
  static String carslogFile = "";
  /**
   * Logs message to CARS log file
   *
   * @param text Text to write
   */
  public static void logToLogFile(String text)
  {
    try
    {
      BufferedWriter out = new BufferedWriter(new FileWriter(carslogFile, true));
      out
          .write((new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z")).format(new Date()) +
          ", " + text + "\n");
      // The text already ends with a newline, so newLine leaves a blank line after each entry.
      out.newLine();
      out.flush();
      out.close();
    }
    catch (IOException io)
    {}
  }

  /**
   * Logs message to CARS log file
   *
   * @param t Exception to log
   */
  public static void logToLogFile(Throwable t)
  {
    try
    {
      BufferedWriter out = new BufferedWriter(new FileWriter(carslogFile, true));
      out.write((new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z")).format(new Date()));
      out.newLine();
      out.write(t.toString());
      out.newLine();
      // The stack trace goes through a PrintWriter wrapped around out, and the flush below writes
      // it before close.
      t.printStackTrace(new PrintWriter(out));
      out.newLine();
      out.flush();
      out.close();
    }
    catch (IOException io)
    {}
  }

}
