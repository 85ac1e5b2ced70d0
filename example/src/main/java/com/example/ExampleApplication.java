package com.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the library: scans com.product (BaseConfiger, ProductController) and this package.
 */
@SpringBootApplication(scanBasePackages = {"com.product", "com.example"})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
