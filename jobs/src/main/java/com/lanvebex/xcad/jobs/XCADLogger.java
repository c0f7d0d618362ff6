/*
 * Exposes one static setup call that takes a log level string and returns nothing.
 */
package com.lanvebex.xcad.jobs;

public class XCADLogger {

	public static void setup(String aLogLevel) {
	}
}
