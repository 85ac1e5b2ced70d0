package com.product;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Loads the library as an application does, against the local MariaDB and Redis.
 */
@SpringBootApplication
public class TestApplication {
}
