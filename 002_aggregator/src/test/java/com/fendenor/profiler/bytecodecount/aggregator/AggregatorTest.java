/*
 * Runs Aggregator and AggregatorTests in-process with no arguments and compares the CSV files they
 * write under target. Both write report-summary.csv, so each test starts with the reports deleted,
 * and one run's file cannot pass the other test's check.
 */
package com.fendenor.profiler.bytecodecount.aggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The log in src/test/resources/logs holds a null id and an id that the programs do not keep.
 */
class AggregatorTest {

    private static final String SUMMARY_HEADER =
            "Transaction Id, Class Package, Request No, Total Lines of Code, Total Bytecode Instructions";

    @BeforeEach
    void removeReports() throws Exception {
        Files.deleteIfExists(Path.of("target/report-summary.csv"));
        Files.deleteIfExists(Path.of("target/report-detailed.csv"));
    }

    @Test
    void reportsAddUpTheKeptTransactionsByClassAndByMethod() throws Exception {
        Aggregator.main(new String[0]);
        // The summary row adds the two detailed rows for com/acme/Foo: 1+0 lines and 2+1
        // instructions give 1,3. The rows with the null id and the id that is not kept do not
        // appear.
        assertEquals(List.of(SUMMARY_HEADER, "GET_api_customers_1,com.acme.Foo,1,1,3"),
                Files.readAllLines(Path.of("target/report-summary.csv")));
        assertEquals(List.of(
                "Transaction Id, Class Name, Method Name, Request No, Total Lines of Code, Total Bytecode Instructions",
                "GET_api_customers_1,com/acme/Foo,bar,1,1,2",
                "GET_api_customers_1,com/acme/Foo,baz,1,0,1"),
                Files.readAllLines(Path.of("target/report-detailed.csv")));
    }

    @Test
    void aggregatorTestsWritesASummaryRowPerMethod() throws Exception {
        AggregatorTests.main(new String[0]);
        // AggregatorTests does not add rows together: bar's 1,2 and baz's 0,1 each become a
        // summary row of their own.
        assertEquals(List.of(SUMMARY_HEADER,
                "GET_api_customers_1,com.acme.Foo,1,1,2",
                "GET_api_customers_1,com.acme.Foo,1,0,1"),
                Files.readAllLines(Path.of("target/report-summary.csv")));
    }
}
