/*
 * Stand-in program to profile: it plays the hosts of the IRIS web filter and TAFJ message-driven
 * bean, the MS framework and the FCM service. It reads requests, one "METHOD URI" a line, from
 * standard input until it ends, and serves each on a worker thread through all of them.
 */
package com.fendenor.host;

import com.fendenor.irf.MessageSender;
import com.fendenor.microservice.framework.core.function.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class Main {

    public static void main(String[] args) throws Exception {
        System.out.println("Ready: one request a line, as METHOD URI");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        int requestNo = 0;
        while ((line = reader.readLine()) != null) {
            String[] request = line.trim().split("\\s+");
            if (request.length == 2) {
                Thread worker = new Thread(() -> serve(request[0], request[1]), "request-" + ++requestNo);
                worker.start();
                worker.join();
            }
        }
        // Gives the logger's consumer threads, which end with the program, time to write.
        Thread.sleep(2000);
    }

    private static void serve(String method, String uri) {
        try {
            Map<String, Object> requestProperties = new HashMap<>();
            requestProperties.put("RequestURI", uri);
            requestProperties.put("Method", method);
            ServletRequest servletRequest = StandIn.of(HttpServletRequest.class, requestProperties);
            new IrisFilter().doFilter(servletRequest, null, (request, response) -> new MessageSender().send(uri));

            Map<String, List<String>> headers = new HashMap<>();
            headers.put("CamelHttpUri", List.of(uri));
            headers.put("CamelHttpMethod", List.of(method));
            HttpRequest httpRequest = () -> headers;
            CustomerResponse response = new CustomerFunction().invoke(() -> httpRequest);

            new FcmService().updateWithValue(response.getBody());
            System.out.println(method + " " + uri + ": " + response.getBody());
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }
}
