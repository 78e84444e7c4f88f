package io.aldaza;

import java.io.File;
import java.nio.file.Files;

/**
 * Keeps entries as files in a directory, made on the first write; without a directory, names are
 * paths from the working directory.
 */
public class FileStorage implements Storage {

    private final File dir;

    public FileStorage() {
        this(null);
    }

    public FileStorage(File dir) {
        this.dir = dir;
    }

    @Override
    public boolean exists(String name) {
        // A null dir makes File take the name alone, relative to the working directory.
        return new File(dir, name).exists();
    }

    @Override
    public Entry open(String name) {
        File file = new File(dir, name);
        return new Entry() {
            @Override
            public byte[] read() throws java.io.IOException {
                // A missing file makes this throw an IOException.
                return Files.readAllBytes(file.toPath());
            }

            @Override
            public void write(byte[] data) throws java.io.IOException {
                // A bare name with no dir has no parent, so there is nothing to create.
                if (file.getParentFile() != null) {
                    Files.createDirectories(file.getParentFile().toPath());
                }
                // Files.write creates the file or truncates an existing one.
                Files.write(file.toPath(), data);
            }
        };
    }
}
