/*
 * Holds the major and minor of a beacon in range as ints, and hands them out narrowed to short for
 * matching.
 */
package re.notifica.model;

/**
 * A beacon in range, as the beacon client reports it. Passes match it on major and minor.
 */
public class NotificareBeacon {

    public int major;
    public int minor;

    public NotificareBeacon(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Primitive, so comparing it with a pass beacon's Short major compares values. Narrowed to
     * short as the pass beacon's is, so majors above 32767 match too.
     */
    public short getMajor() {
        return (short) major;
    }

    /**
     * Narrowed the same way as getMajor: a minor of 40000 comes back as -25536.
     */
    public short getMinor() {
        return (short) minor;
    }
}
