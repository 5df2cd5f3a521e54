package com.veldevel.ocp.common.json;

import java.lang.reflect.Type;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON with Jackson. Dates are written as ISO-8601 text and unknown properties are ignored when reading.
 * Reading: null or blank text gives null; malformed text gives null from {@link #fromJson(String, Class)}
 * and throws {@link IllegalArgumentException} from the other readers.
 * Writing: the "unsafe" forms throw {@link IllegalArgumentException} when an object cannot be
 * serialized, the others log the failure and return null.
 */
@Slf4j
public final class JsonUtils {

    /**
     * The shared mapper, for direct use; its own exceptions reach the caller.
     */
    public static final ObjectMapper UNSAFE_OBJECT_MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .addModule(new Jdk8Module())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private JsonUtils() {}

    public static String toJson(Object object) {
        try {
            return unsafeToJson(object);
        } catch (IllegalArgumentException e) {
            log.warn("serialize {} to json failed: {}", object == null ? null : object.getClass().getName(),
                    e.getMessage());
            return null;
        }
    }

    public static String toJsonString(Object object) {
        return toJson(object);
    }

    public static String unsafeToJson(Object object) {
        try {
            return UNSAFE_OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("serialize to json failed: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * Reads a value of the class; text that is not JSON of that class gives null, as blank text does.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return read(json, UNSAFE_OBJECT_MAPPER.constructType(clazz));
        } catch (IllegalArgumentException e) {
            log.debug("{}", e.getMessage());
            return null;
        }
    }

    /**
     * Reads a value of a generic type, e.g. {@code new TypeReference<Map<String, String>>() {}.getType()}.
     */
    public static <T> T fromJsonToType(String json, Type type) {
        return read(json, UNSAFE_OBJECT_MAPPER.constructType(type));
    }

    /**
     * Reads a JSON array into a mutable list of the element class.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> elementClass) {
        return read(json, UNSAFE_OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass));
    }

    /**
     * Same as {@link #fromJsonList(String, Class)}.
     */
    public static <T> List<T> toCollection(String json, Class<T> elementClass) {
        return fromJsonList(json, elementClass);
    }

    /**
     * A deep copy made by writing the object to JSON and reading it back as the class; what Jackson does
     * not write is not copied. Null gives null.
     */
    public static <T> T clone(Object object, Class<T> clazz) {
        return object == null ? null : UNSAFE_OBJECT_MAPPER.convertValue(object, clazz);
    }

    private static <T> T read(String json, JavaType type) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return UNSAFE_OBJECT_MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("parse json as " + type + " failed: " + e.getOriginalMessage(), e);
        }
    }
}
