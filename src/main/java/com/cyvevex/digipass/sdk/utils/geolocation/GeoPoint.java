package com.cyvevex.digipass.sdk.utils.geolocation;

/**
 * Represent a location on earth
 */
public class GeoPoint {
	/**
	 * Values are stored as given; range checks happen only where points are used.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Accuracy is a radius in meters used to widen the point in box tests.
	 */
	private double accuracy;
	private long time;
	/**
	 * GeoPoint constructor
	 * @param latitude latitude in degrees
	 * @param longitude longitude in degrees
	 * @param accuracy estimated location accuracy
	 * @param time time of the location in seconds
	 */
	public GeoPoint(double latitude,double longitude,double accuracy, long time){
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy=accuracy;
		this.time=time;
	}
	public double getAccuracy() {
		return accuracy;
	}
	public double getLatitude(){
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
}
