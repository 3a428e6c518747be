/*
 * Reads the comma-separated report named by the summary.report.file property into
 * TransactionSummary objects, keeping only the rows the optional filter allows. Nothing is cached:
 * each call reopens and parses the whole file.
 */
package com.fendenor.profiler.bytecodecount.web.dal;

import com.fendenor.profiler.bytecodecount.web.filter.TransactionFilter;
import com.fendenor.profiler.bytecodecount.web.model.TransactionSummary;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileDataAccess {

    @Value("${summary.report.file}")
    private String summaryReportFile;

    /**
     * Passing null skips filtering, so every data row is returned.
     */
    public List<TransactionSummary> getTransactionsSummary() throws Exception {
        return getTransactionsSummary(null);
    }

    public List<TransactionSummary> getTransactionsSummary(TransactionFilter filter) throws Exception {
        List<TransactionSummary> transactionSummaryList = new ArrayList<>();
        // The reader is closed even when parsing fails; a missing file or read error reaches the
        // caller as an exception.
        try (
                BufferedReader br = new BufferedReader(new FileReader(summaryReportFile));
        ) {
            // the first line of the report is the header
            Boolean skipLine = true;
            String line;
            while ((line = br.readLine()) != null) {
                if (skipLine) {
                    skipLine = false;
                    continue;
                }
                // Fields are split on every comma and column 2 is never read. Trailing empty
                // fields are dropped, so "a,b,c,d," gives four parts and throws
                // ArrayIndexOutOfBoundsException.
                String[] metricParts = line.split(",");
                String transactionId = metricParts[0];
                String packageName = metricParts[1];
                String loc = metricParts[3];
                String bci = metricParts[4];
                // Rows are parsed before filtering, so a short row fails the call even when its id
                // would be filtered out.
                if (filter != null && !filter.isAllowed(transactionId)) {
                    continue;
                }
                TransactionSummary transactionSummary = new TransactionSummary(transactionId, packageName, loc, bci);
                transactionSummaryList.add(transactionSummary);
            }
        }
        return transactionSummaryList;
    }

    public void setSummaryReportFile(String summaryReportFile) {
        this.summaryReportFile = summaryReportFile;
    }

}
