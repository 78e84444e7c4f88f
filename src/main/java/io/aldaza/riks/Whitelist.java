package io.aldaza.riks;

import io.aldaza.Future;

import java.util.Set;

/**
 * The uids that may be given this user's keys.
 */
public class Whitelist {

    private final Set<String> uids;

    public Whitelist(String... uids) {
        // Set.of rejects a null or repeated uid, so new Whitelist("bob", "bob") throws.
        this.uids = Set.of(uids);
    }

    Future<Boolean> allowedForKey(String uid, String keySpace, String keyID) {
        return new Future<>(uids.contains(uid));
    }
}
