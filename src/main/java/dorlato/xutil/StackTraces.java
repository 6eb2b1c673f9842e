/*
 * Renders a throwable's full stack trace, as printStackTrace would print it, into a String.
 */
package dorlato.xutil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {
    public static String stackTraceToString(Throwable exc) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        exc.printStackTrace(pw);
        pw.flush();
        return stringWriter.toString();
    }

}
