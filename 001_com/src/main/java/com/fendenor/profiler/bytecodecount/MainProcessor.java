/*
 * Provides the agent's entry points: premain at JVM start-up and agentmain on attach. Both build
 * BytecodeCountContext from the agent arguments. Only when profilingRequired is yes in any letter
 * case do they register a retransform-capable ClassFileTransformer. The transformer hands each
 * class whose internal name starts with a configured package to BytecodeCountClassConverter, and
 * returns the original bytes for any other class or on failure. agentmain also retransforms
 * matching classes that are already loaded, so they pass through the same transformer.
 */
package com.fendenor.profiler.bytecodecount;

import de.mklinger.micro.throwables.Throwables;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class MainProcessor {

    static final Logger logger = Logger.getLogger(MainProcessor.class);

    public static void premain(String agentArgs, Instrumentation inst) {
        BytecodeCountContext.build(agentArgs); // initialize the context
        // build must come first, because this check reads the value it loads.
        if (BytecodeCountContext.getInstance().getProfilingRequired().toLowerCase().equals("yes")) {
            addTransformer(inst);
        } 
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        BytecodeCountContext.build(agentArgs); // initialize the context
        if (BytecodeCountContext.getInstance().getProfilingRequired().toLowerCase().equals("yes")) {
            addTransformer(inst);
            // Configured prefixes use slashes, like the internal names the transformer receives,
            // but Class.getName uses dots, so com/x/ becomes com.x. for this scan.
            List<String> classPackages = replaceSlashWithDot(BytecodeCountContext.getInstance().getPackages());
            Class[] classes = inst.getAllLoadedClasses();
            List<Class> filteredClasses = new ArrayList<>();
            for (Class aClass : classes) {
                // isClassInList tests contains rather than startsWith, so a prefix may appear
                // anywhere in the name. Classes the JVM reports as unmodifiable are left out.
                if (isClassInList(aClass.getName(), classPackages)) {
                    if (inst.isModifiableClass(aClass)) {
                        filteredClasses.add(aClass);
                    }
                }
            }

            Class[] reloadClasses = filteredClasses.toArray(new Class[filteredClasses.size()]);
            System.out.println("Number of classes to retransform: " + reloadClasses.length);
            // Each class is retransformed alone, so one failure is printed and the remaining
            // classes are still processed.
            for (Class aClass : reloadClasses) {
                try {
                    inst.retransformClasses(aClass);

                } catch (Throwable exp) {
                    System.out.println("ERROR: Failed to retransform " + aClass + ". Exception: " + exp.getMessage());
                }
            }
        }
    }

    private static void addTransformer(Instrumentation inst) {

        // The true argument registers the transformer as retransform-capable; without it,
        // retransformClasses in agentmain would not pass classes through it.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader classLoader, String name, Class<?> aClass,
                    ProtectionDomain protectionDomain, byte[] bytes) throws IllegalClassFormatException {

                // if class need to be transformed
                if (applyTransformation(name, BytecodeCountContext.getInstance().getPackages())) {
                    return transformCode(name, bytes, classLoader);
                }
                return bytes;
            }

            private byte[] transformCode(String className, byte[] originalBytes, ClassLoader classLoader) {
                try {
                    // A throwable from reading, instrumenting or writing the class is caught
                    // below, including a ClassCastException from the correlation-id hook.
                    BytecodeCountClassConverter bytecodeCountConverter = new BytecodeCountClassConverter(originalBytes,
                            className, classLoader);

                    return bytecodeCountConverter.addBytecodeCount();
                } catch (Throwable exp) {
                    logger.error("ERROR: Failed to transform class : " + className + " - " + exp.getMessage());
                    logger.error("ERROR::" +Throwables.stackTraceToString(exp));
                    // In case of any error, we do not modify the original
                    // bytecode - so the application continues with the
                    // original instead of breaking
                    return originalBytes;
                }
            }

            // Returns true on the first prefix that the internal name starts with, e.g. com/x/Job
            // for prefix com/x/. An empty package list instruments nothing.
            private boolean applyTransformation(String className, List<String> targetClassPackages) {
                boolean toBeTransformed = false;
                for (String aPackage : targetClassPackages) {
                    if (className.startsWith(aPackage)) {
                        toBeTransformed = true;
                        break;
                    }
                }
                return toBeTransformed;
            }

        }, true);

    }

    private static List<String> replaceSlashWithDot(List<String> packages) {
        // return list of replaceAll elements
        return packages.stream().map(p -> p.replaceAll("/", ".")).collect(Collectors.toList());
    }

    private static boolean isClassInList(String className, List<String> packages) {
        boolean classInList = false;
        for (String aPackage : packages) {
            if (className.contains(aPackage)) {
                classInList = true;
                break;
            }
        }
        return classInList;
    }

}
