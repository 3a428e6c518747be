/*
 * Starts Spring Boot, which scans this package and its sub-packages for the controller and
 * data-access beans.
 */
package com.fendenor.profiler.bytecodecount.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

}
