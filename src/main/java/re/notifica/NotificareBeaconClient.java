/*
 * Hook the app implements to supply beacon state, which Notificare.getEnteredBeacons forwards to
 * when set.
 */
package re.notifica;

import java.util.Set;

import re.notifica.model.NotificareBeacon;

/**
 * Handed in by the app, which does the beacon ranging: the beacons currently in range.
 */
public interface NotificareBeaconClient {

    Set<NotificareBeacon> getEnteredBeacons();
}
