package com.valmeren.applicationconnector.catsclouder;

import java.io.DataInputStream;

/**
* <p>
* 
* This thread reads lines from the given input stream and prints them
* onto the System.out stream until the end of the stream is reached.
* 
* </p>
* 
* 
*/
public class Printer extends Thread {

    DataInputStream d_in = null;

    /**
     * <p>
     * Constructor for the Printer thread.
     * </p>
     * 
     * @param d_in
     *             the stream to read from
     * 
     */
    public Printer(DataInputStream d_in) {
	this.d_in = d_in;
    }

    /**
     * 
     * <p>
     * This is the method executed when the thread is started. This is an
     * overriden method of the Thread class.
     * </p>
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
	try {
	    String s = null;
	    // Reads until end of stream, when readLine returns null. Any read error is printed and
	    // ends the thread.
	    while ((s = d_in.readLine()) != null) {
		System.out.println(s);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

}
