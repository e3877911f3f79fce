/*
 * Runs the converter end to end in a child JVM and checks the JSON documents, data notes and
 * printed output it leaves behind. runExample starts StandInServer once and makes one run on the
 * unchanged example, whose Run record every test reads. Tests that probe bad input call run again
 * with one line of an example file altered, each time in a fresh temporary folder. run copies the
 * two example files, plants a stale.json, writes the token and register credentials taken from
 * stubs/data/access.properties, launches the program and collects what its output folder holds.
 * The server must be up before any run, because its random port goes into the URLs handed to the
 * program.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.laji.Conversion;
import fi.laji.CoordinateConverterProj4jImple;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program as users do, in a working folder laid out like stubs/run-example's, against the
 * stand-in server, and reads what it prints and saves.
 */
class LinjalaskentaToVihkoTest {

	private static final String COUNTS = "Linja1.txt";
	private static final String CARDS = "Linj_3C_ansi.txt";

	/**
	 * output holds stdout and stderr together; documents maps each .json file name to its parsed
	 * contents in a TreeMap, so the key order is sorted and tests can compare it to an ordered
	 * list; dataNotes stays null when no data notes file was written.
	 */
	private record Run(String output, Map<String, JSONObject> documents, List<String> files, String dataNotes) {
		/**
		 * Throws NullPointerException when the named document was not written in this run.
		 */
		JSONArray gatherings(String document) {
			return documents.get(document).getJSONArray("gatherings");
		}
	}

	private static HttpServer server;
	/**
	 * Made once and shared by all tests, which only read it.
	 */
	private static Run example;

