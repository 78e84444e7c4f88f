package io.aldaza.riks;

import io.aldaza.Json;

import static io.aldaza.cryptobox.Configuration.require;

/**
 * Checks the configuration keys that a RiksKit reads beside those of its Cryptobox.
 */
class Configuration {

    static Json checkConfiguration(Json config) {
        // These checks add to the Cryptobox checks and do not run them.
        require(config, "replay_protector_window_size", "number");
        require(config, "key_relay_enabled", "boolean");
        return config;
    }
}
