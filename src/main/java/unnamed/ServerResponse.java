/*
 * Mutable holder of a request id, status, message and JSON payload; requestId starts at -1.
 */
package unnamed;

import org.json.JSONObject;

public class ServerResponse {

	public int requestId = -1;

	public int status;

	public String message;

	public JSONObject payload;

}
