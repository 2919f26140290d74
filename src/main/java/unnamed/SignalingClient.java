/*
 * HTTP JSON client for a call-signaling server. It obtains device secrets; creates, updates,
 * confirms, polls and cancels call sessions; and posts call statistics. Requests go through
 * executeRequest or executeWithRetry, which add headers and the stored cookie, save any cookie the
 * reply sets, and on a 401 call refreshCookie and resend the same request object, up to three
 * sends in all. refreshCookie needs the per-device values that storeSecret saved. Replies come
 * back as strings, which parseResult and applySessionResponse turn into status codes and Session
 * objects; some server errors show an error notification.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ru.zalvolia.voice._Application;
import ru.zalvolia.voice.signaling.Session;

public class SignalingClient {
	/**
	 * Resolved once per instance through serverUrl, so a voice.server property set after
	 * construction does not affect this client.
	 */
	private final String SIGNALING_URL = serverUrl("https://signaling.voice.example");

	private static final int STATE_RESULT_OK = 0;
	private static final int STATE_RESULT_ERROR = 1;
	/**
	 * -255 covers both a missing reply and a non-JSON reply, so callers cannot tell the two apart
	 * from the status.
	 */
	private static final int STATE_CONNECTION_ERROR = -255;
	private static final int STATE_UNEXPECTED_ERROR = -256;

	/**
	 * Supplies the shared HTTP client, the per-id secure stores and the saved wmid, and serves as
	 * the Context for error notifications.
	 */
	private final _Application app;

	public SignalingClient(_Application app) {
		this.app = app;
	}

	/**
	 * The base address of every server the app calls: the system property "voice.server" when it
	 * is set (e.g. http://127.0.0.1:8080 for the stand-in on this machine), else the given one.
	 */
	public static String serverUrl(String defaultUrl) {
		return System.getProperty("voice.server", defaultUrl);
	}

	/**
	 * Turns a non-401 response into the returned string. A 404 or 400 body is returned even when
	 * it reports an error. A 500 returns null without reading the body and shows the notification.
	 * Any other code, 200 included, returns the body as is.
	 */
	private String handleStatus(String wmid, HttpUriRequest request, int retry, HttpResponse response, int statusCode) throws IOException {
		String rv = null;
		switch (statusCode) {
			case 404:
				{
					rv = EntityUtils.toString(response.getEntity());
					JSONObject json = parseJson(rv);
					// Example: a 404 body {"result":5} shows the notification, while {"result":7}
					// or a missing result (read as -1) does not; the body is returned either way.
					if (null != json && 5 == json.optInt("result", -1)) {
						// unable to init user
						resetSession(app);
					}
				}
			break;
			case 500:
			{
				resetSession(app);
			}
			break;
			case 400:
			{
				rv = EntityUtils.toString(response.getEntity());
				JSONObject json = parseJson(rv);
				if (json == null) {
					resetSession(app);
				}
			}
			break;
			case 401:
			{
				if (refreshCookie(app, wmid)) {
					rv = executeWithRetry(wmid, request, retry + 1); //retry request with new cookie
				}
			}
			break;
			default:
				rv = EntityUtils.toString(response.getEntity());
			break;
		}
		return rv;
	}
	
	/**
	 * Called from the failure paths in handleStatus and refreshCookie; it delegates entirely to
	 * NotificationHelper.
	 */
	private void resetSession(Context context) {
		NotificationHelper.showErrorNotification(context);
	}

	/**
	 * Sets result.session only when the state is OK and the body parsed. result.payload is always
	 * cleared afterwards, so callers cannot read it.
	 */
	private void applySessionResponse(String wmid, String response, SessionMessage result) {
		// parseResult fills status, requestId, message and payload, and the Session below is built
		// only from the payload it kept.
		parseResult(response, result);
		do {
			if (0 != result.status) {//call failed, unable to continue
				break;
			}
			JSONObject payload = result.payload;
			if (null == payload) {
				break;
			}
			// Missing fields fall back to defaults: sessionId and serverName to null, relayPort
			// and intsessid to 0, a1 to 1 and a2 to 4. So an OK reply without them still yields a
			// Session with a null host or id.
			String sessionId = payload.optString("sessionId", null);
			int port = payload.optInt("relayPort");
			long intsessid = payload.optLong("intsessid", 0);
			String host = payload.optString("serverName", null); //server address
			Session session = new Session(host, port, sessionId, wmid, intsessid); //connection data
			session.a1 = payload.optInt("a1", 1);
			session.a2 = payload.optInt("a2", 4);
			result.session = session;
		} while (false);
		result.payload = null; //release JSON object
	}
	
	/**
	 * Reads the cookie saved under key ZZX in this id's secure store. Returns null when the app
	 * has no store for the id or nothing was saved.
	 */
	private final String getCookie(String wmid) {
		String rv = null;
		MemoryBackedStore storage = app.getSecureStorage(wmid);
		if (storage != null) {
			rv = storage.getString("ZZX", null);
		}
		return rv;
	}
	
	/**
	 * Bodiless counterpart of executeRequest, used for GETs, with the same header, cookie and 401
	 * handling. It returns null once retry exceeds 2, on any Throwable, when the cookie refresh
	 * fails, or when handleStatus yields null.
	 */
	private String executeWithRetry(String wmid, HttpUriRequest request, int retry) {
		String rv = null;
		if (retry > 2) return rv;
		try {
			applyHeaders(wmid, request, retry);
			HttpResponse response = app
					.getHttpClient()
					.execute(request);
			// The cookie is saved before the status is checked, so a Set-Cookie on an error or 401
			// reply is kept too.
			storeCookieFromResponse(wmid, response);
			int statusCode = response.getStatusLine().getStatusCode();
			if (401 == statusCode) {
				EntityUtils.consume(response.getEntity()); // frees the connection for the refresh
				if (refreshCookie(app, wmid)) {
					rv = executeWithRetry(wmid, request, retry + 1); //retry request with new cookie
				}
			} else {
				rv = handleStatus(wmid, request, retry, response, statusCode);
			}
		} catch (Throwable e) {
			String errorMessage = e.getMessage();
			if (null != errorMessage) {
				Log.e("Signalling", errorMessage);
			}
		}
		return rv;
	}

	/**
	 * When the app has no secure store for this id, the cookie is dropped without notice.
	 */
	private final void setCookie(String wmid, String value) {
		MemoryBackedStore storage = app.getSecureStorage(wmid);
		if (storage != null) {
			storage.putIfChanged("ZZX", value, false);
		}
	}
	
	/**
	 * Posts the user wmid and the temporary device id, code and id to /get, using randomWMID's
	 * cookie store. A reply that is not JSON gives -1, and a JSON reply is handed to storeSecret,
	 * whose code is returned.
	 */
	public int requestAccess(Context context, String wmid, String randomWMID, String uniqueID, String initID) {
		int rv = 0;
		String body =
				new StringBuilder(256)
						.append("{\"user\": {\"wmid\":\"")
						.append(wmid)
						.append('"')
						.append('}')
						.append(',')
						.append("\"secret\": {\"tmp_device_id\":\"")
						.append(randomWMID)
						.append("\", \"code\":\"")
						.append(initID)
						.append("\", \"id\": \"")
						.append(uniqueID)
						.append('"')
						.append('}')
						.append('}')
						.toString();
		String result = executeRequest(randomWMID, new HttpPost(SIGNALING_URL + "/get"), body, 0);
		if (result != null) {
			JSONObject json = parseJson(result);
			rv = -1;
			if (null != json) {
				rv = storeSecret(wmid, json);
			}
		}
		return rv;
	}

	/**
	 * Maps the polled state to 0 for open and 1 for close, with -1 for anything else.
	 * regionMatches compares the first len characters of each word, so any prefix matches: "op"
	 * counts as open, "clo" as close, an empty string as open, and "opened" is too long to match
	 * either.
	 */
	public int checkSessionState(String wmid, String sessionId) {
		int rv = -1;
		JSONObject state = getSessionState(wmid, sessionId, null);
		if (null != state) {
			String sessionState = state.optString("session_state", null);
			if (null != sessionState) {
				int len = sessionState.length();
				if ("open".regionMatches(0, sessionState, 0, len) ) {
					rv = 0;
				} else if ("close".regionMatches(0, sessionState, 0, len)) {
					rv = 1;
				}
			}
		}
		return rv;
	}
	
	/**
	 * Acts only when state is exactly OK, and then only if secret carries deviceid, key, iv and
	 * ver. It saves the wmid and device id app-wide, stores key and iv in the device id's secure
	 * store and records the device. Returns 0 only when that store exists, and -1 when a field is
	 * missing; for any other state it returns the JSON result, which defaults to -1.
	 */
	public int storeSecret(String wmid, JSONObject json) {
		int rv = -1;
		String operationResult = json.optString("state");
		if (null != operationResult
				&& 2 == operationResult.length()
				&& operationResult.regionMatches(0, "OK", 0, 2)) {
			JSONObject secret = json.optJSONObject("secret");
			String defZcx = null;
			String defIrnj = null;
			String defTrnh = null;
			String ver = null;

			do {
				if (null == secret) {
					break;
				}
				defZcx = secret.optString("deviceid", null);
				if (null == defZcx) {
					break;
				}
				defIrnj = secret.optString("key", null);
				if (null == defIrnj) {
					break;
				}
				defTrnh = secret.optString("iv", null);
				if (null == defTrnh) {
					break;
				}
				ver = secret.optString("ver", null);
				if (null == ver) {
					break;
				}
				app.saveWmid(wmid);
				app.saveZcx(defZcx); // Save ZCX value
				EncryptedPreferences settings = app.getSecureStorage(defZcx);
				if (settings != null) {
					settings.putString("ZCX", defZcx);
					settings.putString("irnj", defIrnj);
					settings.putString("trnh", defTrnh);
					// An empty cookie makes applyHeaders send no Cookie header until a reply or
					// refreshCookie saves a new one.
					settings.putString("ZZX", "");
					StoreProvider.getStore(app).saveDevice(defZcx, wmid, ver);
					rv = 0;
				}
			} while (false);
		} else {
			rv = json.optInt("result", -1);
		}
		// Return common result
		return rv;
	}
	
	/**
	 * Reduces the locale to two values: en stays en, and any other language, such as de, is sent
	 * as ru.
	 */
	public final String getLanguageCode() {
		String lang = Locale.getDefault().getLanguage();
		if (!"en".equals(lang)) {
			lang = "ru";
		}
		return lang;
	}
	
	/**
	 * initiates call request
	 * @param speed - upload speed evaluation
	 * @param wmid - caller wmid
	 * @param isPrimary - opener role
	 * @return server response
	 */
	public String issueCall(float speed, String wmid, String deviceId, String sessionId, boolean isPrimary) {
		// Only a secondary opener sends a role, scnd; the primary sends an empty role string.
		String role = "";
		if (!isPrimary) {
			role = "scnd";
		}
		// Sent under deviceId's cookie store. The speed float is written in its plain text form,
		// e.g. 1.5, and the raw reply or null is returned.
		return executeRequest(deviceId,
				new HttpPost(SIGNALING_URL + "/issue"),
				new StringBuilder(256)
						.append("{\"sessionid\":\"")
						.append(sessionId)
						.append('"')
						.append(',')
						.append("\"ring\": {\"speed\":\"")
						.append(speed)
						.append("\",\"deviceid\":\"")
						.append(deviceId)
						.append("\",\"wmid\":\"")
						.append(wmid)
						.append("\",\"version\":\"")
						.append("104")
						.append("\",\"role\":\"")
						.append(role)
						.append('"')
						.append('}')
						.append('}')
						.toString(), 0);
	}
	
	/**
	 * Posts one statistics record to /stats, with every value quoted as a string, under deviceId's
	 * cookie store. A last value of true marks sessionend.
	 */
	public String sendStats(String deviceId, int algorithm, int keyLength, float enc,
			float dec, long meanRT, String deviceName, float cpu, boolean last) {
		StringBuilder param = new StringBuilder(256)
				.append("{\"sessionid\":\"")
				.append(meanRT)
				.append("\",\"deviceid\":\"")
				.append(deviceId)
				.append("\",\"data\": {\"algorithm\":\"")
				.append(algorithm)
				.append("\",\"keylength\":\"")
				.append(keyLength)
				.append("\",\"encode\":\"");
		// Positive timings are formatted with six decimals in Locale.US so the separator is always
		// a dot, e.g. 0.0125 becomes 0.012500. Zero or negative values are written as 0.
		if (enc > 0) {
			param.append(String.format(Locale.US, "%.6f", enc));
		} else {
			param.append('0');
		}
		param.append("\",\"decode\":\"");
		if (dec > 0) {
			param.append(String.format(Locale.US, "%.6f", dec));
		} else {
			param.append('0');
		}
		// The ternary has type float, so a positive cpu appears as e.g. 12.5, and zero or less is
		// written as 0.0 rather than 0.
		param.append("\",\"cpu\":\"")
			.append(cpu > 0 ? cpu : 0)
			.append("\",\"sessionend\":\"").append(last ? "true" : "false")
			.append("\",\"devicename\":\"").append(deviceName)
			.append('"')
			.append('}')
			.append('}');
		return executeRequest(deviceId,
				new HttpPost(SIGNALING_URL + "/stats"),
				param.toString(), 0);
	}
	
	/**
	 * Sends a request with a JSON body. The entity is attached only on the first attempt, and the
	 * recursive retries resend the same request object with its Cookie header replaced. Once retry
	 * exceeds 2 nothing is sent, so there are at most three sends.
	 */
	public String executeRequest(String wmid, HttpEntityEnclosingRequestBase request, String jsonBody, int retry) {
		String rv = null; 
		if (retry > 2) return rv;
		try {
			applyHeaders(wmid, request, retry);
			if (null != jsonBody && 0 == retry) {
				// getBytes uses the platform default charset.
				request.setEntity(new ByteArrayEntity(jsonBody.getBytes()));
			}
			HttpResponse response = app
					.getHttpClient()
					.execute(request);
			storeCookieFromResponse(wmid, response);
			int statusCode = response.getStatusLine().getStatusCode();
			if (401 == statusCode) {
				EntityUtils.consume(response.getEntity()); // frees the connection for the refresh
				if (refreshCookie(app, wmid)) {
					rv = executeRequest(wmid, request, jsonBody, retry + 1); //retry request with new cookie
				}
			} else {
				rv = handleStatus(wmid, request, retry, response, statusCode);
			}
		} catch (Throwable e) {
			String errorMessage = e.getMessage();
			if (null != errorMessage) {
				Log.e("Signalling", errorMessage);
			}
		}
		return rv;
	}
	
	/**
	 * Returns null instead of throwing for any input that fails to parse, null included. Callers
	 * treat null as a missing or non-JSON reply.
	 */
	public JSONObject parseJson(String stringToParse) {
		JSONObject rv = null;
		try {
			rv = new JSONObject(stringToParse);
		} catch(Exception e) {
			//stub - no logging and handling for now
		}
		return rv;
	}
	
	/**
	 * cancels call in progress
	 * @param sessionId
	 */
	public ServerResponse cancelCall(String wmid, String sessionId, String deviceId, boolean networkError) {
		// Returns null without sending when sessionId or deviceId is null. Otherwise it always
		// returns a ServerResponse, whose status is -255 when no usable reply arrived.
		ServerResponse rv = null;
		do {
			if (null == sessionId || null == deviceId) {
				break;
			}
			String url = SIGNALING_URL + "/cancel/" + sessionId;
			StringBuilder request = new StringBuilder(256)
					.append("{\"ring\": {\"wmid\":\"")
					.append(wmid)
					.append("\", \"deviceid\": \"")
					.append(deviceId)
					.append("\", \"network_error\": \"")
					.append(networkError ? "true" : "false")
					.append('"')
					.append('}')
					.append(',');
			request.append("\"auth\": {\"ticket\":\"")
					.append("")
					.append('"')
					.append('}')
					.append('}')
					.toString();
			// PUT to /cancel/ followed by the session id, using deviceId's cookie store like the
			// other call requests.
			String response = executeRequest(deviceId, new HttpPut(url), request.toString(), 0);
			rv = new ServerResponse();
			parseResult(response, rv);
		} while (false);
		
		return rv;
	}
	
	/**
	 * The returned SessionMessage always exists, and it carries a Session only when the reply
	 * state was OK.
	 */
	public SessionMessage createSession(String wmid, String companionWmid, String deviceId) {
		String url = SIGNALING_URL + "/session";
		StringBuilder request = new StringBuilder(256)
				.append("{\"ring\": {\"wmid\":\"")
				.append(wmid)
				.append("\",\"wmidto\":\"")
				.append(companionWmid)
				.append("\",\"deviceid\":\"")
				.append(deviceId)
				.append("\",\"lang\":\"")
				.append(getLanguageCode())
				.append('"')
				.append('}')
				.append(',');
		request.append("\"auth\": {\"ticket\":\"")
				.append("")
				.append('"')
				.append('}')
				.append('}')
				.toString();
		String sessionMsg = executeRequest(deviceId, new HttpPost(url), request.toString(), 0); //request session id
		SessionMessage rv = new SessionMessage();
		applySessionResponse(wmid, sessionMsg, rv);
		return rv;
	}

	/**
	 * Only the second Set-Cookie header is saved; a reply with zero or one such header leaves the
	 * stored cookie unchanged.
	 */
	protected void storeCookieFromResponse(String wmid, HttpResponse response) {
		Header[] cookies = response.getHeaders("Set-Cookie");
		if (cookies != null && cookies.length > 1) { 
			setCookie(wmid, cookies[1].getValue());
		}
	}

	/**
	 * On the first try, Content-Type is set and Accept and Cookie are added. On retries the Cookie
	 * header is replaced with setHeader, so the refreshed cookie overrides the old one on the
	 * reused request instead of being appended. A missing or empty cookie sends no Cookie header.
	 */
	protected void applyHeaders(String wmid, HttpUriRequest request, int retry) {
		if (0 == retry) {
			request.setHeader("Content-Type", "application/json");
			request.addHeader("Accept", "application/json");
		}
		String cookie = getCookie(wmid);
		if (cookie != null && 0 != cookie.length()) {
			if (0 == retry) {
				request.addHeader("Cookie", cookie);
			} else {
				request.setHeader("Cookie", cookie);
			}
		}
	}

	/**
	 * Status is -255 for no response or non-JSON, 0 when state starts with "OK", 1 when it starts
	 * with "ERROR", and -256 otherwise. requestId (the "result") defaults to 0.
	 */
	public void parseResult(String rawResponse, ServerResponse result) {
		if (null == rawResponse) {
			result.status = STATE_CONNECTION_ERROR;
			return;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(rawResponse);
		} catch(Exception e) {
			//stub - no logging and handling for now
		}
		if (null == json) {
			result.status = STATE_CONNECTION_ERROR;
			return;
		}
		result.payload = json;
		String operationResult = json.optString("state");
		// optString yields an empty string when state is missing, so that case ends as -256 rather
		// than throwing.
		if (operationResult.regionMatches(0, "OK", 0, "OK".length())) {
			result.status = STATE_RESULT_OK;
		} else if (operationResult.regionMatches(0, "ERROR", 0, "ERROR".length())) {
			result.status = STATE_RESULT_ERROR;
		} else {
			result.status = STATE_UNEXPECTED_ERROR;
		}
		result.requestId = json.optInt("result", 0);
		result.message = json.optString("desc");
	}
	
	/**
	 * Gets a new cookie for passedWmid's store by posting a voiceauth value. That value is a token
	 * run through ConfigCrypto.processBytes with the stored irnj and trnh values. Returns true
	 * only when a 200 reply carried a Set-Cookie value, which is then saved.
	 */
	protected boolean refreshCookie(Context context, String passedWmid) {
		boolean rv = true;
		// Example: device id d1 and app wmid w1 at Unix time 1000 seconds give the token
		// d1|w1|1000.
		String token = passedWmid + "|" + app.getWmid() + "|" + System.currentTimeMillis()/1000;
		byte[] encrypted = null;
		String voiceAuth = null;
		MemoryBackedStore storage = app.getSecureStorage(passedWmid);
		String defIrnj = storage.getString("irnj", null);
		String defTrnh = storage.getString("trnh", null);
		try {
			// An irnj of 30 or more characters contributes characters 5 to 28, 24 in all; a
			// shorter one passes an empty string. A null irnj throws inside this try, which shows
			// the notification and returns false.
			encrypted = ConfigCrypto.processBytes(
					defIrnj.length() > 29 ? defIrnj.substring(5, 29) : "",
					Base64Codec.decode(defTrnh, 0),
					token.getBytes(), true);
			voiceAuth = Base64Codec.encodeToString(encrypted, 0);
		} catch (Throwable thr) {
			resetSession(app);
			return false;
		}
		
		StringBuilder request = new StringBuilder(128)
			.append("{\"auth\": {\"voiceauth\":\"")
			.append(voiceAuth)
			.append("\",\"deviceid\":\"")
			.append(passedWmid)
			.append('"')
			.append('}') // terminates auth object
			.append('}');

		HttpPost post = new HttpPost(SIGNALING_URL + "/cookie");
		post.setHeader("Content-Type", "application/json");
		post.addHeader("Accept", "application/json");
		post.setEntity(new ByteArrayEntity(request.toString().getBytes()));
		// Up to three sends of the same POST. An exception, a 200 without Set-Cookie, or any
		// status other than 200, 401 and 500 moves on to the next try.
		int i = 0;
		for ( ; i < 3 ; ++i) {
			try {
				// Ensures that no try carries a Cookie header.
				post.removeHeaders("Cookie");
				HttpResponse response = app
						.getHttpClient()
						.execute(post);
				Header[] setCookie = response.getHeaders("Set-Cookie");
				String value = null;
				if (null != setCookie && setCookie.length > 0) {
					// Unlike storeCookieFromResponse, this takes the first Set-Cookie header.
					value = setCookie[0].getValue();
				}
				int lastCode = response.getStatusLine().getStatusCode();
				// A 500 body is left for the branch below to read as JSON; every other body is
				// consumed so the connection can be reused.
				if (500 != lastCode) {
					EntityUtils.consume(response.getEntity());
				}
				if (200 == lastCode && value != null) {
					setCookie(passedWmid, value);
					break;//exiting for loop
				}
				else if (401 == lastCode) {
					//else if it is 401 - error
					resetSession(context);
					rv = false;
					break;
				} else if (500 == lastCode) {
					String rawResponse = EntityUtils.toString(response.getEntity());
					JSONObject json = parseJson(rawResponse);
					// Example: a 500 body with result 35 shows the notification; any other 500
					// just fails the refresh.
					if (null != json && 35 == json.optInt("result", -1)) {
						resetSession(context);
					}
					rv = false;
					break;
				}
			} catch (Throwable e) {
			}
		}
		// i reaches 3 only when no try broke out of the loop, meaning every attempt threw or got
		// an unhandled status.
		if (i >= 3) {
			// all attempts failed
			rv = false;
		}
		return rv;
	}


	
	/**
	 * Confirms call by caller
	 * @param sessionId
	 */
	public String confirmCall(String wmid, String sessionId) {
		// A GET with no body, so it goes through executeWithRetry and returns the raw reply or
		// null.
		String url = SIGNALING_URL + "/confirm/" + sessionId;
		return executeWithRetry(wmid, new HttpGet(url), 0);
	}
	
	/**
	 * PUT to /session/ followed by the session id, with the same body shape as cancelCall, parsed
	 * like createSession into a SessionMessage.
	 */
	public SessionMessage updateSession(String sessionId, String wmid, String deviceId) {
		String url = SIGNALING_URL + "/session/" + sessionId;
		String request = new StringBuilder(256)
				.append("{\"ring\": {\"wmid\":\"")
				.append(wmid)
				.append("\", \"deviceid\": \"")
				.append(deviceId)
				.append('"')
				.append('}')
				.append(',')
			.append("\"auth\": {\"ticket\":\"")
				.append("")
				.append('"')
				.append('}')
				.append('}')
				.toString();
		String sessionMsg = executeRequest(deviceId, new HttpPut(url), request.toString(), 0);
		SessionMessage rv = new SessionMessage();
		applySessionResponse(wmid, sessionMsg, rv);
		return rv;
	}
	
	/**
	 * cancels call in progress via POST
	 * @param sessionId
	 */
	public ServerResponse cancelCallPost(String wmid, String sessionId, String deviceId) {
		// Like cancelCall, but it POSTs and sends no network_error field, and only a null
		// sessionId skips the request; a null deviceId is written into the body as the text null.
		ServerResponse rv = null;
		do {
			if (null == sessionId) {
				break;
			}
			String url = SIGNALING_URL + "/cancel/" + sessionId;
			String request = new StringBuilder(256)
					.append("{\"ring\": {\"wmid\":\"")
					.append(wmid)
					.append("\", \"deviceid\": \"")
					.append(deviceId)
					.append('"')
					.append('}')
					.append(',')
						.append("\"auth\": {\"ticket\":\"")
					.append("")
					.append('"')
					.append('}')
					.append('}')
					.toString();
			String result = executeRequest(deviceId, new HttpPost(url), request.toString(), 0);
			rv = new ServerResponse();
			parseResult(result, rv);
		} while (false);
		
		return rv;
	}
	
	/**
	 * The URL is /state/ plus the session id, with params appended verbatim when non-empty, so
	 * params must carry its own separator, e.g. ?x=1.
	 */
	public JSONObject getSessionState(String wmid, String sessionid,
			String params) {
		StringBuilder rv = new StringBuilder(128); 
		rv.append(SIGNALING_URL)
			.append("/state/")
			.append(sessionid);
		if (!TextUtils.isEmpty(params)) {
			rv.append(params);
		}
		String url = rv.toString();
		String result = null;
		// Up to three rounds, each with a fresh HttpGet and up to three sends of its own. The loop
		// stops at the first non-null body, and that body is parsed, or null is returned.
		for (int i = 0 ; i < 3 ; ++i) {
			result = executeWithRetry(wmid, new HttpGet(url), 0);
			if (null != result) {
				break;
			}
		}
		return parseJson(result);
	}

}
