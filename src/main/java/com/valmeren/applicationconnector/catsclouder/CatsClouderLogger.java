/*
 * Static logging switch, read from the catsclouder.debug system property when the class loads.
 * "console" prints to standard output, "spy" sends through Spy while Spy.active is set, and any
 * other value turns logging off. Callers test ENABLED before logging, while DEBUG picks the
 * target; the logConsole methods print only in console mode.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.util.spy.Spy;

public class CatsClouderLogger {
    public static int CONSOLE = 1;
    public static int SPY = 2;
    public static int DEBUG = 0;  // current log target: 0 (off), CONSOLE or SPY
    public static boolean ENABLED = false;

    static  {
         initialize(System.getProperty("catsclouder.debug"));
    }

    public static void initialize(String howToLog) {
        if ((howToLog == null) || ("".equals(howToLog))) {
            ENABLED = false;
            DEBUG = 0;
        } else
        if ("console".equals(howToLog)) {
            ENABLED = true;
            DEBUG = CONSOLE;
        } else
        if ("spy".equals(howToLog)) {
            ENABLED = true;
            DEBUG = SPY;
        } else {
            ENABLED = false;
            DEBUG = 0;
        }
    }

    public static void log(String msg) {
        if (DEBUG == CONSOLE) {
            System.out.println(msg);
        } else
        if (DEBUG == SPY && Spy.active) {
            Spy.send("CatsClouder", msg);
        }
    }

    public static void log (Exception e) {
            if (DEBUG == CONSOLE) {
                e.printStackTrace();
            }

    }

    public static void logConsole(String msg) {
        if (DEBUG == CONSOLE) {
            System.out.println(msg);
        }
    }

    public static void logConsole(Exception e) {
        if (DEBUG == CONSOLE) {
            e.printStackTrace();
        }
    }
    
    /**
     * Passing true sets only the flag and leaves DEBUG unchanged, so this call alone cannot turn
     * output back on once DEBUG is 0.
     */
    public static void enableLogging (boolean flag) {
        ENABLED = flag;
        if (!ENABLED) {
            DEBUG = 0;
        }
        
    }
}
