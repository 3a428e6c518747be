/*
 * Stand-in of the maker's microservice framework interface, with the one member the agent calls.
 */
package com.fendenor.microservice.framework.core.function;

import java.util.List;
import java.util.Map;

public interface HttpRequest {

    Map<String, List<String>> getHeaders();
}
