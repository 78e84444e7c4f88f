package io.aldaza.cryptobox;

import io.aldaza.Json;

/**
 * Checks the configuration keys that a Cryptobox reads.
 */
public class Configuration {

    static Json checkConfiguration(Json config) {
        // All five must be strings.
        for (String key : new String[] { "kds_root_certificate", "kds_host", "kds_api_key", "msg_host", "msg_api_key" }) {
            require(config, key, "string");
        }
        for (String key : new String[] { "kds_port", "msg_port", "kds_cache_expiration" }) {
            // The port and the cache expiration must be numbers.
            require(config, key, "number");
        }
        return config;
    }

    /**
     * Fails with "[Configuration] key is missing." or "... must be a kind." unless config holds a
     * string, number or boolean under key, as kind names.
     */
    public static void require(Json config, String key, String kind) {
        // A missing key and a key of the wrong kind get different messages.
        if (!config.has(key))
            throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", key));
        Json.Value value = config.get(key);
        // Any kind other than "string" or "number" is checked as boolean.
        boolean matches = kind.equals("string") ? value.isString() : kind.equals("number") ? value.isNumber() : value.isBoolean();
        if (!matches)
            throw new IllegalArgumentException(String.format("[Configuration] %s must be a %s.", key, kind));
    }
}
