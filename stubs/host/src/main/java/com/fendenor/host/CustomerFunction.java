/*
 * Stand-in of an MS framework function: invoke(Context) serves one HTTP request.
 */
package com.fendenor.host;

import com.fendenor.microservice.framework.core.function.Context;
import com.fendenor.microservice.framework.core.function.HttpRequest;

import java.util.List;

public class CustomerFunction {

    public CustomerResponse invoke(Context context) {
        HttpRequest request = (HttpRequest) context.getRequest();
        List<String> uri = request.getHeaders().get("CamelHttpUri");
        return new CustomerResponse("served " + uri.get(0));
    }
}
