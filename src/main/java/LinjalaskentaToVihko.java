/*
 * Converts line-transect count records from two fixed-width text files into one JSON document per
 * count, and writes each document to its own file. main runs a fixed pipeline over the shared
 * static map reitit. parseFiles fills in routes, counts, segments and observations. validate
 * checks times and segment metres. fillNamedPlaceIdsGenerateGeometries attaches named-place ids
 * and cuts each route line into one polyline per segment. changeObserverSynonyms rewrites observer
 * ids, then generateDocuments builds the JSON and save writes it. Each step uses state left by the
 * earlier ones, so the order matters, and taxa, observer names, synonyms and named places are
 * fetched over HTTP on first use and cached in static fields.
 */
import fi.laji.Conversion;
import fi.laji.CoordinateConverter;
import fi.laji.CoordinateConverterProj4jImple;
import fi.laji.DegreePoint;
import fi.luomus.commons.config.ConfigReader;
import fi.luomus.commons.containers.Card;
import fi.luomus.commons.containers.DateValue;
import fi.luomus.commons.containers.Mapping;
import fi.luomus.commons.containers.rdf.Qname;
import fi.luomus.commons.db.connectivity.ConnectionDescription;
import fi.luomus.commons.http.HttpClientService;
import fi.luomus.commons.json.JSONArray;
import fi.luomus.commons.json.JSONObject;
import fi.luomus.commons.taxonomy.Taxon;
import fi.luomus.commons.utils.DateUtils;
import fi.luomus.commons.utils.FileUtils;
import fi.luomus.commons.utils.URIBuilder;
import fi.luomus.commons.utils.Utils;
import fi.luomus.commons.xml.Document;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class LinjalaskentaToVihko {

	/**
	 * One count of a route in one year. Ordering, equality and hash use only vuosi, so a route's
	 * TreeSet holds at most one count per year, and parseLaskenta throws rather than add a second
	 * one. pätkät is ordered by starting metre.
	 */
	private static class Laskenta implements Comparable<Laskenta> , NotesContainer {
		private final TreeSet<Pätkä> pätkät = new TreeSet<>();

		private final int vuosi;
		private final DateValue laskentaPvm;
		private final String vanhaId;
		/**
		 * Not final because changeObserverSynonyms may replace it with the corrected observer id
		 * after parsing.
		 */
		private int havainnoija;
		/**
		 * When an END row has no metres, this value becomes the last segment's end.
		 * validatePätkäMeters overwrites it with the last segment's end whenever the two differ.
		 */
		private Integer linjaPituus;
		private Integer pääsarkaLeveys;
		private Boolean psLaskettu;
		private Boolean tsLaskettu;
		private Boolean biottooppiKäytössä;
		private Boolean gps;
		private Boolean ilmakuva;
		private Integer alkuTunti;
		private Integer alkuMinuutti;
		private Integer loppuTunti;
		private Integer loppuMinuutti;
		private Integer lähtöpisteMetreissä;
		private Boolean myötäpäivään;
		private Integer poikkeamia;
		/**
		 * Free text from the count row. addToNotesIfGiven appends "name: value" entries to it, and
		 * the result becomes the gatheringEvent notes.
		 */
		private String lisätietoja;

		public Laskenta(int vuosi, DateValue laskentaPvm, int havainnoija, String vanhaId) {
			this.vuosi = vuosi;
			this.laskentaPvm = laskentaPvm;
			this.havainnoija = havainnoija;
			this.vanhaId = vanhaId;
		}

		@Override
		public int compareTo(Laskenta o) {
			return Integer.compare(vuosi,  o.vuosi);
		}

		@Override
		public int hashCode() {
			return Integer.valueOf(vuosi).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Laskenta other = (Laskenta) obj;
			if (vuosi != other.vuosi)
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Laskenta [vanhaId=");
			builder.append(vanhaId);
			builder.append(", vuosi=");
			builder.append(vuosi);
			builder.append(", laskentaPvm=");
			builder.append(laskentaPvm);
			builder.append(", havainnoija=");
			builder.append(havainnoija);
			builder.append(", linjaPituus=");
			builder.append(linjaPituus);
			builder.append(", pääsarkaLeveys=");
			builder.append(pääsarkaLeveys);
			builder.append(", psLaskettu=");
			builder.append(psLaskettu);
			builder.append(", tsLaskettu=");
			builder.append(tsLaskettu);
			builder.append(", biottooppiKäytössä=");
			builder.append(biottooppiKäytössä);
			builder.append(", gps=");
			builder.append(gps);
			builder.append(", ilmakuva=");
			builder.append(ilmakuva);
			builder.append(", alkuTunti=");
			builder.append(alkuTunti);
			builder.append(", alkuMinuutti=");
			builder.append(alkuMinuutti);
			builder.append(", loppuTunti=");
			builder.append(loppuTunti);
			builder.append(", loppuMinuutti=");
			builder.append(loppuMinuutti);
			builder.append(", lähtöpisteMetreissä=");
			builder.append(lähtöpisteMetreissä);
			builder.append(", myötäpäivään=");
			builder.append(myötäpäivään);
			builder.append(", poikkeamia=");
			builder.append(poikkeamia);
			builder.append(", lisätietoja=");
			builder.append(lisätietoja);
			builder.append("]");
			return builder.toString();
		}

		/**
		 * Sums the observation lists of all segments; only stats uses it.
		 */
		public int havainnot() {
			int i = 0;
			for (Pätkä p : pätkät) {
				i += p.havainnot.size();
			}
			return i;
		}

		@Override
		public String getNotes() {
			return lisätietoja;
		}

		@Override
		public void setNotes(String notes) {
			this.lisätietoja = notes;
		}

	}

	/**
	 * A stretch of a count's route from metriAlku to metriLoppu. Equality and order use metriAlku
	 * only, and parsing throws if a count would get two segments with the same start. metriLoppu
	 * stays null until the next segment or the END row sets it.
	 */
	private static class Pätkä implements Comparable<Pätkä> {
		private final int metriAlku;
		private Integer metriLoppu;
		private String biotooppi;
		private Integer alkuTunti;
		private Integer alkuMinuutti;
		private final List<Havainto> havainnot = new ArrayList<>();
		/**
		 * YKJ points of this stretch, filled by generateGeometry and converted to WGS84 only when
		 * the document is built.
		 */
		private final Geometria geometria;

		public Pätkä(int metriAlku) {
			this.metriAlku = metriAlku;
			// The one empty feature lets generateGeometry and both distance methods use
			// features.get(0) straight away.
			this.geometria = new Geometria();
			geometria.features.add(new ArrayList<>());
		}

		@Override
		public int compareTo(Pätkä o) {
			return Integer.compare(metriAlku, o.metriAlku);
		}

		@Override
		public int hashCode() {
			return Integer.valueOf(metriAlku).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Pätkä other = (Pätkä) obj;
			if (metriAlku != other.metriAlku)
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Pätkä [metriAlku=");
			builder.append(metriAlku);
			builder.append(", metriLoppu=");
			builder.append(metriLoppu);
			builder.append(", biotooppi=");
			builder.append(biotooppi);
			builder.append(", alkuTunti=");
			builder.append(alkuTunti);
			builder.append(", alkuMinuutti=");
			builder.append(alkuMinuutti);
			builder.append(", havainnot=");
			builder.append(havainnot);
			builder.append(", geometria=");
			builder.append(geometria);
			builder.append("]");
			return builder.toString();
		}

	}

	private static final File FOLDER = new File("C:/git/example-dokkarit/Linjalaskenta/datat-2018/");
	/**
	 * Read once when the class loads. If the file cannot be read, the RuntimeException fails class
	 * initialisation and nothing runs.
	 */
	private static final String TOKEN = readToken();
	/**
	 * Base URL for the taxon search and named-place requests; it can be overridden with the
	 * lajiApiUrl system property.
	 */
	private static final String LAJI_API_URL = System.getProperty("lajiApiUrl", "https://apitest.laji.fi/v0/");

	private static String readToken() {
		try {
			return FileUtils.readContents(new File("c:/temp/token.txt"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Value in the biotope columns that closes a count's segment list; see endRow.
	 */
	private static final String END = "END";

	/**
	 * After a count's first segment, a metre field of exactly this value is treated as empty by
	 * containsTrashZeros.
	 */
	private static final String TRASH_ZEROS = "0000";

	/**
	 * The first exception stops all later steps; it is printed and "done" is still written.
	 */
	public static void main(String[] args) {
		try {
			parseFiles();
			System.out.println("Files parsed, validating ... ");
			validate();
			System.out.println("Validated, filling named place ids and generating geometries ... ");
			fillNamedPlaceIdsGenerateGeometries();
			System.out.println("Filled named place ids, changing observer synonyms ... ");
			changeObserverSynonyms();
			System.out.println("Changed observer synonyms, generating documents ... ");
			List<JSONObject> documents = generateDocuments();

			for (JSONObject d : documents) {
				System.out.println(d.toString());
			}
			System.out.println("Generated " + documents.size() + " documents, saving");
			save(documents);

			stats();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("done");
	}

	/**
	 * Every existing .json file in the output folder is deleted first, and a failed delete throws,
	 * so no document from an earlier run survives. Each file is named namedPlaceID_year. Since a
	 * route holds one count per year, two names collide only if two routes share a named-place id.
	 */
	private static void save(List<JSONObject> documents) throws Exception {
		for (File f : new File("c:/temp/linjalaskenta/").listFiles()) {
			if (f.isFile() && f.getName().endsWith(".json")) {
				if (!f.delete()) {
					throw new Exception("Failed to delete " + f.getAbsolutePath());
				}
			}
		}
		for (JSONObject document : documents) {
			String namedplaceId = document.getString("namedPlaceID");
			// dateBegin comes from toIsoString, whose first four characters are the year.
			String year = document.getObject("gatheringEvent").getString("dateBegin").substring(0, 4);
			String filename = namedplaceId + "_" +  year + ".json";
			FileUtils.writeToFile(new File("c:/temp/linjalaskenta/" + filename), document.toString());
		}
	}

	/**
	 * Uses one lookup per count: if a corrected id is itself listed as a synonym, it is not
	 * followed further. Must run before generateDocuments, which writes havainnoija into editors,
	 * editor, creator and leg.
	 */
	private static void changeObserverSynonyms() throws Exception {
		for (Reitti r : reitit.values()) {
			for (Laskenta l : r.laskennat) {
				Integer correctedId = getSynonyms().get(l.havainnoija);
				if (correctedId != null) {
					dataNote("Changed havainnoija " + l.havainnoija + " -> " + correctedId);
					l.havainnoija = correctedId;
				}
			}
		}
	}

	/**
	 * Times are checked first, then metres. validatePätkäMeters can also rewrite linjaPituus, and
	 * both checks throw on the first bad count, which stops main.
	 */
	private static void validate() throws Exception {
		validateTimes();
		validatePätkäMeters();
	}

	/**
	 * A count's start and end times are required. A segment time is optional, but if its hour is
	 * present its minute must be too. The failing count is printed before the exception is
	 * rethrown.
	 */
	private static void validateTimes() {
		for (Reitti r : reitit.values()) {
			for (Laskenta l : r.laskennat) {
				try {
					if (l.alkuTunti == null) throw new IllegalStateException("Ei alkutuntia");
					if (l.alkuMinuutti == null) throw new IllegalStateException("Ei alkuminuutteja");
					if (l.loppuTunti == null) throw new IllegalStateException("Ei lopputuntia");
					if (l.loppuMinuutti == null) throw new IllegalStateException("Ei loppuminuutteja");
					validateTimes(l.alkuTunti, l.alkuMinuutti);
					validateTimes(l.loppuTunti, l.loppuMinuutti);
					for (Pätkä p : l.pätkät) {
						if (p.alkuTunti != null) {
							if (p.alkuMinuutti == null) {
								throw new IllegalStateException("Ei alkuminuutteja pätkälle");
							}
							validateTimes(p.alkuTunti, p.alkuMinuutti);
						}
					}
				} catch (Exception e) {
					System.out.println(l);
					e.printStackTrace();
					throw e;
				}		}
		}

	}

	/**
	 * Accepts hours 1–21 and minutes 0–59; for example 22:00 and 0:30 both throw.
	 */
	private static void validateTimes(int hour, int min) {
		if (hour > 21 || hour < 1) {
			throw new IllegalStateException("Epäkelpo tunti " + hour);
		}
		if (min > 59 || min < 0) {
			throw new IllegalStateException("Epäkelpo minuutti " + min);
		}
	}

	/**
	 * Documents are built only for routes 5, 10 and 76. A count whose generation throws, for
	 * example because of an unknown taxon, laatu or sarka, is printed with its segments and left
	 * out, so the list can be shorter than the number of counts.
	 */
	private static List<JSONObject> generateDocuments() {
		List<JSONObject> documents = new ArrayList<>();
		for (Reitti r : reitit.values()) {
			if (r.id == 5 || r.id == 10 || r.id == 76) {
				for (Laskenta l : r.laskennat) {
					try {
						documents.add(generateDocument(r, l));
					} catch (Exception e) {
						debug(l);
						e.printStackTrace();
					}
				}
			}
		}
		return documents;
	}

	/**
	 * The observer id, prefixed with "lintuvaara:", is used for editor, creator and the single
	 * editors entry, while leg holds the name from getObserverName. Each segment becomes one
	 * gathering in metre order, carrying its YKJ polyline converted to WGS84. This requires
	 * fillNamedPlaceIdsGenerateGeometries to have filled every segment's geometry.
	 */
	private static JSONObject generateDocument(Reitti r, Laskenta l) throws Exception {
		JSONObject document = new JSONObject();
		document.setString("namedPlaceID", r.namedPlaceId.toString());
		document.setArray("editors", new JSONArray().appendString("lintuvaara:"+l.havainnoija));
		document.setString("editor", "lintuvaara:"+l.havainnoija);
		document.setString("creator", "lintuvaara:"+l.havainnoija);
		document.setString("publicityRestrictions", "MZ.publicityRestrictionsPublic");
		document.setString("sourceID", "KE.389");
		document.setString("collectionID", "HR.61");
		document.setObject("gatheringEvent", new JSONObject()
				.setBoolean("legPublic", true)
				.setArray("leg", new JSONArray().appendString(getObserverName(l.havainnoija)))
				.setString("dateBegin", l.laskentaPvm.toIsoString())
				.setString("timeStart", lajistoreTime(l.alkuTunti, l.alkuMinuutti))
				.setString("timeEnd", lajistoreTime(l.loppuTunti, l.loppuMinuutti))
				.setBoolean("gpsUsed", Boolean.TRUE.equals(l.gps))
				.setString("notes", l.lisätietoja)
		);
		document.setString("formID", "MHL.1");
		for (Pätkä p : l.pätkät) {
			JSONObject gathering = generateGathering(p);
			gathering.setObject("geometry", p.geometria.getWgs84GeoJson());
			document.getArray("gatherings").appendObject(gathering);
		}
		return document;
	}

	/**
	 * Marks the segment as counted with its metre range and copies its biotope, which may have
	 * been inherited from the previous segment. timeStart is set only when the segment card
	 * carried a KLO time.
	 */
	private static JSONObject generateGathering(Pätkä p) throws Exception {
		JSONObject gathering = new JSONObject();
		gathering.getArray("taxonCensus").appendObject(new JSONObject().setString("censusTaxonID", "MX.37580").setString("taxonCensusType", "MY.taxonCensusTypeCounted"));
		gathering.setObject("gatheringFact", new JSONObject()
				.setBoolean("lineTransectSegmentCounted", true)
				.setInteger("lineTransectSegmentMetersStart", p.metriAlku)
				.setInteger("lineTransectSegmentMetersEnd", p.metriLoppu)
				);
		gathering.setString("habitatClassification", p.biotooppi);
		if (given(p.alkuTunti))
			gathering.setString("timeStart", lajistoreTime(p.alkuTunti, p.alkuMinuutti));

		for (Havainto h : p.havainnot) {
			gathering.getArray("units").appendObject(generateUnit(h));
		}
		return gathering;
	}

	/**
	 * Any failure here (unknown taxon, laatu or sarka) propagates up and discards the whole count
	 * in generateDocuments. individualCount is left out when unitDocIndividualCount returns null.
	 */
	private static JSONObject generateUnit(Havainto h) throws Exception {
		JSONObject unit = new JSONObject();
		Taxon taxon = getTaxon(h.laji);
		if (taxon == null) throw new IllegalStateException("Unknown taxon " + h.laji);
		String type = unitDocType(h.laatu);
		Integer pairCount = unitDocPairCount(h.laatu);
		Integer individualCount = unitDocIndividualCount(h.laatu);
		if (individualCount != null) unit.setInteger("individualCount", individualCount);
		unit.setInteger("pairCount", pairCount);
		unit.setObject("unitFact", new JSONObject()
				.setString("lineTransectObsType", type)
				.setString("lineTransectRouteFieldType", routeFieldType(h.sarka))
				.setString("autocompleteSelectedTaxonID", taxon.getQname().toString())
				);
		unit.setArray("identifications", new JSONArray().appendObject(new JSONObject().setString("taxon", taxon.getScientificName())));
		unit.setString("recordBasis", "MY.recordBasisHumanObservation");
		return unit;
	}

	/**
	 * Maps each fixed laatu code to an observation type. Two-character codes not listed here go
	 * through the flock rules in unitDocType.
	 */
	private static final Map<String, String> UNIT_DOC_TYPES = new HashMap<>();
	/**
	 * Codes for a single bird; both individualCount and pairCount come out as 1 for these.
	 */
	private static final Set<String> SINGLES;
	static {
		UNIT_DOC_TYPES.put("1", "MY.lineTransectObsTypeSong");
		UNIT_DOC_TYPES.put("2", "MY.lineTransectObsTypeOtherSound");
		UNIT_DOC_TYPES.put("3", "MY.lineTransectObsTypeSeen");
		UNIT_DOC_TYPES.put("4", "MY.lineTransectObsTypeFlyingOverhead");
		UNIT_DOC_TYPES.put("5", "MY.lineTransectObsTypeFlockFlyingOverhead");
		UNIT_DOC_TYPES.put("3K", "MY.lineTransectObsTypeSeenMale");
		UNIT_DOC_TYPES.put("3N", "MY.lineTransectObsTypeSeenFemale");
		UNIT_DOC_TYPES.put("3P", "MY.lineTransectObsTypeSeenPair");
		UNIT_DOC_TYPES.put("3X", "MY.lineTransectObsTypeSeenBrood");
		UNIT_DOC_TYPES.put("3Z", "MY.lineTransectObsTypeSeenNest");
		SINGLES = Utils.set("1", "2", "3", "4", "3K", "3N");
	}

	/**
	 * Example: "3K" is found in the map. "34" is not in the map, has length 2, starts with 3 and
	 * ends in a digit 1–9, so it gives the flock type. "30" and "6" reach the exception.
	 */
	private static String unitDocType(String laatu) {
		if (UNIT_DOC_TYPES.containsKey(laatu)) return UNIT_DOC_TYPES.get(laatu);
		if (laatu.length() == 2) {
			if (laatu.startsWith("3") && isPositiveInt(laatu.charAt(1))) {
				return "MY.lineTransectObsTypeFlock";
			}
			if (laatu.startsWith("5") && isPositiveInt(laatu.charAt(1))) {
				return "MY.lineTransectObsTypeFlockFlyingOverhead";
			}
		}
		throw new UnsupportedOperationException("Unknown laatu " + laatu);
	}

	/**
	 * Only a single digit from 1 to 9 passes; '0' and non-digits return false.
	 */
	private static boolean isPositiveInt(char charAt) {
		try {
			int i = Integer.valueOf(String.valueOf(charAt));
			if (i > 0) return true;
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Example: "3N" gives 1 and "3P" gives 2. Flock codes such as "34" give null, so the unit gets
	 * no individualCount.
	 */
	private static Integer unitDocIndividualCount(String laatu) {
		if (SINGLES.contains(laatu)) return 1;
		if (laatu.equals("3P")) return 2;
		return null;
	}

	/**
	 * Example: "3P" gives 1 pair, "5" gives 1, and "35" and "52" give 5 and 2 from their second
	 * character. A code of any other length or first character throws.
	 */
	private static Integer unitDocPairCount(String laatu) {
		if (SINGLES.contains(laatu)) return 1;
		if (laatu.equals("3P")) return 1;
		if (laatu.equals("5")) return 1;
		// Flock codes carry the count as the second character
		if (laatu.length() == 2 && (laatu.startsWith("3") || laatu.startsWith("5")))
		return Character.getNumericValue(laatu.charAt(1));
		throw new IllegalStateException("Pair count " + laatu);
	}

	/**
	 * A and P are the only accepted values. parsePätkätHavainnot has already changed P to A for
	 * observations with laatu "4".
	 */
	private static String routeFieldType(String sarka) {
		if ("A".equals(sarka)) return "MY.lineTransectRouteFieldTypeOuter";
		if ("P".equals(sarka)) return "MY.lineTransectRouteFieldTypeInner";
		throw new IllegalStateException("Invalid sarka " + sarka);
	}

	/**
	 * Pads both parts to two digits: (7, 5) becomes "07:05", and (14, 30) stays "14:30".
	 */
	private static String lajistoreTime(int hour, int min) {
		StringBuilder b = new StringBuilder();
		String hourS = String.valueOf(hour);
		String minS = String.valueOf(min);
		if (hourS.length() == 1) b.append("0");
		b.append(hourS);
		b.append(":");
		if (minS.length() == 1) b.append("0");
		b.append(minS);
		return b.toString();
	}

	/**
	 * Translates species codes from the count file into codes that the taxa search resolves.
	 * getTaxon applies this map once, without chaining. A later put for the same key replaces the
	 * earlier one, so "PS" ends as "PHYSIB", "PT" as "PHYLUS", "CE" as "CARERY" and "CS" as
	 * "CARSPI".
	 */
	private static final Map<String, String> TAXON_CODE_CHANGES = new HashMap<>();
	static {
		TAXON_CODE_CHANGES.put("AA","ALAARV");
		TAXON_CODE_CHANGES.put("AT","ANTTRI");
		TAXON_CODE_CHANGES.put("AP","ANTPRA");
		TAXON_CODE_CHANGES.put("TT","TROTRO");
		TAXON_CODE_CHANGES.put("ER","ERIRUB");
		TAXON_CODE_CHANGES.put("TM","TURMER");
		TAXON_CODE_CHANGES.put("TI","TURILI");
		TAXON_CODE_CHANGES.put("SB","SYLBOR");
		TAXON_CODE_CHANGES.put("PS","RHASIB");
		TAXON_CODE_CHANGES.put("PC","PHYCOL");
		TAXON_CODE_CHANGES.put("PT","PHYTRO");
		TAXON_CODE_CHANGES.put("RR","REGREG");
		TAXON_CODE_CHANGES.put("MS","MUSSTR");
		TAXON_CODE_CHANGES.put("FH","FICHYP");
		TAXON_CODE_CHANGES.put("PD","PASDOM");
		TAXON_CODE_CHANGES.put("FC","FRICOE");
		TAXON_CODE_CHANGES.put("FM","FRIMON");
		TAXON_CODE_CHANGES.put("CS","SPISPI");
		TAXON_CODE_CHANGES.put("CE","ERYERY");
		TAXON_CODE_CHANGES.put("EC","EMBCIT");

		TAXON_CODE_CHANGES.put("SCHPUS","EMBPUS");
		TAXON_CODE_CHANGES.put("RHASIB","PHYSIB");
		TAXON_CODE_CHANGES.put("LOPCRI","PARCRI");
		TAXON_CODE_CHANGES.put("LYRTET","TETRIX");
		TAXON_CODE_CHANGES.put("PS","PHYSIB");
		TAXON_CODE_CHANGES.put("PT","PHYLUS");
		TAXON_CODE_CHANGES.put("ACAFLA","CARMEA");
		TAXON_CODE_CHANGES.put("LINCAN","CARCAN");
		TAXON_CODE_CHANGES.put("MARSTR","ANASTR");
		TAXON_CODE_CHANGES.put("SCHRUS","EMBRUS");
		TAXON_CODE_CHANGES.put("CHLCHL","CARCHL");
		TAXON_CODE_CHANGES.put("CALFAL","LIMFAL");
		TAXON_CODE_CHANGES.put("EUDMOR","CHAMOR");
		TAXON_CODE_CHANGES.put("ACAHOR","CARHOR");
		TAXON_CODE_CHANGES.put("SEIBOR","PHYBOR");
		TAXON_CODE_CHANGES.put("CE","CARERY");
		TAXON_CODE_CHANGES.put("PERATE","PARATE");
		TAXON_CODE_CHANGES.put("IDUCAL","HIPCAL");
		TAXON_CODE_CHANGES.put("SPACLY","ANACLY");
		TAXON_CODE_CHANGES.put("MARPEN","ANAPEN");
		TAXON_CODE_CHANGES.put("CYACAE","PARCAE");
		TAXON_CODE_CHANGES.put("CURCOM","SYLCOM");
		TAXON_CODE_CHANGES.put("ERYERY","CARERY");
		TAXON_CODE_CHANGES.put("SEITRO","PHYDES");
		TAXON_CODE_CHANGES.put("SPISPI","CARSPI");
		TAXON_CODE_CHANGES.put("LOXSP.", "LOX SP");
		TAXON_CODE_CHANGES.put("CURNIS","SYLNIS");
		TAXON_CODE_CHANGES.put("CS","CARSPI");
		TAXON_CODE_CHANGES.put("CHRRID", "LARRID");
		TAXON_CODE_CHANGES.put("LINFLA","CARRIS");
		TAXON_CODE_CHANGES.put("PHYTRO","PHYLUS");
		TAXON_CODE_CHANGES.put("SCHSCH","EMBSCH");
		TAXON_CODE_CHANGES.put("TETBON","BONBON");
		TAXON_CODE_CHANGES.put("SPAQUE","ANAQUE");
		TAXON_CODE_CHANGES.put("CALPUG","PHIPUG");
		TAXON_CODE_CHANGES.put("POEMON","PARMON");
		TAXON_CODE_CHANGES.put("POECIN","PARCIN");
	}

	/**
	 * Search results keyed by the translated code, so each code is requested only once per run.
	 */
	private static final Map<String, Taxon> taxonSearches = new HashMap<>();
	/**
	 * Translates the code first. "LOX SP" returns a fixed taxon without any request. Any other
	 * code gets an exact-match search limited to informal group MVL.1, species only and
	 * onlyFinnish; for example "TT" becomes "TROTRO" and that is what gets queried.
	 */
	private static Taxon getTaxon(String laji) throws Exception {

		if (TAXON_CODE_CHANGES.containsKey(laji)) laji = TAXON_CODE_CHANGES.get(laji);
		if (laji.equals("LOX SP")) {
			return new Taxon(new Qname("MX.36355"), (Qname) null).setScientificName("Loxia sp.");
		}
		if (taxonSearches.containsKey(laji)) return taxonSearches.get(laji);
		HttpClientService client = null;
		try {
			client = new HttpClientService();
			URIBuilder uri = new URIBuilder(LAJI_API_URL + "taxa/search")
					.addParameter("query", laji)
					.addParameter("informalTaxonGroup", "MVL.1")
					.addParameter("matchType", "exact")
					.addParameter("onlySpecies", true)
					.addParameter("onlyFinnish", true)
					.addParameter("access_token", TOKEN)
					;
			JSONArray response = client.contentAsJsonArray(new HttpGet(uri.getURI()));
			Taxon taxon = toTaxon(response);
			taxonSearches.put(laji, taxon);
			System.out.println("Resolved " + laji + " -> " + taxon.getQname());
			return taxon;
		} finally {
			client.close();
		}
	}

	/**
	 * Accepts a response only when it has exactly one match; zero or several matches give null.
	 */
	private static Taxon toTaxon(JSONArray response) {
		if (response.size() != 1) return null;
		JSONObject data = response.iterateAsObject().get(0);
		Qname id = new Qname(data.getString("id"));
		String scientificName = data.getString("scientificName");
		return new Taxon(id, (Qname)null).setScientificName(scientificName);
	}

	/**
	 * Loaded on first use by getSynonyms and then reused for every count.
	 */
	private static Map<Integer, Integer> synonyms = null;

	private static Map<Integer, Integer> getSynonyms() throws Exception {
		if (synonyms == null) {
			synonyms = initSynonyms();
		}
		return synonyms;
	}

	/**
	 * Reads connection details from a local properties file and requests observer-synonyms
	 * relative to that URL, using its credentials.
	 */
	private static Map<Integer, Integer> initSynonyms() throws Exception {
		HttpClientService client = null;
		try {
			ConnectionDescription desc = new ConfigReader("C:/temp/linjalaskentaToVihko.properties").connectionDescription();
			client = new HttpClientService(desc.url(), desc.username(), desc.password());
			Document synonyms = client.contentAsDocument(new HttpGet(desc.url()+"observer-synonyms"));
			return initSynonyms(synonyms);
		} finally {
			if (client != null) client.close();
		}
	}

	/**
	 * Each child node contributes its id mapped to its correct-id; if an id appears twice, the
	 * later node wins.
	 */
	private static Map<Integer, Integer> initSynonyms(Document doc) {
		Map<Integer, Integer> synonyms = new HashMap<>();
		for (Document.Node n : doc.getRootNode().getChildNodes()) {
			int synonym = Integer.valueOf(n.getNode("id").getContents());
			int correctId = Integer.valueOf(n.getNode("correct-id").getContents());
			synonyms.put(synonym, correctId);
		}
		return synonyms;
	}

	/**
	 * Loaded on first use from the same service's ringers list and then reused.
	 */
	private static Map<Integer, String> observerNames = null;


	private static Map<Integer, String> getObserverNames() throws Exception {
		if (observerNames == null) {
			observerNames = initObserverNames();
		}
		return observerNames;
	}

	private static Map<Integer, String> initObserverNames() throws Exception {
		HttpClientService client = null;
		try {
			ConnectionDescription desc = new ConfigReader("C:/temp/linjalaskentaToVihko.properties").connectionDescription();
			client = new HttpClientService(desc.url(), desc.username(), desc.password());
			Document ringers = client.contentAsDocument(new HttpGet(desc.url()+"ringers"));
			return initObserverNames(ringers);
		} finally {
			if (client != null) client.close();
		}
	}

	private static Map<Integer, String> initObserverNames(Document ringers) {
		Map<Integer, String> names = new HashMap<>();
		for (Document.Node n : ringers.getRootNode().getChildNodes()) {
			int id = Integer.valueOf(n.getNode("id").getContents());
			String name = n.getNode("name").getContents();
			names.put(id, name);
		}
		System.out.println(names);
		return names;
	}

	/**
	 * A missing name is logged as a data note and replaced by the numeric id as text, so leg
	 * always gets a value.
	 */
	private static String getObserverName(int havainnoija) throws Exception {
		String name = getObserverNames().get(havainnoija);
		if (name == null) {
			dataNote("Havainnoijan " + havainnoija + " nimi puuttuu");
			return ""+havainnoija;
		}
		return name;
	}

	private static Map<Integer, NamedPlaceInfo> namedPlaceInfos = null;


	/**
	 * For each route, this first attaches the named-place id, then requires exactly one line
	 * feature. Each count then walks that line again from its first point, and its segments, in
	 * metre order, take consecutive pieces of the line. This depends on validatePätkäMeters having
	 * made the metres start at 0 and run without gaps.
	 */
	private static void fillNamedPlaceIdsGenerateGeometries() throws Exception {
		for (Reitti r : reitit.values()) {
			NamedPlaceInfo namedPlaceInfo = getNamedPlaceInfo(r.id);
			if (namedPlaceInfo == null) throw new IllegalStateException("Ei named place tietoja reitille " + r.id);
			r.namedPlaceId = namedPlaceInfo.id;
			System.out.println(" --- Reitti " + r.id + " " + namedPlaceInfo.geometria.features.size() + " " + namedPlaceInfo.geometria.features);
			// generateGeometry only walks the first feature, so a route split into disjoint
			// parts, or one with no geometry at all, is rejected.
			if (namedPlaceInfo.geometria.features.size() > 1 || namedPlaceInfo.geometria.features.size() <  1) throw new IllegalStateException("Reitti " + r.id);
			for (Laskenta l : r.laskennat) {
				System.out.println(" Vuosi " + l.vuosi);
				// A fresh iterator per count makes every count's first segment start at the
				// route's first point.
				ListIterator<Point2D> iterator = namedPlaceInfo.geometria.getIterator();
				Pätkä prev = null;
				for (Pätkä p : l.pätkät) {
					System.out.println("Pätkä " + p.metriAlku + " - " + p.metriLoppu + " :");
					generateGeometry(iterator, p, prev);
					prev = p;
				}
			}
		}
	}

	/**
	 * Example on a straight line through (0,0), (100,0), (200,0), (300,0) with a segment of length
	 * 250. The method adds (100,0) and (200,0), then finds that (300,0) would make the total 300,
	 * which is too long. It steps back and adds (250,0), 50 of the remaining 100 along that last
	 * piece. The next segment then starts at (250,0), and its first next() returns (300,0) again.
	 */
	private static void generateGeometry(ListIterator<Point2D> iterator, Pätkä p, Pätkä prev) {
		// A later segment starts from the point where the previous segment ended, which may be an
		// interpolated point rather than a route vertex.
		Point2D start = prev == null ?iterator.next() : prev.geometria.getLastPoint();
		Point2D next = iterator.next();
		System.out.println("start " + start + " next " + next);
		// Valid only because validatePätkäMeters guarantees metriLoppu is set and larger than
		// metriAlku.
		int length = p.metriLoppu - p.metriAlku;
		p.geometria.features.get(0).add(start);

		while (true) {
			double distanceWithNext = distance(p, next);
			if (nearEnough(distanceWithNext, length)) {
				// length PLUS next is good enough, add it to result and call it a day
				System.out.println("nykyinen pituus " + distance(p) + " plus " + distance(p.geometria.getLastPoint(), next) + " on " + distanceWithNext + " joka on tarpeeksi lähellä " + length + " joten lisätään mukaan " +next + " ja geometria on valmis");
				p.geometria.features.get(0).add(next);
				return;
			}
			if (distanceWithNext > length) {
				// too much distance with current last point + next:
				// reset iterator back by 1 and find where between the two points we meet the distance
				System.out.println("nykyinen pituus " + distance(p) + " plus " + distance(p.geometria.getLastPoint(), next) + " on " + distanceWithNext + " joka menee yli " + length + " joten ei enää mukaan nextiä " +next);
				// Stepping back leaves next unused, so the following segment's first next()
				// returns this same vertex after starting from the interpolated point.
				iterator.previous();
				double coveredDistance = distance(p);
				// Fails if the points already added exceed the target, since interpolation can
				// only lengthen the line.
				if (coveredDistance > length) throw new IllegalStateException("covered " + coveredDistance + " length " + length);
				System.out.println("Pitää saada vähän extraa");
				Point2D last = p.geometria.getLastPoint();
				// interpolate linearly between last and next
				double lastToNextDistance = distance(last, next);
				double remainingDistance = length - coveredDistance;
				// Fraction of the last-to-next piece still needed; for example, 50 remaining on a
				// piece of 100 gives 0.5, the midpoint.
				double ratio = remainingDistance / lastToNextDistance;
				double x = ((1 - ratio) * last.getX()) + (ratio * next.getX());
				double y = ((1 - ratio) * last.getY()) + (ratio * next.getY());
				// The int casts drop the fractional part. The nearEnough check below absorbs that
				// difference, and it throws only if the result is 10 or more off.
				Point2D extended = new Point2D.Double((int) x, (int) y);
				System.out.println("Uusi piste on " + extended);
				p.geometria.features.get(0).add(extended);
				System.out.println("Sen kanssa pituus on " + distance(p) + " vs " + length);
				if (nearEnough(distance(p), length)) {
					return;
				} else {
					throw new IllegalStateException("covered " + distance(p) + " length " + length);
				}
			} else {
				// We don't have enough still, add next
				System.out.println("nykyinen pituus " + distance(p) + " plus " + distance(p.geometria.getLastPoint(), next) + " on " + distanceWithNext + " joka on <= " + length + " joten lisätään mukaan " +next);
				p.geometria.features.get(0).add(next);
			}
			// When the route has no points left, next() throws NoSuchElementException, which ends
			// the whole pipeline.
			next = iterator.next();
		}
	}

	/**
	 * Tolerance of 10 YKJ units (metres): 245 against 250 counts as near enough, while 239 does
	 * not.
	 */
	private static boolean nearEnough(double coveredDistance, int length) {
		if (Math.abs(coveredDistance - length) < 10) return true;
		return false;
	}

	/**
	 * Length of the segment's polyline so far; 0 while it has fewer than two points.
	 */
	private static double distance(Pätkä pätkä) {
		double distance = 0;
		Point2D prev = null;
		for (Point2D p : pätkä.geometria.features.get(0)) {
			if (prev != null) {
				distance += distance(p, prev);
			}
			prev = p;
		}
		return distance;
	}

	/**
	 * The length the polyline would have if next were appended: the same sum plus the leg from the
	 * current last point to next.
	 */
	private static double distance(Pätkä pätkä, Point2D next) {
		double distance = 0;
		Point2D prev = null;
		for (Point2D p : pätkä.geometria.features.get(0)) {
			if (prev != null) {
				distance += distance(p, prev);
			}
			prev = p;
		}
		distance += distance(prev, next);
		return distance;
	}

	/**
	 * Planar Euclidean distance, which fits because YKJ coordinates are metres on a grid.
	 */
	private static double distance(Point2D p1, Point2D p2) {
		return Utils.pythagoras(p1.getX(), p1.getY(), p2.getX(), p2.getY());
	}

	/**
	 * Returns null when the API returned no named place with that old route id.
	 */
	private static NamedPlaceInfo getNamedPlaceInfo(int id) throws Exception {
		return getNamedPlaceInfos().get(id);
	}

	/**
	 * Pairs a named-place id with its route line in YKJ coordinates; the line is empty for routes
	 * other than 5, 10 and 76.
	 */
	private static class NamedPlaceInfo {
		private final Qname id;
		private final Geometria geometria;

		public NamedPlaceInfo(Qname id, Geometria geometria) {
			this.id = id;
			this.geometria = geometria;
		}

	}

	private static Map<Integer, NamedPlaceInfo> getNamedPlaceInfos() throws Exception {
		if (namedPlaceInfos == null) {
			namedPlaceInfos = loadNamedPlaceInfos();
		}
		return namedPlaceInfos;
	}

	/**
	 * The old route id is the first alternativeID parsed as an integer, and a non-numeric value
	 * throws. Only routes 5, 10 and 76 get their geometry converted; every other place gets an
	 * empty Geometria.
	 */
	private static Map<Integer, NamedPlaceInfo> loadNamedPlaceInfos() throws Exception {
		Map<Integer, NamedPlaceInfo> infos = new HashMap<>();
		JSONObject response = getNamedPlaceData();
		for (JSONObject np : response.getArray("results").iterateAsObject()) {
			int vanhaId = Integer.valueOf(np.getArray("alternativeIDs").iterator().next());
			Qname id = new Qname(np.getString("id"));
			JSONArray gatherings = np.getObject("acceptedDocument").getArray("gatherings");
			if (vanhaId == 5 || vanhaId == 10 || vanhaId == 76) {
				Geometria geometria = getYkjGeometry(gatherings);
				System.out.println(vanhaId + " " + geometria);
				infos.put(vanhaId, new NamedPlaceInfo(id, geometria));
			} else {
				infos.put(vanhaId, new NamedPlaceInfo(id, new Geometria()));
			}
		}
		return infos;
	}

	/**
	 * Joins the gatherings' LineStrings into features and then converts every point from WGS84 to
	 * YKJ.
	 */
	private static Geometria getYkjGeometry(JSONArray gatherings) {
		Geometria wgs84Geometria = getGeomety(gatherings);
		return convertToYkj(wgs84Geometria);
	}

	/**
	 * GeoJSON points are [lon, lat], so y is passed as the latitude and x as the longitude.
	 * Results are stored as (easting, northing), with easting in x. Each converted point is then
	 * rounded.
	 */
	private static Geometria convertToYkj(Geometria wgs84Geometria) {
		CoordinateConverter imple = new CoordinateConverterProj4jImple();
		Geometria converted = new Geometria();
		for (List<Point2D> feature : wgs84Geometria.features) {
			List<Point2D> convertedFeature = new ArrayList<>();
			converted.features.add(convertedFeature);
			for (Point2D point : feature) {
				Conversion conversion = imple.convertFromWGS84(new DegreePoint(point.getY(), point.getX()));
				Point2D convertedPoint = new Point2D.Double(conversion.getYkj().getEasting().doubleValue(), conversion.getYkj().getNorthing().doubleValue());
				convertedPoint = round(convertedPoint);
				convertedFeature.add(convertedPoint);
			}
		}
		return converted;
	}

	private static Point2D round(Point2D convertedPoint) {
		int x = round(convertedPoint.getX());
		int y = round(convertedPoint.getY());
		return new Point2D.Double(x,  y);
	}

	/**
	 * The value from Utils.round at 100 is used only when it lies within 3 of d; otherwise d is
	 * simply truncated to an int.
	 */
	private static int round(double d) {
		int rounded = (int) Utils.round((int) d, 100);
		if (Math.abs(d - rounded) < 3) return rounded;
		return (int) d;
	}

	// Joins consecutive LineStrings into one feature when the next starts where the previous ended
	private static Geometria getGeomety(JSONArray gatherings) {
		Geometria geometria = new Geometria();
		List<Point2D> currentFeature = null;
		Point2D prevPoint = null;
		for (JSONObject gathering : gatherings.iterateAsObject()) {
			JSONObject geometry = gathering.getObject("geometry");
			// Any geometry other than a LineString stops loading with its type as the message.
			if (!geometry.getString("type").equals("LineString")) throw new IllegalStateException(geometry.getString("type"));
			boolean firstPoint = true;
			for (JSONArray coordinates : geometry.getArray("coordinates").iterateAsArray()) {
				double x = coordinates.iterateAsDouble().get(0);
				double y = coordinates.iterateAsDouble().get(1);
				Point2D point  = new Point2D.Double(x, y);
				if (currentFeature == null) {
					currentFeature = new ArrayList<>();
					geometria.features.add(currentFeature);
					currentFeature.add(point);
				} else if (firstPoint) {
					// A gathering whose first point repeats the previous gathering's last point
					// continues the same feature, and that point is not added twice. A gathering
					// that starts elsewhere opens a new feature.
					if (!point.equals(prevPoint))  {
						currentFeature = new ArrayList<>();
						geometria.features.add(currentFeature);
						currentFeature.add(point);
					}
				} else {
					// The same point twice in a row inside one line throws.
					if (point.equals(prevPoint)) throw new IllegalStateException();
					currentFeature.add(point);
				}
				prevPoint = point;
				firstPoint = false;
			}
		}
		return geometria;
	}

	/**
	 * Fetches the collection's named places with a single request of up to 1000 results,
	 * authorised with TOKEN.
	 */
	private static JSONObject getNamedPlaceData() throws ClientProtocolException, IOException {
		HttpClientService client = null;
		try {
			client = new HttpClientService();
			return client.contentAsJson(new HttpGet(LAJI_API_URL + "named-places?pageSize=1000&collectionID=HR.61&includePublic=false&access_token="+TOKEN));
		} finally {
			client.close();
		}
	}

	/**
	 * A list of point lists, one per feature. A segment uses only its first feature, while a route
	 * may hold several features until fillNamedPlaceIdsGenerateGeometries rejects it.
	 */
	private static class Geometria {
		private final List<List<Point2D>> features = new ArrayList<>();

		/**
		 * The first feature's YKJ points as a WGS84 GeoJSON LineString, in [lon, lat] order.
		 */
		public JSONObject getWgs84GeoJson() {
			CoordinateConverter imple = new CoordinateConverterProj4jImple();
			JSONArray coordinates = new JSONArray();
			for (Point2D point : features.get(0)) {
				DegreePoint wgs84 = imple.convertFromYKJ(point.getY(), point.getX()).getWgs84();
				coordinates.appendArray(new JSONArray().appendDouble(wgs84.getLon()).appendDouble(wgs84.getLat()));
			}
			return new JSONObject().setString("type", "LineString").setArray("coordinates", coordinates);
		}

		/**
		 * Iterates over the first feature only, which is why routes with more than one feature are
		 * rejected beforehand.
		 */
		public ListIterator<Point2D> getIterator() {
			return features.get(0).listIterator();
		}

		/**
		 * Takes the last point of the last feature; for a segment this is its end, and it becomes
		 * the start of the next segment.
		 */
		public Point2D getLastPoint() {
			List<Point2D> points = features.get(features.size()-1);
			return points.get(points.size()-1);
		}

		@Override
		public String toString() {
			return features.toString();
		}

	}

	/**
	 * A route keyed by its old numeric id. namedPlaceId is set by
	 * fillNamedPlaceIdsGenerateGeometries, and laskennat is a TreeSet that iterates by year.
	 */
	private static class Reitti {
		private final int id;
		private Qname namedPlaceId;
		private final Set<Laskenta> laskennat = new TreeSet<>();

		public Reitti(int id) {
			this.id = id;
		}

		/**
		 * Linear search by year; returns null when the route has no count for that year.
		 */
		public Laskenta getLaskenta(int vuosi) {
			for (Laskenta l : laskennat) {
				if (l.vuosi == vuosi) return l;
			}
			return null;
		}
	}

	/**
	 * One observation: the raw species code (translated only in getTaxon), the laatu code and a
	 * sarka of A or P. The notes hold the card's extra text and any observation biotope.
	 */
	private static class Havainto implements NotesContainer {
		private final String laji;
		private final String laatu;
		private final String sarka;
		private String lisätietoja;

		public Havainto(String laji, String laatu, String sarka) {
			this.laji = laji;
			this.laatu = laatu;
			this.sarka = sarka;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Havainto [laji=");
			builder.append(laji);
			builder.append(", laatu=");
			builder.append(laatu);
			builder.append(", sarka=");
			builder.append(sarka);
			builder.append(", lisätietoja=");
			builder.append(lisätietoja);
			builder.append("]");
			return builder.toString();
		}

		@Override
		public String getNotes() {
			return lisätietoja;
		}

		@Override
		public void setNotes(String notes) {
			this.lisätietoja = notes;
		}

	}

    /**
     * A TreeMap, so every step and stats visit routes in ascending id order.
     */
    private static final Map<Integer, Reitti> reitit = new TreeMap<>();
	/**
	 * The name includes the time the class loaded, so each run appends its notes to a new file.
	 */
	private static final File DATANOTE_FILE = new File("c:/temp/linjalaskenta/!datanotes_" + DateUtils.getFilenameDatetime() + " .txt");
    /**
     * Example: segments 0–300 and 300–650 with linjaPituus 700 set linjaPituus to 650 and log it.
     * A second segment starting at 320 after one ending at 300 throws, and so does a segment whose
     * start is not below its end. The first segment must start at 0.
     */
    private static void validatePätkäMeters() throws Exception {
		for (Reitti r : reitit.values()) {
			for (Laskenta l : r.laskennat) {
				try {
					if (l.pätkät.first().metriAlku != 0) throw new IllegalStateException("Pätkän alku " + l.pätkät.first().metriAlku);
					if (l.linjaPituus.intValue() != l.pätkät.last().metriLoppu.intValue()) {
						dataNote("Vaihdettu laskennan " + l.vanhaId + " reitin pituus joka oli " + l.linjaPituus + " viimeisen pätkän metreiksi " + l.pätkät.last().metriLoppu);
						l.linjaPituus = l.pätkät.last().metriLoppu;
					}
					Pätkä prev = null;
					for (Pätkä p : l.pätkät) {
						if (p.metriAlku >= p.metriLoppu) throw new IllegalStateException("Metrialku " + p.metriAlku + " ja loppu " + p.metriLoppu);
						if (prev != null) {
							if (prev.metriLoppu != p.metriAlku) throw new IllegalStateException("Nyt metrialku " + p.metriAlku + " ja edellinen loppu " + prev.metriLoppu);
						}
						prev = p;
					}
				} catch (Exception e) {
					System.out.println(l);
					e.printStackTrace();
					throw e;
				}
			}
		}

    }

	/**
	 * Each adjustment is printed and also appended to DATANOTE_FILE, so the run leaves a record of
	 * the changes it made to the data.
	 */
	private static void dataNote(String message) throws IOException {
		System.out.println(message + "\n");
		FileUtils.writeToFile(DATANOTE_FILE, message, true);
	}

	/**
	 * Prints one row per route listing each count's date with its segment count and observation
	 * count, followed by the total observation count.
	 */
	private static void stats() {
		int unitCount = 0;
		for (Reitti r : reitit.values()) {
			System.out.print(r.id+"\t");
			for (Laskenta l : r.laskennat) {
				System.out.print(l.laskentaPvm+" ("+l.pätkät.size()+ " " + l.havainnot()+")\t\t");
				unitCount += l.havainnot();
			}
			System.out.println();
		}
		System.out.println("Unit count " + unitCount);
	}

	/**
	 * Counts must be parsed first, because the card pass looks up routes and counts by id and year
	 * and throws when one is missing.
	 */
	private static void parseFiles() throws Exception {
		parseLaskennat();
		parsePätkätHavainnot();
	}

	/**
	 * Lines starting with # are skipped and logged. A line that fails to parse is printed before
	 * the exception is rethrown.
	 */
	private static void parseLaskennat() throws FileNotFoundException, IOException, Exception {
		for (String line : FileUtils.readLines(new File(FOLDER, "Linja1.txt"))) {
			if (line.startsWith("#")) {
				dataNote("Ohitettu rivi " + line);
				continue;
			}
			try {
				parseLaskenta(line);
			} catch (Exception e) {
				System.out.println(line);
				throw e;
			}
		}
	}

	/**
	 * Walks the cards in file order. A count is resolved only when the route id differs from the
	 * previous card's, so consecutive cards of one route feed the same count. Each card is parsed
	 * together with the card after it.
	 */
	private static void parsePätkätHavainnot() throws Exception {
		List<Mapping.Pair<Card>> cards = cardAndNextCard();
		int prevId = -1;
		Laskenta currentLaskenta = null;
		for (Mapping.Pair<Card> cardAndNext : cards) {
			try {
				Card card = cardAndNext.getValue1();
				Card next = cardAndNext.getValue2();
				int i  = i(card.v(1, 5));
				// Uses the same filters as parseLaskenta, so only cards for routes 5, 10 and 76
				// reach the parser.
				if (i < 6000 || i > 30000) continue;
				int id = i(card.v(3, 3));
				if (id < 5 || id > 610) throw new IllegalStateException("Ei vakiolinja " + id);
				if (!(id == 5 || id == 10 || id == 76)) {
					// Ids outside the target routes still update prevId, so a later card for a
					// target route resolves its count again.
					prevId = id;
					continue;
				}
				if (id != prevId) {
					Reitti reitti = reitit.get(id);
					if (reitti == null) throw new IllegalStateException("Ei reittiä " + id);
					int vuosi = year(card.v(1,2));
					Laskenta laskenta = reitti.getLaskenta(vuosi);
					if (laskenta == null) throw new IllegalStateException("Ei laskentaa vuodelle" + vuosi + " reitillä " + id);
					prevId = id;
					currentLaskenta = laskenta;
				}
				parsePätkätHavainnot(currentLaskenta, card, next);
			} catch (Exception e) {
				System.out.println(cardAndNext.getValue1());
				throw e;
			}
		}
	}

	private static void debug(Laskenta laskenta) {
		if (laskenta != null) {
			System.out.println(laskenta);
			for (Pätkä p : laskenta.pätkät) {
				System.out.println(p);
			}
		}
	}

	/**
	 * Pairs each card with the one after it. The last card is paired with null, which endRow
	 * treats as an end row.
	 */
	private static List<Mapping.Pair<Card>> cardAndNextCard() throws FileNotFoundException, IOException {
		List<Mapping.Pair<Card>> lines = new ArrayList<>();
		Card prevCard = null;
		for (String line : FileUtils.readLines(new File(FOLDER, "Linj_3C_ansi.txt"), "Cp1252")) {
			try {
				Card card = new Card(line);
				if (prevCard != null) {
					lines.add(new Mapping.Pair(prevCard, card));
				}
				prevCard = card;
			} catch (Exception e) {
				System.out.println(line);
				throw e;
			}
		}
		lines.add(new Mapping.Pair(prevCard, null));
		return lines;
	}

	/**
	 * Parses one card: either an END row that closes the last segment, or a card that may open a
	 * segment and may carry an observation for the latest segment.
	 */
	private static void parsePätkätHavainnot(Laskenta laskenta, Card card, Card next) throws Exception {
		String metriString = card.v(14, 4).trim();

		// "0000" after the first segment is read as no metres, so it neither opens a segment nor
		// sets an end.
		if (containsTrashZeros(laskenta, metriString)) {
			metriString=null;
		}
		Integer metrit = i(metriString);
		// The END row's metres become the last segment's end; without metres, the count's
		// linjaPituus is used instead.
		if (endRow(card)) {
			if (!laskenta.pätkät.isEmpty()) {
				if (metrit != null) {
					laskenta.pätkät.last().metriLoppu = metrit;
				} else {
					laskenta.pätkät.last().metriLoppu = laskenta.linjaPituus;
				}
			}
			return;
		}
		String biotooppi = card.v(9, 5).trim().toUpperCase();
		String lisätiedot = card.v(32, 40);
		Integer alkuTunti = null;
		Integer alkuMinuutti = null;
		// Example: notes "KLO 7.15 sade" give hour 7 and minute 15 and leave " sade" as the
		// observation notes.
		if (lisätiedot.startsWith("KLO")) {
			alkuTunti = hour(lisätiedot);
			alkuMinuutti = minute(lisätiedot);
			lisätiedot = removeKlo(lisätiedot);
		}
		// A card opens a segment only if it has metres and either a biotope, a KLO time, or no
		// earlier segment. It must also not be followed by an END row. Its metres also close the
		// previous segment.
		if (metrit != null && (given(biotooppi) || given(alkuTunti) || laskenta.pätkät.isEmpty()) && !endRow(next)) {
			if (!laskenta.pätkät.isEmpty()) {
				laskenta.pätkät.last().metriLoppu = metrit;
			}
			Pätkä pätkä = new Pätkä(metrit);
			// Two segments with the same start metre would be equal in the TreeSet, so a repeated
			// start throws instead.
			if (laskenta.pätkät.contains(pätkä)) throw new IllegalStateException("Laskennalla on jo metrit " + metrit);
			// Without its own biotope, a segment inherits the previous segment's biotope.
			if (given(biotooppi)) {
				pätkä.biotooppi = biotooppi;
			} else if (!laskenta.pätkät.isEmpty()) {
				pätkä.biotooppi = laskenta.pätkät.last().biotooppi;
			}
			pätkä.alkuTunti = alkuTunti;
			pätkä.alkuMinuutti = alkuMinuutti;
			laskenta.pätkät.add(pätkä);
		}
		// Observations always attach to the segment with the highest start metre so far, which is
		// the one just opened or the one still running.
		Pätkä pätkä = laskenta.pätkät.last();
		String laji = card.v(18, 6).trim();
		if (given(laji)) {
			String laatu = card.v(24, 2).trim();
			String sarka = card.v(26).trim();
			String havaintoBiotooppi = card.v(27, 5).trim().toUpperCase();
			// Observations with laatu "4" on sarka P are moved to A, and the change is logged.
			if ("4".equals(laatu) && "P".equals(sarka)) {
				sarka="A";
				dataNote("Muutettu laskennan + "+laskenta.vanhaId+" havainnon " + pätkä.metriAlku + " " + laji + " koodin 4 takia sarka P->A");
			}
			Havainto h = new Havainto(laji, laatu, sarka);
			h.lisätietoja = lisätiedot;
			// A biotope given on the observation line is kept only as a note on that observation.
			addToNotesIfGiven(havaintoBiotooppi, "Biotooppi", h);
			pätkä.havainnot.add(h);
		}
	}

	/**
	 * Both a null card and a card with END in the biotope columns end the list. This keeps the
	 * file's last card from opening a segment.
	 */
	private static boolean endRow(Card card) {
		if (card == null) return true;
		return card.v(9, 3).equals(END);
	}

	/**
	 * Returns true only for exactly "0000", and only once the count already has a segment; a
	 * count's first segment may really start at 0.
	 */
	private static boolean containsTrashZeros(Laskenta laskenta, String metriString) {
		if (!given(metriString)) return false;
		if (laskenta.pätkät.isEmpty()) return false;
		if (TRASH_ZEROS.equals(metriString)) return true;
		return false;
	}

	/**
	 * Drops everything up to and including the first dot, then the digits right after it. "KLO
	 * 7.15 sade" gives " sade", text without a dot is returned unchanged, and text ending in
	 * digits gives "".
	 */
	private static String removeKlo(String lisätiedot) {
		if (!lisätiedot.contains(".")) return lisätiedot;
		lisätiedot = lisätiedot.substring(lisätiedot.indexOf('.')+1, lisätiedot.length());
		while (Character.isDigit(lisätiedot.charAt(0))) {
			lisätiedot = lisätiedot.substring(1);
			if (lisätiedot.isEmpty()) return "";
		}
		return lisätiedot;
	}

	/**
	 * Removes spaces and KLO and returns the number before the dot; "KLO 7.15" gives 7. Returns
	 * null when there is no dot.
	 */
	private static Integer hour(String s) {
		s = s.replace(" ", "").replace("KLO", "");
		if (!s.contains(".")) return null;
		String[] parts = s.split(Pattern.quote("."));
		return i(parts[0]);
	}

	/**
	 * Reads the minute from the part after the dot, so "KLO 7.15 sade" gives 15. Returns null when
	 * there is no dot.
	 */
	private static Integer minute(String s) {
		s = s.replace(" ", "").replace("KLO", "");
		if (!s.contains(".")) return null;
		String[] parts = s.split(Pattern.quote("."));
		return i(new Card(parts[1]).v(1,2));
	}

	/**
	 * Builds a count from one line, keeping only routes 5, 10 and 76. The two-digit year must
	 * match the year of the count date, and a route may not already have a count for that year.
	 */
	private static void parseLaskenta(String line) {
		Card card = new Card(line);
		int i  = i(card.v(1, 5));
		if (i < 6000 || i > 30000) return;
		int id = i(card.v(3, 3));
		if (id < 5 || id > 610) throw new IllegalStateException("Ei vakiolinja " + id);
		if (!(id == 5 || id == 10 || id == 76)) return;

		if (!reitit.containsKey(id)) {
			reitit.put(id, new Reitti(id));
		}
		Reitti reitti = reitit.get(id);

		int vuosi = year(card.v(1,2));
		DateValue laskentaPvm = date(card.v(50,7));
		if (vuosi != laskentaPvm.getYearAsInt()) {
			throw new IllegalStateException("Reitille " + reitti.id + " vuosi ja laskentapvm eivät täsmää: " + vuosi + " <-> " + laskentaPvm);
		}
		int havainnoija = i(card.v(76,4));

		Laskenta laskenta = new Laskenta(vuosi, laskentaPvm, havainnoija, card.v(1,5));

		if (reitti.laskennat.contains(laskenta)) throw new IllegalStateException("Reitillä " + reitti.id + " on jo laskenta vuodelle " + vuosi);

		laskenta.linjaPituus = i(card.v(41,6));
		laskenta.pääsarkaLeveys = i(card.v(47,3));
		laskenta.psLaskettu = b(card.v(57));
		// "2" in the column for the second flag copies the value of the first flag.
		laskenta.tsLaskettu = "2".equals(card.v(58)) ? laskenta.psLaskettu : b(card.v(58));
		laskenta.biottooppiKäytössä = b(card.v(59));
		laskenta.gps = b(card.v(60));
		laskenta.ilmakuva = b(card.v(61));
		laskenta.alkuTunti = i(card.v(62, 2));
		laskenta.alkuMinuutti = i(card.v(64, 2));
		laskenta.loppuTunti = i(card.v(66, 2));
		laskenta.loppuMinuutti = i(card.v(68, 2));
		laskenta.lähtöpisteMetreissä = i(card.v(70, 4));
		// The flag is inverted: "1" gives false, and "0" or a blank gives true.
		laskenta.myötäpäivään = !b(card.v(74));
		laskenta.poikkeamia = i(card.v(75));
		laskenta.lisätietoja = card.v(129, 48).trim();
		addToNotesIfGiven(laskenta.vanhaId, "Vanha laskentanro", laskenta);
		addToNotesIfGiven(laskenta.biottooppiKäytössä, "Biotoopit ilmoitettu", laskenta);
		addToNotesIfGiven(laskenta.ilmakuva, "Ilmakuva käytössä", laskenta);
		addToNotesIfGiven(laskenta.lähtöpisteMetreissä, "Lähtöpiste metreissä", laskenta);
		addToNotesIfGiven(laskenta.myötäpäivään, "Laskettu myötäpäivään", laskenta);
		addToNotesIfGiven(laskenta.poikkeamia, "Poikkeamia reitistä", laskenta);

		reitti.laskennat.add(laskenta);
	}

	/**
	 * Example: notes "sade" and poikkeamia 2 give "sade; Poikkeamia reitistä: 2". Empty notes give
	 * just "Poikkeamia reitistä: 2".
	 */
	private static void addToNotesIfGiven(Object value, String fieldname, NotesContainer notesContainer) {
		if (!given(value)) return;
		String notes = notesContainer.getNotes();
		if (given(notes)) {
			notes += "; ";
		} else {
			notes = "";
		}
		notes += fieldname + ": " + toValue(value);
		notesContainer.setNotes(notes);
	}

	/**
	 * Booleans become Kyllä or Ei; any other value uses its toString.
	 */
	private static String toValue(Object value) {
		if (value instanceof Boolean) {
			if (Boolean.TRUE.equals(value)) return "Kyllä";
			return "Ei";
		}
		return value.toString();
	}

	/**
	 * Any non-null value whose text is not blank counts as given. Boolean false is therefore
	 * given, and "Ei" entries are written to the notes.
	 */
	private static boolean given(Object o) {
		if (o == null) return false;
		if (o.toString().trim().length() > 0) return true;
		return false;
	}

	/**
	 * Blank gives false, "1" gives true and "0" gives false; any other text gives null.
	 */
	private static Boolean b(String s) {
		if (!given(s)) return false;
		if (s.equals("1")) return true;
		if (s.equals("0")) return false;
		return null;
	}

	/**
	 * Splits the seven-character field into three parts read by Card and passes them, in order, to
	 * the DateValue constructor.
	 */
	private static DateValue date(String v) {
		Card c = new Card(v);
		return new DateValue(c.v(1,2), c.v(3,1), c.v(4,4));
	}

	// Two-digit years: above 18 are 1900s, the rest 2000s
	private static int year(String year) {
		// Example: "18" gives 2018, "19" gives 1919, and "07" becomes 7 through i and gives 2007.
		int i = i(year);
		if (i > 18) return 1900 + i;
		return 2000 + i;
	}

	/**
	 * Returns null for null or blank text. Otherwise it strips leading zeros but keeps one digit,
	 * so "0045" gives 45 and "0000" gives 0. Non-numeric text throws NumberFormatException.
	 */
	private static Integer i(String s) {
		if (!given(s)) return null;
		s = s.trim();
		while (s.startsWith("0") && s.length() > 1) {
			s = s.substring(1, s.length());
		}
		return Integer.valueOf(s);
	}

	private static boolean given(String s) {
		if (s==null) return false;
		return !s.trim().isEmpty();
	}

	private static boolean given(Integer alkuTunti) {
		if (alkuTunti!=null) return true;
		return false;
	}

	/**
	 * Lets addToNotesIfGiven append notes to both counts and observations through the same two
	 * calls.
	 */
	private interface NotesContainer {
		String getNotes();
		void setNotes(String notes);
	}

}
