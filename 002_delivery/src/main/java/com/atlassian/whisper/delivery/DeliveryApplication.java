package com.atlassian.whisper.delivery;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the delivery service; the active profile ({@link Profiles}) picks the store.
 */
@SpringBootApplication
public class DeliveryApplication {

    /**
     * The arguments are passed to Spring Boot, so the profile can be chosen on the command line.
     */
    public static void main(String[] args) {
        SpringApplication.run(DeliveryApplication.class, args);
    }
}
