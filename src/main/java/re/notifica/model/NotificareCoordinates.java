/*
 * Holds one longitude and latitude pair in degrees, taken and stored in that order.
 */
package re.notifica.model;

/**
 * A position in degrees, longitude first like GeoJSON. Used as a polygon vertex.
 */
public class NotificareCoordinates {

    public double longitude;
    public double latitude;

    /**
     * NotificarePolygon passes position element 0 and then element 1 here.
     */
    public NotificareCoordinates(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
