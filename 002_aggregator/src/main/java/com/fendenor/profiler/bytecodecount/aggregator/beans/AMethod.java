package com.fendenor.profiler.bytecodecount.aggregator.beans;

/**
 * The method has numbers of LOC and BCI
 *
 */
public class AMethod {
    private String name;
    private Integer linesOfCodes;
    private Integer bytecodes;


    /**
     * Constructor
     * @param name The name of the method
     */
    public AMethod(String name) {
        // Counters start at zero so the increments in processInstruction never unbox null.
        this.linesOfCodes = 0;
        this.bytecodes = 0;
        this.name = name;
    }

    /**
     * Count bytecode instruction
     * @param instr The instruction
     */
    public void processInstruction(String instr) {
        // Only strings beginning with "LINE_NO " count as source lines; every other string, even
        // empty, counts as a bytecode. A null instruction throws NullPointerException.
        if (instr.startsWith("LINE_NO ")) {
            linesOfCodes++;
        } else {
            bytecodes++;
        }
    }

    /**
     * @return The name of the method
     */
    public String getName() {
        return name;
    }

    /**
     * @return The numbers of LOC
     */
    public Integer getLinesOfCodes() {
        return linesOfCodes;
    }

    /**
     * @return The numbers of BCI
     */
    public Integer getBytecodes() {
        return bytecodes;
    }
}
