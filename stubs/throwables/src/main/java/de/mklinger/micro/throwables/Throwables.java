/*
 * Stand-in: a small replacement for the one method of de.mklinger.micro.throwables.Throwables that
 * the agent calls. The library itself is not served by Maven Central.
 */
package de.mklinger.micro.throwables;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Throwables {

    public static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
