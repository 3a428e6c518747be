/*
 * Starts the host program without an agent, attaches the agent to it by main class name through
 * MainProcessor.main, then sends one request and looks for the request's lines in the logs. It
 * also checks the exact message that AgentLauncher.run gives when the name matches no running JVM.
 */
package com.fendenor.profiler.bytecodecount.launcher;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class AgentLauncherTest {

    @Test
    void attachesTheAgentToARunningJvmByName() throws Exception {
        Path conf = Files.createTempDirectory("bytecodecount-conf");
        Path logs = Files.createDirectory(conf.resolve("logs"));
        Files.writeString(conf.resolve("bytecodecount-logger.properties"),
                "logDirectory=" + logs + "\ninitialQueueSize=1000\nqueueConsumerNo=1\n");
        String classPath = String.join(File.pathSeparator, conf.toString(), "../stubs/host/conf/tafj",
                "../stubs/host/target/standin-host.jar");
        // No -javaagent here; the agent arrives only through the attach below. Standard error is
        // merged so the one reader sees both streams.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "com.fendenor.host.Main").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(host.getInputStream()));
        // Waiting for "Ready" means the host is already in its read loop when the agent attaches,
        // and the request is sent only afterwards.
        assertTrue(output.readLine().startsWith("Ready"));

        // The arguments are the application name, then the agent options in the same form as after
        // -javaagent.
        MainProcessor.main(new String[] { "com.fendenor.host.Main", "package=com/fendenor/host/" });
        try (Writer stdin = new OutputStreamWriter(host.getOutputStream())) {
            stdin.write("GET /api/customers\n");
        }
        assertTrue(host.waitFor(60, SECONDS));

        List<String> lines = new ArrayList<>();
        try (Stream<Path> files = Files.list(logs)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                lines.addAll(Files.readAllLines(file));
            }
        }
        // Main was loaded before the attach, so its serve method logging under request-1 shows
        // that already loaded classes are rewritten too.
        assertTrue(lines.contains("request-1,com/fendenor/host/Main,serve,B"), lines.toString());
    }

    @Test
    void aNameThatMatchesNoJvmIsRefused() {
        Exception exp = assertThrows(Exception.class,
                () -> AgentLauncher.run(new String[] { "no-such-application", "package=com/acme/" }));
        assertEquals("No PID found for app no-such-application", exp.getMessage());
    }
}
