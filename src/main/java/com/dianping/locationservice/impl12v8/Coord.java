package com.dianping.locationservice.impl12v8;

import com.dianping.locationservice.impl12v8.LocateEnum.CoordSource;
import com.dianping.model.GPSCoordinate;

/**
 * A coordinate found before the locate request, with its source.
 */
public class Coord {

	private final CoordSource source;
	private final GPSCoordinate coordinate;

	public Coord(CoordSource source, GPSCoordinate coordinate) {
		this.source = source;
		this.coordinate = coordinate;
	}

	public CoordSource getCoordSource() {
		return source;
	}

	/**
	 * The coord_* form value "lat,lng@accuracy,age", e.g. "31.2,121.4@50,1200".
	 */
	public String toDPString() {
		return coordinate.latitudeString() + "," + coordinate.longitudeString() + "@"
				+ coordinate.accuracy() + "," + coordinate.timeOffset();
	}

}
