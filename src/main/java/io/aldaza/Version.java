/*
 * Holds a three-part version, parsed from dotted text, and compares it with another version part
 * by part.
 */
package io.aldaza;

/**
 * A major.minor.patch version, such as "3.1.0".
 */
public class Version {

    public final int major;
    public final int minor;
    public final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public Version(String version) {
        // split drops trailing empty parts, so "3.1." has two parts and fails here; "3.x.0" fails
        // in parseInt.
        String[] parts = version.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException(String.format("Version %s is not major.minor.patch.", version));
        }
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
        this.patch = Integer.parseInt(parts[2]);
    }

    /**
     * The first differing part decides: 3.1.0 against 3.0.9 stops at minor and gives true; equal
     * versions reach the patch test and also give true.
     */
    public boolean newerOrSame(int major, int minor, int patch) {
        if (this.major != major) return this.major > major;
        if (this.minor != minor) return this.minor > minor;
        return this.patch >= patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
