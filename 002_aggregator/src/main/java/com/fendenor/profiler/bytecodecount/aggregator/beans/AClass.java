package com.fendenor.profiler.bytecodecount.aggregator.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class records "guts" of a class
 *
 */
public class AClass {
    private String name;
    private Map<String,AMethod> methods;


    /**
     * Constructor.
     * @param name The name of the class
     */
    public AClass(String name) {
        // LinkedHashMap keeps methods in the order first added; re-adding a name replaces the
        // value but keeps its position.
        methods = new LinkedHashMap<String,AMethod>();
        this.name = name;
    }

    /**
     * @param name The name of the method
     * @return Method information, or NULL if none
     */
    public AMethod getAMethod(String name) {
        return methods.get(name);
    }

    /**
     * @param name The name of the method
     * @param method Method information
     */
    public void addAMethod(String name, AMethod method) {
        // Replaces any AMethod already stored under this name, losing its counts.
        methods.put(name, method);
    }

    /**
     * @return The name of the class
     */
    public String getName() {
        return name;
    }

    /**
     * @return The map of methods for this class
     */
    public Map<String,AMethod> getMethods() {
        // The live map is returned, so changes made through it alter this class.
        return methods;
    }
}
