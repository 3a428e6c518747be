/*
 * Stand-in implementations of the javax interfaces that the hosts hand in (an HTTP request, a JMS
 * text message): a getter returns what its setter stored, or the value given under its name
 * without "get".
 */
package com.fendenor.host;

import java.lang.reflect.Proxy;
import java.util.Map;

public class StandIn {

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Map<String, Object> properties) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            String property = method.getName().substring(3);
            if (method.getName().startsWith("set")) {
                properties.put(property, args[0]);
                return null;
            }
            return properties.get(property);
        });
    }
}
