/*
 * Runs as a background thread that calls the controller's autoSave each time the interval elapses,
 * timing by wall-clock milliseconds polled once a second. setActive(false) ends the loop within
 * about a second, and resetTimer or setInterval restarts the current countdown without running a
 * save.
 */
package com.velnelin.util;

import java.util.Date;

public class AutoSaver extends Thread {

	private long start;
	private long current;
	private int limit;
	private IAutoSave controller;
	private boolean active;

	public AutoSaver(IAutoSave autoSave, int seconds) {
		// The interval is held in milliseconds, so 60 seconds becomes 60000.
		limit = seconds * 1000;
		active = true;
		controller = autoSave;
	}

	public void setActive(boolean value){
		active = value;
	}
	
	public void resetTimer() {
		start = (new Date()).getTime();
	}

	public void setInterval(int seconds) {
		System.out.println("Setting Auto Save Interval: " + seconds);
		limit = seconds * 1000;
		resetTimer();
	}

	public void run() {
		Date today = new Date();
		System.out.println("Auto saving feature started at: "
				+ today.toString());
		while (active) {
			resetTimer();
			// Each pass sleeps one second before checking active again. With a 60000 ms limit the
			// save fires once 60 seconds have passed, up to a second late.
			while (current - start < limit) {
				current = (new Date()).getTime();
                try {
					sleep(1000);
				} catch (InterruptedException e) {;}
                if (!active){
                	today = new Date();
                	System.out.println("Auto saving feature stopped at: "
        				+ today.toString());
                	return;
                }
			}
			if (controller!=null){
				controller.autoSave();
			}
		}
		today = new Date();
    	System.out.println("Auto saving feature stopped at: "
			+ today.toString());
	}

}
