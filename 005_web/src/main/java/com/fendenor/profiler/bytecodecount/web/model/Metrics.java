/*
 * Immutable pair of counts, lines of code and bytecode instructions, held as long values and set
 * only through the constructor.
 */
package com.fendenor.profiler.bytecodecount.web.model;

public class Metrics {

    private long linesOfCode;

    private long bytecodeInstructions;

    public Metrics(long linesOfCode, long bytecodeInstructions) {
        this.linesOfCode = linesOfCode;
        this.bytecodeInstructions = bytecodeInstructions;
    }

    public long getLinesOfCode() {
        return linesOfCode;
    }

    public long getBytecodeInstructions() {
        return bytecodeInstructions;
    }
}
