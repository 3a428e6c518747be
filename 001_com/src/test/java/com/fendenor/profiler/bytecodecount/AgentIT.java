/*
 * Runs the host program from stubs/host in a child JVM with the packaged agent jar, sends it the
 * single request GET /api/customers on standard input, and checks the lines its logger wrote.
 * These checks cover the transaction id each instrumented method logs under, the line format of
 * each project and the aggregator's summary rows. Each test calls profile before aggregate,
 * because profile sets conf to a new temp directory, and aggregate reads that directory's logs and
 * writes its report there.
 */
package com.fendenor.profiler.bytecodecount;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

    /**
     * Child JVMs use the same Java installation as the test run.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * Replaced by each profile call, so aggregate only sees the logs of the latest run in the same
     * test.
     */
    private Path conf;

    /**
     * Runs the stand-in with the agent settings of stubs/host/conf/{project}, or agentProperties
     * ahead of them, and returns the lines that it logged.
     */
    private List<String> profile(String project, String agentProperties, String agentOptions) throws Exception {
        conf = Files.createTempDirectory("bytecodecount-conf");
        Path logs = Files.createDirectory(conf.resolve("logs"));
        // The logger writes into the new, empty logs folder, so only this run's lines are
        // collected.
        Files.writeString(conf.resolve("bytecodecount-logger.properties"),
                "logDirectory=" + logs + "\ninitialQueueSize=1000\nqueueConsumerNo=1\n");
        // When this is null, the bytecodecount-agent.properties in the project's own folder under
        // stubs/host/conf applies.
        if (agentProperties != null) {
            Files.writeString(conf.resolve("bytecodecount-agent.properties"), agentProperties);
        }
        // conf comes first on the class path, so the properties files written there are found
        // ahead of the project's.
        String classPath = String.join(File.pathSeparator, conf.toString(), "../stubs/host/conf/" + project,
                "../stubs/host/target/standin-host.jar");
        // The two package prefixes use slashes and are separated by a comma. agentOptions is
        // appended unchanged, so it must begin with a comma, as in ",showFullBytecode=YES".
        // Standard error is merged into output.txt.
        Process process = new ProcessBuilder(JAVA,
                "-javaagent:target/bytecodecount-agent.jar=package=com/fendenor/host/,package=com/fendenor/irf/"
                        + agentOptions,
                "-cp", classPath, "com.fendenor.host.Main").redirectErrorStream(true)
                .redirectOutput(conf.resolve("output.txt").toFile()).start();
        // Closing standard input makes the host's readLine return null after this one request,
        // which ends its loop.
        try (Writer stdin = new OutputStreamWriter(process.getOutputStream())) {
            stdin.write("GET /api/customers\n");
        }
        // The stand-in returns from main: the logger's threads must let its JVM end.
        assertTrue(process.waitFor(60, SECONDS));
        String output = Files.readString(conf.resolve("output.txt"));
        // The "served /api/customers" text is the body that CustomerFunction builds, so this line
        // shows that the request went through every host.
        assertTrue(output.contains("GET /api/customers: served /api/customers"), output);

        // Lines from all log files are pooled. Their order is whatever Files.list gives, so the
        // checks below test only for whether a line is present.
        List<String> lines = new ArrayList<>();
        try (Stream<Path> files = Files.list(logs)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                lines.addAll(Files.readAllLines(file));
            }
        }
        return lines;
    }

    /** Runs the aggregator jar on the last run's logs and returns the summary report. */
    private List<String> aggregate(String programs) throws Exception {
        // The report is written into conf. programs selects which transaction ids the aggregator
        // keeps.
        Files.writeString(conf.resolve("bytecodecount-aggregator.properties"), "logDirectory=" + conf.resolve("logs")
                + "\nprograms=" + programs + "\nreportDirectory=" + conf + "\n");
        // conf comes first on the class path, so the aggregator finds the properties file just
        // written there.
        Process process = new ProcessBuilder(JAVA, "-cp",
                conf + File.pathSeparator + "../002_aggregator/target/bytecodecount-aggregator.jar",
                "com.fendenor.profiler.bytecodecount.aggregator.Aggregator").inheritIO().start();
        assertTrue(process.waitFor(60, SECONDS));
        return Files.readAllLines(conf.resolve("report-summary.csv"));
    }

    /** Every line that the method logged carries the transaction id. */
    private static void assertLoggedUnder(String transactionId, String classAndMethod, List<String> lines) {
        // The line format is id,class,method,rest. The commas on both sides keep "Foo,bar" from
        // matching "Foo,barBaz", and the empty check fails when the method was never instrumented.
        List<String> logged = lines.stream().filter(line -> line.contains("," + classAndMethod + ",")).toList();
        assertFalse(logged.isEmpty(), classAndMethod);
        for (String line : logged) {
            // The trailing comma keeps an id such as GET_api_customers_10 from passing for
            // GET_api_customers_1.
            assertTrue(line.startsWith(transactionId + ","), line);
        }
    }

    private static void assertSummaryRow(List<String> summary, String transactionId, String className) {
        // A row needs the id, the class in dotted form and request number 1.
        assertTrue(summary.stream().anyMatch(row -> row.startsWith(transactionId + "," + className + ",1,")),
                summary.toString());
    }

    @Test
    void irisCountsTheMessageBeanInTheRequestThatSentTheMessage() throws Exception {
        List<String> lines = profile("iris", null, "");
        assertLoggedUnder("GET_api_customers_1", "com/fendenor/host/IrisFilter,doFilter", lines);
        assertLoggedUnder("GET_api_customers_1", "com/fendenor/irf/MessageSender,send", lines);
        // onMessage runs on the thread request-1-mdb, yet it is still logged under the id of the
        // request that sent the message.
        assertLoggedUnder("GET_api_customers_1", "com/fendenor/host/TafjMessageBean,onMessage", lines);
        // Main.main runs outside any request, so its lines carry the literal text "null".
        assertLoggedUnder("null", "com/fendenor/host/Main,main", lines);

        List<String> summary = aggregate("GET.api.customers.all");
        assertSummaryRow(summary, "GET_api_customers_1", "com.fendenor.host.IrisFilter");
        assertSummaryRow(summary, "GET_api_customers_1", "com.fendenor.host.TafjMessageBean");
    }

    @Test
    void msCountsTheFunctionUntilItReturns() throws Exception {
        List<String> lines = profile("ms", null, "");
        assertLoggedUnder("GET_api_customers_1", "com/fendenor/host/CustomerFunction,invoke", lines);
        // FcmService runs on the same request thread as invoke, but after invoke has returned, so
        // it is logged under "null".
        assertLoggedUnder("null", "com/fendenor/host/FcmService,updateWithValue", lines);

        assertSummaryRow(aggregate("GET.api.customers.all"), "GET_api_customers_1", "com.fendenor.host.CustomerFunction");
    }

    @Test
    void tafjAndFcmLogEveryInstructionUnderTheThreadName() throws Exception {
        for (String project : List.of("tafj", "fcm")) {
            List<String> lines = profile(project, null, "");
            // For these projects the first field is the thread name, such as request-1-mdb, and
            // the last is B or LINE_NO with a number.
            assertTrue(lines.contains("request-1-mdb,com/fendenor/host/TafjMessageBean,onMessage,B"), project);
            assertTrue(lines.stream().anyMatch(
                    line -> line.startsWith("request-1,com/fendenor/host/FcmService,updateWithValue,LINE_NO ")), project);
            for (String line : lines) {
                // All threads and fields allowed: main, request-1 or request-1-mdb, a class under
                // host or irf, any method, then B or LINE_NO n.
                assertTrue(line.matches("(main|request-1|request-1-mdb),com/fendenor/(host|irf)/\\w+,[^,]+,(B|LINE_NO \\d+)"),
                        line);
            }
        }
    }

    @Test
    void showFullBytecodeLogsEachInstructionsTextOnALineOfItsOwn() throws Exception {
        // With showFullBytecode the last field is the instruction's text, for example RETURN, in
        // place of B.
        List<String> lines = profile("tafj", null, ",showFullBytecode=YES");
        assertTrue(lines.contains("request-1,com/fendenor/host/FcmService,updateWithValue,RETURN"), lines.toString());
        for (String line : lines) {
            assertTrue(line.matches("[^,]+,[^,]+,[^,]+,\\S.*"), line);
        }
        // Under tafj the transaction id is the thread name, so the summary row is keyed by
        // request-1.
        assertSummaryRow(aggregate("request.all"), "request-1", "com.fendenor.host.FcmService");
    }

    @Test
    void withoutProfilingNothingIsInstrumented() throws Exception {
        // profilingRequired=no is placed ahead of the project file. The request is still served
        // (profile asserts it), but no line is logged.
        assertEquals(List.of(), profile("tafj", "projectName=TAFJ\nprofilingRequired=no\n", ""));
    }
}
