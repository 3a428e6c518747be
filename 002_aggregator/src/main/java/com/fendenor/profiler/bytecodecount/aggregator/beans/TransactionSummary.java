package com.fendenor.profiler.bytecodecount.aggregator.beans;

/**
 * Summary data for a transaction methods
 *
 */
public class TransactionSummary {
    private String packagePrefix;
    private String methodName;
    private Integer linesOfCodes;
    private Integer bytecodes;

    /**
     * Constructor.
     * @param packagePrefix The package prefix which will limit transaction classifications
     */
    public TransactionSummary(String packagePrefix) {
        // Counters start at zero so addLOC and addBCI never unbox null; methodName stays null
        // until setMethodName is called.
        this.linesOfCodes = 0;
        this.bytecodes = 0;
        this.packagePrefix = packagePrefix;
    }

    /**
     * Adds LOC to transaction
     * @param loc Numbers of LOC
     */
    public void addLOC(int loc) { linesOfCodes += loc;}

    /**
     * Adds BCI to transaction data
     * @param bci Numbers of BCI
     */
    public void addBCI(int bci) { bytecodes += bci;}

    /**
     * Sets the LOC
     * @param loc The numbers of LOC
     */
    public void setLOC(int loc) { linesOfCodes = loc;}

    /**
     * Sets the BCI
     * @param bci The numbers of BCI
     */
    public void setBCI(int bci) { bytecodes = bci;}

    /**
     * Sets the method name
     * @param method The method name
     */
    public void setMethodName(String method) { methodName = method;}

    /**
     * @return The package prefix which will limit transaction classifications
     */
    public String getPackagePrefix() { return packagePrefix;}

    /**
     * @return The name of the method
     */
    public String getMethodName() { return methodName;}

    /**
     * @return The LOC
     */
    public Integer getLinesOfCodes() { return linesOfCodes;}

    /**
     * @return The BCI
     */
    public Integer getBytecodes() { return bytecodes;}
}
