// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array on org.json. The append methods return the array for chaining.
 */
public class JSONArray {

	final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String json) {
		this(new org.json.JSONArray(json));
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public JSONArray appendString(String value) {
		json.put(value);
		return this;
	}

	public JSONArray appendObject(JSONObject value) {
		json.put(value.json);
		return this;
	}

	public JSONArray appendArray(JSONArray value) {
		json.put(value.json);
		return this;
	}

	public JSONArray appendDouble(double value) {
		json.put(value);
		return this;
	}

	public List<JSONObject> iterateAsObject() {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) list.add(new JSONObject(json.getJSONObject(i)));
		return list;
	}

	public List<JSONArray> iterateAsArray() {
		List<JSONArray> list = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) list.add(new JSONArray(json.getJSONArray(i)));
		return list;
	}

	public List<Double> iterateAsDouble() {
		List<Double> list = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) list.add(json.getDouble(i));
		return list;
	}

	public Iterator<String> iterator() {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) list.add(json.getString(i));
		return list.iterator();
	}

	public int size() {
		return json.length();
	}

}
