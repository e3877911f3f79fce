// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.laji;

/**
 * The result of a coordinate conversion.
 */
public class Conversion {

	/**
	 * A point of YKJ (the Finnish Uniform Coordinate System) in metres.
	 */
	public static class Ykj {
		private final Double easting;
		private final Double northing;

		Ykj(double easting, double northing) {
			this.easting = easting;
			this.northing = northing;
		}

		public Double getEasting() {
			return easting;
		}

		public Double getNorthing() {
			return northing;
		}
	}

	private final Ykj ykj;
	private final DegreePoint wgs84;

	Conversion(Ykj ykj, DegreePoint wgs84) {
		this.ykj = ykj;
		this.wgs84 = wgs84;
	}

	public Ykj getYkj() {
		return ykj;
	}

	public DegreePoint getWgs84() {
		return wgs84;
	}

}
