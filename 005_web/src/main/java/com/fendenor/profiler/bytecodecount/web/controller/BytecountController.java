/*
 * Serves the summary report as JSON over HTTP GET. Each handler builds a TransactionFilter and
 * hands it to FileDataAccess, which rereads the whole summary file on every request and returns
 * the rows that pass the filter.
 */
package com.fendenor.profiler.bytecodecount.web.controller;

import com.fendenor.profiler.bytecodecount.web.dal.FileDataAccess;
import com.fendenor.profiler.bytecodecount.web.filter.TransactionFilter;
import com.fendenor.profiler.bytecodecount.web.model.TransactionSummary;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BytecountController {

    @Autowired
    private FileDataAccess fileDataAccess;

    @RequestMapping(value = "/transactions", method = RequestMethod.GET)
    public List<TransactionSummary> transactionsByURI(
    ) throws Exception {
        // A null id makes the filter pass every row, so this returns the whole report.
        TransactionFilter filter = new TransactionFilter(null);
        return fileDataAccess.getTransactionsSummary(filter);
    }

    @RequestMapping(value = "/transactions/{transactionId}", method = RequestMethod.GET)
    public List<TransactionSummary> transaction(
             @PathVariable("transactionId") String transactionId
    ) throws Exception {
        // Matching is exact and case-sensitive; an unknown id yields an empty list, not an error.
        TransactionFilter filter = new TransactionFilter(transactionId);
        return fileDataAccess.getTransactionsSummary(filter);
    }

}
