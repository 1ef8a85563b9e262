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
     * Primitive, so comparing it with a pass beacon's Short major compares values.
     */
    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
