package com.fendenor.profiler.bytecodecount.aggregator.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hierarchy for methods in a transaction is:
 *  Transaction
 *  |____ AClass
 *      |____ AMethod
 *
 */
public class Transaction {
    private String id;
    private Map<String,AClass> classes;

    /**
     * Constructor.
     * @param id The ID of the transaction
     */
    public Transaction(String id) {
        // Insertion-ordered, so classes come back in the order first added; a repeated name keeps
        // its position but its value is replaced.
        classes = new LinkedHashMap<String,AClass>();
        this.id = id;
    }

    /**
     * @param name The name of the class
     * @return The class reference, or NULL if none
     */
    public AClass getAClass(String name) {
        return classes.get(name);
    }

    /**
     * @param name The name of the class
     * @param aClass The class reference
     */
    public void addAClass(String name, AClass aClass) {
        // Replaces any AClass already stored under this name, dropping its methods.
        classes.put(name, aClass);
    }

    /**
     * @return The ID of the transaction
     */
    public String getId() {
        return id;
    }

    /**
     * @return The map of classes in this transaction
     */
    public Map<String,AClass> getClasses() {
        // The live map is returned; callers can change the transaction through it.
        return classes;
    }
}
