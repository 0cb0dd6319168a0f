/*
 * Wraps one shared Jackson ObjectMapper that turns objects and lists into JSON text and turns JSON
 * text back into them. Null-valued properties are left out of the output. Callers reach it through
 * getInstance(), and the NON_NULL setting is applied when the singleton is first created.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class JsonObjectMappingUtility {

    private static JsonObjectMappingUtility instance = null;
    /**
     * Static and shared by every caller; a Jackson ObjectMapper may be used from several threads
     * once it is configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * NON_NULL makes a null field, such as an unset viewerName, be omitted rather than written as
     * null.
     */
    private JsonObjectMappingUtility() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static JsonObjectMappingUtility getInstance() {
        if (instance == null) {
            synchronized(JsonObjectMappingUtility.class) {
                if (instance == null) {
                    instance = new JsonObjectMappingUtility();
                }
            }
        }
        return instance;
    }


    /**
     * When prettyJson is true the output has line breaks and indentation, which the CoAP resources
     * strip before sending.
     */
    public <T> String toString(T object,boolean prettyJson)
            throws IOException, JsonParseException, JsonMappingException {

        if (prettyJson) {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } else {
            return mapper.writeValueAsString(object);
        }
    }


    public <T> T toObject(String jsonStr, Class<T> clazz)
            throws IOException, JsonParseException, JsonMappingException {

        return mapper.readValue(jsonStr, clazz);
    }

    /**
     * Builds a List<T> collection type so Jackson maps each array element to clazz rather than to
     * a Map. For example, "[{\"viewerName\":\"a\"}]" with ViewerDataInfo.class gives a one-element
     * list.
     */
    public <T> List<T> toObjectList(String jsonStr, Class<T> clazz)
            throws IOException, JsonParseException, JsonMappingException {
        return mapper.readValue(jsonStr, mapper.getTypeFactory().constructCollectionType(List.class, clazz));
    }

    /**
     * Java picks this overload for List arguments because it is more specific than the generic
     * one; the output is the same.
     */
    public <T> String toString(List<T> object,boolean prettyJson)
            throws IOException, JsonParseException, JsonMappingException {

        if (prettyJson) {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } else {
            return mapper.writeValueAsString(object);
        }
    }

}
