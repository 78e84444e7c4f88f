package io.aldaza;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Convenient class for suporting JSON elements.
 * 
 * This class is designed for the Aldaza java library and for application developers.
 * 
 *
 */
public class Json {

    private final JsonObject jsonObject;

    public Json() {
        jsonObject = new JsonObject();
    }

    public Json(Json rhs) {

        jsonObject = new JsonObject();

        // Copies members one level deep: the element objects are shared with rhs, so nested
        // objects and arrays stay aliased while adding or removing top-level keys leaves rhs
        // untouched.
        for (Map.Entry<String, JsonElement> entry : rhs.jsonObject.entrySet()) {
            jsonObject.add(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Wraps the given object without copying it, so later changes to either are seen by both.
     */
    private Json(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Returns true if this element has the specified member.
     * 
     * @param key
     * @return
     */
    public boolean has(String key) {
        return jsonObject.has(key);
    }

    /**
     * Gets the {@link Json.Value} value type for the specified key.
     * 
     * @param key
     * @return
     */
    public Json.Value get(String key) {
        // A missing key yields a Value around null; has() must be checked first, since the Value
        // accessors would then throw.
        return new Json.Value(jsonObject.get(key));
    }

    /**
     * Sets a key and {@link Integer} value to this element.
     * 
     * @param key
     * @param value
     * @return
     */
    public Json set(String key, int value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Sets a key and {@link Double} value to this element.
     * 
     * @param key
     * @param value
     * @return
     */
    public Json set(String key, double value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Sets a key and {@link String} value to this element.
     * 
     * @param key
     * @param value
     * @return
     */
    public Json set(String key, String value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Sets a key and {@link Boolean} value to this element.
     * 
     * @param key
     * @param value
     * @return
     */
    public Json set(String key, boolean value) {
        jsonObject.add(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Removes a member from this element whose name matches the specified key.
     * 
     * @param key
     */
    public void remove(String key) {
        jsonObject.remove(key);
    }

    /**
     * @param encoded A String object holding the UTF-8 formatted JSON data.
     * @return A Json object containing the decoded data.
     */
    public static Json parse(String encoded) {
    	// Fails on malformed text and on valid JSON whose top level is not an object.
    	return new Json(new JsonParser().parse(encoded).getAsJsonObject());
    }

    /**
     * @param utf8 A byte array containing UTF-8 formatted JSON data.
     * @return A Json object containing the decoded data.
     */
    public static Json parse(byte[] utf8) {
    	return Json.parse(new String(utf8, StandardCharsets.UTF_8));
    }

    /**
     * @return A String containing the UTF-8 encoded representation of this json object.
     */
    public String toEncoded() {
        // Produces compact JSON text; it is a Java string, and only toUTF8 turns it into UTF-8
        // bytes.
        return jsonObject.toString();
    }

    /**
     * @return A byte array encoding the UTF-8 encoded representation of this json object.
     */
    public byte[] toUTF8() {
        return toEncoded().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Inner class, so every Value keeps a reference to the Json that created it.
     */
    public class Value {
        private final JsonElement value;

        private Value(JsonElement value) {
            this.value = value;
        }

        public int toInt() {
            return value.getAsInt();
        }
        
        public long toLong() {
            return value.getAsLong();
        }

        public double toDouble() {
            return value.getAsDouble();
        }

        public boolean toBoolean() {
            return value.getAsBoolean();
        }

        @Override
        public String toString() {
            // Returns the primitive as text, a number included, so "1.0.0" and 1 both come back as
            // strings.
            return value.getAsString();
        }
        
        public boolean isNumber() {
            // Throws for objects, arrays and JSON null rather than returning false, since only
            // primitives can be converted.
            return value.getAsJsonPrimitive().isNumber();
        }

        public boolean isString() {
            return value.getAsJsonPrimitive().isString();
        }
        
        public boolean isBoolean() {
            return value.getAsJsonPrimitive().isBoolean();
        }

        @Override
        public boolean equals(Object value) {
            // Two Value instances are equal only when they are the same object; any other argument
            // is compared with the wrapped element itself.
            if (value instanceof Json.Value) {
                return this == value;
            }
            return this.value.equals(value);
        }

    }
}