	@BeforeAll
	static void runExample() throws Exception {
		server = StandInServer.start(new File("stubs/data"));
		// An empty search string with an empty replacement leaves the text unchanged, so this run
		// uses the example files exactly as they are.
		example = run(CARDS, "", "");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Runs the program on the example input with one line of the file changed.
	 */
	private static Run run(String file, String line, String changed) throws Exception {
		Path work = Files.createTempDirectory("linjalaskenta");
		// Path.resolve treats "C:/..." as a relative path where C: is not a drive, so the
		// Windows-style layout lands inside the temporary folder.
		Path input = Files.createDirectories(work.resolve("C:/git/example-dokkarit/Linjalaskenta/datat-2018"));
		for (String name : List.of(COUNTS, CARDS)) {
			// The cards file is decoded and written back as Cp1252, so unchanged lines keep their
			// bytes; the counts file uses UTF-8, as readAllLines does when
			// validatesRouteLengthsAndTimes reads it.
			Charset charset = name.equals(CARDS) ? Charset.forName("Cp1252") : StandardCharsets.UTF_8;
			String contents = Files.readString(Path.of("example", name), charset);
			Files.writeString(input.resolve(name), name.equals(file) ? contents.replace(line, changed) : contents, charset);
		}
		// Needed for the properties file written below. On a case-sensitive file system "C:" and
		// "c:" are two separate folders, and output is read only from the lowercase one.
		Files.createDirectories(work.resolve("C:/temp"));
		Path output = Files.createDirectories(work.resolve("c:/temp/linjalaskenta"));
		// savesDocumentsAndDataNotes expects a successful run to remove this file;
		// validatesRouteLengthsAndTimes expects it to remain when a run saves nothing.
		Files.writeString(output.resolve("stale.json"), "{}");
		Map<String, String> access = new TreeMap<>();
		// Every line must contain an "=": the text after a second "=" is dropped, and a line
		// without one throws.
		for (String l : Files.readAllLines(Path.of("stubs/data/access.properties"))) access.put(l.split("=")[0], l.split("=")[1]);
		// The same access.properties feeds StandInServer, so this token and the credentials below
		// match what the server checks: the token on /v0/ queries and basic auth on /register/.
		Files.writeString(work.resolve("c:/temp/token.txt"), access.get("token"));
		// The server listens on a port chosen at start, so the URL has to be built at run time.
		String url = "http://localhost:" + server.getAddress().getPort() + "/";
		Files.writeString(work.resolve("C:/temp/linjalaskentaToVihko.properties"), "url=" + url + "register/\nusername=" + access.get("username") + "\npassword=" + access.get("password") + "\n");

		// The child JVM gets this test's class path, so the program and every class it loads are
		// the ones compiled here. Merging stderr into the output lets tests find error messages in
		// Run.output.
		Process process = new ProcessBuilder("java", "-DlajiApiUrl=" + url + "v0/", "-cp", System.getProperty("java.class.path"), "LinjalaskentaToVihko")
				.directory(work.toFile()).redirectErrorStream(true).start();
		// Reading everything before waitFor keeps the child from blocking on a full pipe. The exit
		// code is not checked; a failed run shows only in its output and the files it leaves.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();

		Map<String, JSONObject> documents = new TreeMap<>();
		List<String> files = new ArrayList<>();
		String dataNotes = null;
		// If more than one file starts with "!datanotes_", the last one listed wins.
		for (File f : output.toFile().listFiles()) {
			files.add(f.getName());
			if (f.getName().endsWith(".json")) documents.put(f.getName(), new JSONObject(Files.readString(f.toPath())));
			if (f.getName().startsWith("!datanotes_")) dataNotes = Files.readString(f.toPath());
		}
		return new Run(printed, documents, files, dataNotes);
	}

	/**
	 * Gatherings with no "units" array add nothing, because optJSONArray returns null for them.
	 */
	private static List<JSONObject> units(Run run) {
		List<JSONObject> units = new ArrayList<>();
		for (JSONObject document : run.documents.values()) {
			for (Object gathering : document.getJSONArray("gatherings")) {
				JSONArray u = ((JSONObject) gathering).optJSONArray("units");
				if (u != null) for (Object unit : u) units.add((JSONObject) unit);
			}
		}
		return units;
	}

	@Test
	void parsesCountRows() {
		assertEquals(List.of("MNP.105_2018.json", "MNP.110_2018.json", "MNP.176_2018.json"), new ArrayList<>(example.documents.keySet()));
		JSONObject event = example.documents.get("MNP.105_2018.json").getJSONObject("gatheringEvent");
		assertEquals("2018-06-05", event.getString("dateBegin"));
		assertEquals("04:30", event.getString("timeStart"));
		assertEquals("07:15", event.getString("timeEnd"));
		assertTrue(event.getString("notes").startsWith("Sumuinen aamu; Vanha laskentanro: 18005;"), event.getString("notes"));
		assertTrue(event.getString("notes").contains("Laskettu myötäpäivään: Kyllä"));
		assertTrue(example.documents.get("MNP.110_2018.json").getJSONObject("gatheringEvent").getString("notes").contains("Laskettu myötäpäivään: Ei"));
		assertTrue(example.dataNotes.contains("Ohitettu rivi # Linjalaskennat 2018"));
	}

	@Test
	void parsesSegmentsAndObservations() {
		// Each entry reads "start-end habitat timeStart unitCount": "0-400 MK 04:35 4" spans 0 to
		// 400 m, starts at 04:35 and holds 4 units. Each segment starts where the previous one
		// ends, and the last ends at 2000, the length given in the data note checked in
		// validatesRouteLengthsAndTimes.
		assertEquals("[0-400 MK 04:35 4, 400-900 PE - 2, 900-1300 RA - 2, 1300-2000 MK - 2]", segments("MNP.105_2018.json"));
		// No meters on the END card: the route length closes the last segment. No habitat: the previous one's.
		assertEquals("[0-600 MK - 1, 600-1100 MK 05:05 1, 1100-1500 PE - 2]", segments("MNP.110_2018.json"));
		// The fourth unit of the first segment.
		JSONObject movedToOuter = example.gatherings("MNP.105_2018.json").getJSONObject(0).getJSONArray("units").getJSONObject(3);
		assertEquals("MY.lineTransectObsTypeFlyingOverhead", movedToOuter.getJSONObject("unitFact").getString("lineTransectObsType"));
		assertEquals("MY.lineTransectRouteFieldTypeOuter", movedToOuter.getJSONObject("unitFact").getString("lineTransectRouteFieldType"));
		assertTrue(example.dataNotes.contains("18005 havainnon 0 TURPHI koodin 4 takia sarka P->A"));
	}

	/**
	 * Prints "-" for a segment without timeStart.
	 */
	private static String segments(String document) {
		List<String> segments = new ArrayList<>();
		for (Object g : example.gatherings(document)) {
			JSONObject gathering = (JSONObject) g;
			JSONObject fact = gathering.getJSONObject("gatheringFact");
			segments.add(fact.getInt("lineTransectSegmentMetersStart") + "-" + fact.getInt("lineTransectSegmentMetersEnd") + " " + gathering.getString("habitatClassification")
					+ " " + gathering.optString("timeStart", "-") + " " + gathering.getJSONArray("units").length());
		}
		return segments.toString();
	}

	@Test
	void validatesRouteLengthsAndTimes() throws Exception {
		// The route length 2100 from the input is replaced by 2000, the end of the last segment,
		// 1300-2000.
		assertTrue(example.dataNotes.contains("Vaihdettu laskennan 18005 reitin pituus joka oli 2100 viimeisen pätkän metreiksi 2000"));
		// The fourth line of the counts file; characters 61 and 62 (0-based) are swapped for "22",
		// so the rest of the row stays as it was.
		String row = Files.readAllLines(Path.of("example", COUNTS)).get(3);
		Run lateHour = run(COUNTS, row, row.substring(0, 61) + "22" + row.substring(63));
		assertTrue(lateHour.output.contains("Epäkelpo tunti 22"), lateHour.output);
		// A bad hour stops all saving: no new document is written and the planted stale.json is
		// not removed.
		assertEquals(List.of("stale.json"), lateHour.files.stream().filter(f -> f.endsWith(".json")).toList());
	}

	@Test
	void laysSegmentsAlongNamedPlaces() {
		for (String name : example.documents.keySet()) {
			// The named place is the file name up to "_", e.g. "MNP.105_2018.json" gives
			// "MNP.105".
			assertEquals(name.substring(0, name.indexOf('_')), example.documents.get(name).getString("namedPlaceID"));
			double[] previousEnd = null;
			for (Object g : example.gatherings(name)) {
				JSONObject gathering = (JSONObject) g;
				assertEquals("LineString", gathering.getJSONObject("geometry").getString("type"));
				List<double[]> line = new ArrayList<>();
				for (Object c : gathering.getJSONObject("geometry").getJSONArray("coordinates")) {
					JSONArray lonLat = (JSONArray) c;
					// GeoJSON coordinates are [lon, lat], while DegreePoint takes latitude first,
					// hence index 1 before index 0.
					Conversion.Ykj ykj = new CoordinateConverterProj4jImple().convertFromWGS84(new fi.laji.DegreePoint(lonLat.getDouble(1), lonLat.getDouble(0))).getYkj();
					line.add(new double[] {ykj.getEasting(), ykj.getNorthing()});
				}
				double length = 0;
				// Sums the straight lengths between consecutive points in YKJ metres.
				for (int i = 1; i < line.size(); i++) length += Math.hypot(line.get(i)[0] - line.get(i - 1)[0], line.get(i)[1] - line.get(i - 1)[1]);
				JSONObject fact = gathering.getJSONObject("gatheringFact");
				// Within 10 m of the segment's meter span, e.g. 400 for 0-400.
				assertEquals(fact.getInt("lineTransectSegmentMetersEnd") - fact.getInt("lineTransectSegmentMetersStart"), length, 10, name);
				// Consecutive segments must join: each line starts within 0.01 m of where the
				// previous one ended.
				if (previousEnd != null) assertEquals(0, Math.hypot(previousEnd[0] - line.get(0)[0], previousEnd[1] - line.get(0)[1]), 0.01, name);
				previousEnd = line.get(line.size() - 1);
			}
		}
		JSONArray start = example.gatherings("MNP.176_2018.json").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
		// Checked to 1e-6 degrees, longitude first as stored.
		assertEquals(25.0169037, start.getDouble(0), 1e-6);
		assertEquals(63.0891490, start.getDouble(1), 1e-6);
	}

	@Test
	void replacesObserverSynonyms() {
		JSONObject document = example.documents.get("MNP.105_2018.json");
		assertEquals("lintuvaara:456", document.getString("editor"));
		assertEquals("lintuvaara:456", document.getString("creator"));
		assertEquals("[\"lintuvaara:456\"]", document.getJSONArray("editors").toString());
		assertEquals("[\"Meikäläinen, Matti\"]", document.getJSONObject("gatheringEvent").getJSONArray("leg").toString());
		assertEquals("lintuvaara:300", example.documents.get("MNP.176_2018.json").getString("editor"));
	}

	@Test
	void resolvesUnits() throws Exception {
		JSONArray gatherings = example.gatherings("MNP.105_2018.json");
		// Each string reads "obsType individualCount pairCount routeFieldType taxonID taxonName",
		// with "-" for a missing individual count.
		assertEquals("Song 1 1 Inner MX.34567 Parus major", unit(gatherings, 0, 0));
		assertEquals("FlockFlyingOverhead - 1 Outer MX.34028 Phylloscopus trochilus", unit(gatherings, 1, 0));
		assertEquals("FlockFlyingOverhead - 4 Outer MX.36355 Loxia sp.", unit(gatherings, 1, 1));
		assertEquals("SeenPair 2 1 Outer MX.32214 Anthus trivialis", unit(gatherings, 3, 0));
		assertEquals("Flock - 4 Outer MX.36237 Fringilla coelebs", unit(gatherings, 3, 1));

		// An unknown species code on one card line is reported, and that line's document (MNP.110)
		// is not written while the other two are.
		Run unknownTaxon = run(CARDS, "18010            PARMAJ2 P", "18010            PARMAX2 P");
		assertTrue(unknownTaxon.output.contains("Havainto [laji=PARMAX"), unknownTaxon.output);
		assertEquals(List.of("MNP.105_2018.json", "MNP.176_2018.json"), new ArrayList<>(unknownTaxon.documents.keySet()));
		// An unrecognised quality code likewise drops MNP.176 only.
		Run unknownLaatu = run(CARDS, "18076            FRICOE1 A", "18076            FRICOE3kA");
		assertTrue(unknownLaatu.output.contains("Unknown laatu 3k"), unknownLaatu.output);
		assertEquals(List.of("MNP.105_2018.json", "MNP.110_2018.json"), new ArrayList<>(unknownLaatu.documents.keySet()));
	}

	private static String unit(JSONArray gatherings, int gathering, int index) {
		JSONObject unit = gatherings.getJSONObject(gathering).getJSONArray("units").getJSONObject(index);
		JSONObject fact = unit.getJSONObject("unitFact");
		return fact.getString("lineTransectObsType").replace("MY.lineTransectObsType", "") + " " + unit.optString("individualCount", "-") + " " + unit.getInt("pairCount") + " "
				+ fact.getString("lineTransectRouteFieldType").replace("MY.lineTransectRouteFieldType", "") + " " + fact.getString("autocompleteSelectedTaxonID") + " "
				+ unit.getJSONArray("identifications").getJSONObject(0).getString("taxon");
	}

	@Test
	void savesDocumentsAndDataNotes() {
		assertFalse(example.files.contains("stale.json"));
		// Three documents plus the data notes file.
		assertEquals(4, example.files.size(), example.files.toString());
		assertNotNull(example.dataNotes);
	}

	@Test
	void printsUnitCount() {
		assertTrue(example.output.contains("Generated 3 documents, saving"));
		// The trailing newline keeps a count such as 12 from matching the start of 120.
		assertTrue(example.output.contains("Unit count " + units(example).size() + "\n"), example.output);
	}

}
