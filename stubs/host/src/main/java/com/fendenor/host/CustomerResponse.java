/*
 * Stand-in of an MS function's response type.
 */
package com.fendenor.host;

public class CustomerResponse {

    private String body;

    public CustomerResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
