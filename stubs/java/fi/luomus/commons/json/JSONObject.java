// Stand-in for a library class that can't be had here: only the members LinjalaskentaToVihko calls.
package fi.luomus.commons.json;

/**
 * A JSON object on org.json. The setters return the object for chaining; a null value leaves the
 * key out.
 */
public class JSONObject {

	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String json) {
		this(new org.json.JSONObject(json));
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public JSONObject setString(String key, String value) {
		json.put(key, value);
		return this;
	}

	public JSONObject setBoolean(String key, boolean value) {
		json.put(key, value);
		return this;
	}

	public JSONObject setInteger(String key, Integer value) {
		json.put(key, value);
		return this;
	}

	public JSONObject setObject(String key, JSONObject value) {
		json.put(key, value.json);
		return this;
	}

	public JSONObject setArray(String key, JSONArray value) {
		json.put(key, value.json);
		return this;
	}

	public String getString(String key) {
		return json.getString(key);
	}

	public JSONObject getObject(String key) {
		return new JSONObject(json.getJSONObject(key));
	}

	/**
	 * An absent array is created and kept, so that it can be appended to.
	 */
	public JSONArray getArray(String key) {
		if (!json.has(key)) json.put(key, new org.json.JSONArray());
		return new JSONArray(json.getJSONArray(key));
	}

	@Override
	public String toString() {
		return json.toString();
	}

}
