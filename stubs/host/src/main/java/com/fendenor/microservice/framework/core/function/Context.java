/*
 * Stand-in of the maker's microservice framework interface, with the one member the agent calls.
 */
package com.fendenor.microservice.framework.core.function;

public interface Context {

    Object getRequest();
}
