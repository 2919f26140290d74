package unnamed;

import org.json.JSONObject;

public class Message2 {

	/**
	 * Starts at -1; the other fields keep Java defaults until set.
	 */
	public int requestId = -1;

	public int status;

	public String message;

	public JSONObject payload;

}
