/*
 * Mutable bean for one report row, returned by the controller and serialized through its getters.
 * Every field holds the raw string read from the file.
 */
package com.fendenor.profiler.bytecodecount.web.model;

public class TransactionSummary {

    private String transactionId;

    private String packageName;

    /**
     * Counts stay text, so a value such as "12" is neither parsed nor checked and serializes as a
     * JSON string.
     */
    private String linesOfCode;

    private String bytecodeInstructions;

    /**
     * Arguments run id, package, lines of code, bytecode count, matching columns 0, 1, 3 and 4 of
     * the report.
     */
    public TransactionSummary(String transactionId, String packageName, String linesOfCode, String bytecodeInstructions) {
        this.transactionId = transactionId;
        this.packageName = packageName;
        this.linesOfCode = linesOfCode;
        this.bytecodeInstructions = bytecodeInstructions;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLinesOfCode() {
        return linesOfCode;
    }

    public void setLinesOfCode(String linesOfCode) {
        this.linesOfCode = linesOfCode;
    }

    public String getBytecodeInstructions() {
        return bytecodeInstructions;
    }

    public void setBytecodeInstructions(String bytecodeInstructions) {
        this.bytecodeInstructions = bytecodeInstructions;
    }
}
