package com.fendenor.profiler.bytecodecount;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Profiles the stand-in program of stubs/host with the packaged agent jar, one request each run.
 */
class AgentIT {

    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private Path conf;

    /**
     * Runs the stand-in with the agent settings of stubs/host/conf/{project}, or agentProperties
     * ahead of them, and returns the lines that it logged.
     */
    private List<String> profile(String project, String agentProperties, String agentOptions) throws Exception {
        conf = Files.createTempDirectory("bytecodecount-conf");
        Path logs = Files.createDirectory(conf.resolve("logs"));
        Files.writeString(conf.resolve("bytecodecount-logger.properties"),
                "logDirectory=" + logs + "\ninitialQueueSize=1000\nqueueConsumerNo=1\n");
        if (agentProperties != null) {
            Files.writeString(conf.resolve("bytecodecount-agent.properties"), agentProperties);
        }
        String classPath = String.join(File.pathSeparator, conf.toString(), "../stubs/host/conf/" + project,
                "../stubs/host/target/standin-host.jar");
        Process process = new ProcessBuilder(JAVA,
                "-javaagent:target/bytecodecount-agent.jar=package=com/fendenor/host/,package=com/fendenor/irf/"
                        + agentOptions,
                "-cp", classPath, "com.fendenor.host.Main").redirectErrorStream(true).start();
        try (Writer stdin = new OutputStreamWriter(process.getOutputStream())) {
            stdin.write("GET /api/customers\n");
        }
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, SECONDS));
        assertTrue(output.contains("GET /api/customers: served /api/customers"), output);

        List<String> lines = new ArrayList<>();
        try (Stream<Path> files = Files.list(logs)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                lines.addAll(Files.readAllLines(file));
            }
        }
        return lines;
    }

    @Test
    void tafjAndFcmLogEveryInstructionUnderTheThreadName() throws Exception {
        for (String project : List.of("tafj", "fcm")) {
            List<String> lines = profile(project, null, "");
            assertTrue(lines.contains("request-1-mdb,com/fendenor/host/TafjMessageBean,onMessage,B"), project);
            assertTrue(lines.stream().anyMatch(
                    line -> line.startsWith("request-1,com/fendenor/host/FcmService,updateWithValue,LINE_NO ")), project);
            for (String line : lines) {
                assertTrue(line.matches("(main|request-1|request-1-mdb),com/fendenor/(host|irf)/\\w+,[^,]+,(B|LINE_NO \\d+)"),
                        line);
            }
        }
    }

    @Test
    void withoutProfilingNothingIsInstrumented() throws Exception {
        assertEquals(List.of(), profile("tafj", "projectName=TAFJ\nprofilingRequired=no\n", ""));
    }
}
