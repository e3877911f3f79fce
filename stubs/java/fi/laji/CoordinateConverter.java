// Stand-in for a library interface that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.laji;

public interface CoordinateConverter {

	Conversion convertFromWGS84(DegreePoint point);

	Conversion convertFromYKJ(double northing, double easting);

}
