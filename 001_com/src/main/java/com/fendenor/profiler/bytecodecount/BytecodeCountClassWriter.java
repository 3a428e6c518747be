package com.fendenor.profiler.bytecodecount;

import agent.org.objectweb.asm.ClassReader;
import agent.org.objectweb.asm.ClassWriter;

/**
 * Computes frames with the classes of the profiled program: common super classes are loaded
 * through the class loader that the transformer hands in, not the agent's.
 */
public class BytecodeCountClassWriter extends ClassWriter {

    private ClassLoader classLoader;

    public BytecodeCountClassWriter(ClassReader classReader, int flags, ClassLoader classLoader) {
        super(classReader, flags);
        this.classLoader = classLoader;
    }

    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }
}
