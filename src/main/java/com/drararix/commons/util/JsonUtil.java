package com.drararix.commons.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class JsonUtil {

    /**
     * One shared mapper; ObjectMapper is thread-safe once configured, and this one is never
     * reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Reads a JSON object into a map: numbers come back as Integer, Long or Double, nested objects
     * as maps.
     */
    public static Map<String, Object> toMap(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException e) {
            // Malformed JSON, or a top level that is not an object, ends here as an unchecked
            // error.
            throw new UncheckedIOException(e);
        }
    }
}
