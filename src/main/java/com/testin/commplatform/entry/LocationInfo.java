/*
 * Holds one location fix as latitude and longitude text in two public fields.
 */
package com.testin.commplatform.entry;

public class LocationInfo {
	public String latitude;
	public String longitude;
}
