// Stand-in for the host that loads connectors: method tracing through java.util.logging at FINER.
package com.ibm.di.server;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Trace {
	private static final Logger LOG = Logger.getLogger(Trace.class.getName());

	private static void log(String kind, Object obj, String method, Object[] values) {
		if (LOG.isLoggable(Level.FINER)) {
			LOG.finer(kind + " " + obj.getClass().getName() + "." + method + " " + Arrays.toString(values));
		}
	}

	public static void entrymid(Object obj, String method, Object... values) {
		log("entry", obj, method, values);
	}

	public static void exitmid(Object obj, String method, Object... values) {
		log("exit", obj, method, values);
	}

	public static void entrymin(Object obj, String method, Object... values) {
		log("entry", obj, method, values);
	}

	public static void entrymax(Object obj, String method, Object... values) {
		log("entry", obj, method, values);
	}

	public static void exitmax(Object obj, String method, Object... values) {
		log("exit", obj, method, values);
	}

	public static void exception(Object obj, String method, Throwable t, String msg) {
		LOG.log(Level.FINER, obj.getClass().getName() + "." + method + " " + msg, t);
	}
}
