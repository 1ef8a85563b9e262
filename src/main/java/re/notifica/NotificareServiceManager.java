/*
 * App-supplied hook held on Notificare through setServiceManager and read back with
 * getServiceManager.
 */
package re.notifica;

/**
 * Handed in by the app: tells which push transport the device uses.
 */
public interface NotificareServiceManager {

    String getTransport();
}
