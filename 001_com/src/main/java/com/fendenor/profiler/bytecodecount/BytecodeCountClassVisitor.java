/*
 * Wraps every method visitor that the next visitor in the chain returns in a
 * BytecodeCountMethodVisitor, which is given the method's header and the class name set at
 * construction.
 */
package com.fendenor.profiler.bytecodecount;

import agent.org.objectweb.asm.ClassVisitor;
import agent.org.objectweb.asm.MethodVisitor;
import agent.org.objectweb.asm.Opcodes;

/**
 * Hands every method of the class to a BytecodeCountMethodVisitor.
 */
public class BytecodeCountClassVisitor extends ClassVisitor {

    private String className;

    public BytecodeCountClassVisitor(ClassVisitor classVisitor, String className) {
        super(Opcodes.ASM9, classVisitor);
        this.className = className;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Asking super first keeps the downstream visitor, so the counting visitor has a delegate
        // to pass each method's events on to.
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        return new BytecodeCountMethodVisitor(access, name, desc, signature, exceptions, methodVisitor, className);
    }
}
