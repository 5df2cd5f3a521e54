/*
 * Loads the advanced config JSON from the classpath as UTF-8 text.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;

@Slf4j
public class AdvancedConfigReader {

    public static final String PATH = "config/advanced_config.json";

    public static String read() {
        try {
            ClassPathResource resource = new ClassPathResource(PATH);
            try (InputStream in = resource.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure, including a missing resource, is only logged; the method then returns
            // null, so callers must handle null.
            log.error("Failed to read advanced config file", e);
        }
        return null;
    }
}
