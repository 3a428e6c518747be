package com.fendenor.profiler.bytecodecount;

import agent.org.objectweb.asm.ClassReader;
import agent.org.objectweb.asm.ClassWriter;

/**
 * This is responsible for converting the class with required bytecodecounter.
 *
 */

public class BytecodeCountClassConverter {

    private ClassReader reader;
    private BytecodeCountClassWriter writer;
    private String className;

    private BytecodeCountClassVisitor classVisitor;

    public BytecodeCountClassConverter(byte[] classBytes, String className, ClassLoader classloader) {
        this.className = className;

        /*
         * The injected instructions change the stack map frames, so the
         * writer recomputes them (COMPUTE_FRAMES).
         */

        reader = new ClassReader(classBytes);
        // The class loader comes from the transformer callback and is handed to the writer, which
        // recomputes frames for the instrumented methods.
        writer = new BytecodeCountClassWriter(reader, ClassWriter.COMPUTE_FRAMES, classloader);
    }

    /**
     * Add byte code count to the class methods.
     * 
     * @return the transformed class bytes
     */
    public byte[] addBytecodeCount() {

        // Reader and writer are created once in the constructor, so each converter is good for a
        // single conversion; a second call would add to the same writer.
        classVisitor = new BytecodeCountClassVisitor(writer, className);

        // existing frames are skipped since the writer recomputes them
        reader.accept(classVisitor, ClassReader.SKIP_FRAMES);

        // return result from writer
        return writer.toByteArray();

    }

}
