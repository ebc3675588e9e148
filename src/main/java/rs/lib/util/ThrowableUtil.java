/*
 * Turns a throwable's whole stack trace, causes included, into one string.
 */
package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtil {
	public static String getStackTraceString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
