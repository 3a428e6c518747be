package agent.org.objectweb.asm.tree.analysis;

/**
 * An immutable symbolic value for semantic interpretation of bytecode. Values
 * do not need to implement any common interface or superclass. However, if
 * they do, the {@link #equals equals} method must be implemented accordingly.
 * In the simplest case, interpretation does not create any new value, but uses
 * only the values provided by calls to the {@link Interpreter}'s <tt>new*</tt>
 * methods. In this case, {@link #equals equals} can simply be reference
 * equality (which is the default implementation of this method in
 * {@link Object Object}). However, if interpretation does create new values,
 * it must implement the {@link #equals equals} method so that two values that
 * must be merged return <tt>true</tt>.
 *
 */
public interface Value {

    /**
     * Returns the size of this value.
     *
     * @return either 1 or 2.
     */
    int getSize();
}
