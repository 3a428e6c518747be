/*
 * Boots the web application with its summary file set to a CSV in the test resources. It checks
 * that /transactions returns every row and that /transactions/{id} returns only the rows of that
 * id.
 */
package com.fendenor.profiler.bytecodecount.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = "summary.report.file=src/test/resources/report-summary.csv")
@AutoConfigureMockMvc
class BytecountControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void servesTheSummaryRowsAllOrById() throws Exception {
        String customers = "{\"transactionId\":\"GET_api_customers_1\",\"packageName\":\"com.acme.Foo\","
                + "\"linesOfCode\":\"4\",\"bytecodeInstructions\":\"20\"}";
        // Lenient comparison: the second row is checked only by its id and package, and fields
        // that are not listed are ignored.
        mockMvc.perform(get("/transactions")).andExpect(content().json("[" + customers
                + ",{\"transactionId\":\"POST_api_orders_2\",\"packageName\":\"com.acme.Bar\"}]"));
        // Strict comparison: exactly one row with exactly these fields, with the counts given as
        // strings.
        mockMvc.perform(get("/transactions/GET_api_customers_1")).andExpect(content().json("[" + customers + "]", true));
        // An unknown id gives an empty array rather than an error.
        mockMvc.perform(get("/transactions/GET_api_unknown_9")).andExpect(content().json("[]", true));
    }
}
