package io.aldaza;

import java.io.IOException;

/**
 * Named entries of bytes, such as the files kept for a uid.
 */
public interface Storage {

    boolean exists(String name);

    /**
     * The entry need not exist yet. A FileStorage entry is made on its first write.
     */
    Entry open(String name);

    interface Entry {
        byte[] read() throws IOException;

        void write(byte[] data) throws IOException;
    }
}
