// Stand-in for the json.core library, which no registry serves: the checked exception its callers
// declare and catch.
package json.core;

public class JsonException extends Exception {

	public JsonException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
