/*
 * Holds the field names, result values, version and file names that the key-sharing messages and
 * local files use.
 */
package io.aldaza.riks;

import io.aldaza.Version;

class Constants {
    static final int SYM_KEY_LENGTH_IN_BYTES = 32;
    static final int KEY_ID_LENGTH_IN_BYTES = 8;
    static final int TAG_LENGTH_IN_BITS = 128;

    static final String ACTION = "ACTION";
    static final String VERSION = "VERSION";
    static final String KEY_ID = "KEY_ID";

    static final String KEY_SPACE = "KEY_SPACE";
    static final String SENDER = "SENDER";

    static final String DATA_CIPHER_TEXT = "CIPHER_TEXT";
    static final String DATA_IP = "INTEGRITY_PROTECTED";
    static final String DATA_MUTABLE = "MUTABLE";

    static final String NONCE = "NONCE";

    static final String KEY = "KEY";

    static final String SIGNATURE = "SIGNATURE";
    static final String SYM_MSG = "SYM_MSG";

    static final String ACCESS_REQ = "ACCESS_REQ";
    static final String ACCESS_RESP = "ACCESS_RESP";

    static final String ACCESS_RESULT = "RESULT";

    static final String RESULT_POS_VAL = "GRANTED";
    static final String RESULT_NEG_VAL = "DENIED";

    static final Version VERSION_VALUE = new Version(3,1,0);
    static final String VERSION_STRING = Constants.VERSION_VALUE.toString();

    static final String CACHE_FILE = ".riks";
    static final byte   CACHE_FILE_VERSION = 2;

    static final String REPLAY_FILE = ".replay";
    static final byte   REPLAY_FILE_VERSION = 1;

    static boolean isVersionCompatible(Version version) {
        // Only the major number counts: with 3.1.0 here, 3.0.5 is compatible, 4.0.0 is not, and
        // null is not.
        return version != null && version.major == VERSION_VALUE.major;
    }
}
