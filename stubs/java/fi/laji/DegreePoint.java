// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.laji;

/**
 * A WGS84 point in degrees.
 */
public class DegreePoint {

	private final double lat;
	private final double lon;

	public DegreePoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

}
