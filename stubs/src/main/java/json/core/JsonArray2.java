// Stand-in for the json.core library, which no registry serves: a JSON array with the members the
// suite calls, handing on to org.json.
package json.core;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArray2 {

	private final JSONArray array;

	JsonArray2(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JsonObject2 getObject(int index) throws JsonException {
		try {
			return new JsonObject2(array.getJSONObject(index));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
