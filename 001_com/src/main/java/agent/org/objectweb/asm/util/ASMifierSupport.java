package agent.org.objectweb.asm.util;

import agent.org.objectweb.asm.Label;

import java.util.Map;

/**
 * Support for the ASMifier utility to generate ASM code to build a given
 * Attribute.
 *
 */
public interface ASMifierSupport {

    /**
     * Appends the ASM code to build this attribute to the given string
     * builder.
     *
     * @param stringBuilder a string builder.
     * @param varName the name of the variable that must be used to build this
     *        attribute.
     * @param labelNames the names of the labels referenced by this instruction.
     */
    void asmify(
            StringBuilder stringBuilder,
            String varName,
            final Map<Label, String> labelNames);
}
