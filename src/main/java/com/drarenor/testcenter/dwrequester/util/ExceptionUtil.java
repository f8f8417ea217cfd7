/*
 * Renders a throwable's full stack trace, causes included, into a String by printing it to an
 * in-memory writer.
 */
package com.drarenor.testcenter.dwrequester.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
	public static String getStackTrace(Throwable exception) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		return sw.toString();
	}
}
