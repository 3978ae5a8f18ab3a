package com.cyvevex.digipass.sdk.utils.geolocation;

/**
 * Represents a bounding box
 */
public class BoundingBox {
    /**
     * Limits are in degrees; no validation happens here, checks occur only when boxes are used.
     */
    private double minLatitude;
    private double minLongitude;
    private double maxLatitude;
    private double maxLongitude;

    /**
     * Initialize a new bounding box from its limits in degrees
     *
     * @param minLatitude minimal latitude
     * @param minLongitude minimal longitude
     * @param maxLatitude maximal latitude
     * @param maxLongitude maximal longitude
     *
     */
    public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }
}
