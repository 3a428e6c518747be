package agent.org.objectweb.asm.util;

import agent.org.objectweb.asm.Label;

import java.util.Map;

/**
 * Support for {@link agent.org.objectweb.asm.Attribute} {@link Textifier}
 * implementations.
 *
 */
public interface TextifierSupport {

    /**
     * Appends a textual representation of this attribute to the given string
     * builder.
     *
     * @param stringBuilder a string builder.
     * @param labelNames the names of the labels referenced by this instruction.
     */
    void textify(final StringBuilder stringBuilder,
            final Map<Label, String> labelNames);
}
