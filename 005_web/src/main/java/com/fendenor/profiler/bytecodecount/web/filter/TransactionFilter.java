/*
 * Decides for each row whether its transaction id passes; a null filter id passes everything.
 */
package com.fendenor.profiler.bytecodecount.web.filter;

public class TransactionFilter {

    private String transactionId;

    public TransactionFilter(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Uses equals, so a set filter id must match exactly, including case.
     */
    public boolean isAllowed(String transactionId) {
        return this.transactionId == null || transactionId.equals(this.transactionId);
    }

}
