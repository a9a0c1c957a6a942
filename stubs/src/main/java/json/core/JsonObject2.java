// Stand-in for the json.core library, which no registry serves: a JSON object with the members the
// suite calls, handing on to org.json.
package json.core;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject2 {

	final JSONObject object;

	public JsonObject2() {
		this(new JSONObject());
	}

	public JsonObject2(String text) throws JsonException {
		try {
			this.object = new JSONObject(text);
		} catch (JSONException | NullPointerException e) {
			throw new JsonException(e);
		}
	}

	JsonObject2(JSONObject object) {
		this.object = object;
	}

	public JsonObject2 put(String key, Object value) throws JsonException {
		try {
			object.put(key, value);
			return this;
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public String getString(String key) throws JsonException {
		try {
			return String.valueOf(object.get(key));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public int getInt(String key) throws JsonException {
		try {
			return object.getInt(key);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public JsonArray2 getArray(String key) throws JsonException {
		try {
			return new JsonArray2(object.getJSONArray(key));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
