// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.laji;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts between WGS84 and YKJ (KKJ / Finland Uniform Coordinate System, EPSG:2393) with proj4j.
 */
public class CoordinateConverterProj4jImple implements CoordinateConverter {

	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	private static final CoordinateReferenceSystem WGS84 = CRS_FACTORY.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");
	private static final CoordinateReferenceSystem YKJ = CRS_FACTORY.createFromParameters("YKJ", "+proj=tmerc +lat_0=0 +lon_0=27 +k=1 +x_0=3500000 +y_0=0 +ellps=intl +towgs84=-96.062,-82.428,-121.753,4.801,0.345,-1.376,1.496 +units=m +no_defs");
	private static final CoordinateTransform WGS84_TO_YKJ = new CoordinateTransformFactory().createTransform(WGS84, YKJ);
	private static final CoordinateTransform YKJ_TO_WGS84 = new CoordinateTransformFactory().createTransform(YKJ, WGS84);

	@Override
	public Conversion convertFromWGS84(DegreePoint point) {
		ProjCoordinate ykj = WGS84_TO_YKJ.transform(new ProjCoordinate(point.getLon(), point.getLat()), new ProjCoordinate());
		return new Conversion(new Conversion.Ykj(ykj.x, ykj.y), point);
	}

	@Override
	public Conversion convertFromYKJ(double northing, double easting) {
		ProjCoordinate wgs84 = YKJ_TO_WGS84.transform(new ProjCoordinate(easting, northing), new ProjCoordinate());
		return new Conversion(new Conversion.Ykj(easting, northing), new DegreePoint(wgs84.y, wgs84.x));
	}

}
