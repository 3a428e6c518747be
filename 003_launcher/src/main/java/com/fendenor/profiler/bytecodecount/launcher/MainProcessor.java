/*
 * Entry point that runs the launcher and prints any failure with its stack trace rather than
 * rethrowing it.
 */
package com.fendenor.profiler.bytecodecount.launcher;

public class MainProcessor {

    public static void main(String[] args) {
        try {
            AgentLauncher.run(args);
        } catch (Exception e) {
            System.out.println("ERROR: Fail to run launcher.");
            e.printStackTrace();
        }
    }
}
