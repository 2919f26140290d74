package unnamed;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;

public class UdpSessionOpener {
	
	private final String host;
	private final int port;
	
	private SignalingClient client;
	
	public UdpSessionOpener(SignalingClient client, String sessionId,
			String deviceId, String relayHost, int relayPort) {
		super();
		this.sessionId = sessionId;
		this.deviceId = deviceId;
		this.host = relayHost;
		this.port = relayPort;
		this.client = client;
	}

	/**
	 * Returns the local port on success (including a reply that is not JSON), -2 for "BUSY", -3
	 * for "WAIT", and -1 for other states, an empty reply or an exception other than the
	 * CallStateException it throws.
	 */
	private int sendOpenRequest(int timeout, String openRequest) throws CallStateException {
		int rv = -1;
		DatagramSocket sock = null;
		try {
			if (-1 == localEndpointPort) {
				sock = new DatagramSocket(); 
			} else {
				sock = new DatagramSocket(localEndpointPort);
			}
			sock.connect(new InetSocketAddress(host, port));
			//wait for response up to the given timeout
			sock.setSoTimeout(timeout);
			byte[] data = openRequest.getBytes();
			sock.send(new DatagramPacket(data, data.length));
			// The bound port is kept so that later attempts reuse the same local endpoint.
			localEndpointPort = sock.getLocalPort();
			String response = receiveResponse(sock);
			if (null == response) {
				return rv;
			}
			// A 43-character reply that CallStateException matches is raised as that exception.
			if (43 == response.length()
					&& CallStateException.matches(response)) {
				throw new CallStateException(response);
			}
			JSONObject json = client.parseJson(response);
			if (json != null) {
				String operationResult = json.optString("state");
				if (null == operationResult
						|| 2 != operationResult.length()
						|| !operationResult.regionMatches(0, "OK", 0, 2) ) {
					
					if (null != operationResult 
						&& busyState.length() == operationResult.length()
						&& operationResult.regionMatches(0, busyState, 0, busyState.length())) {
						rv = -2;
						return rv;
					}
					if (null != operationResult
							&& waitState.length() == operationResult.length()
							&& operationResult.regionMatches(0, waitState, 0, waitState.length())) {
						rv = -3;
						return rv;
					}
					return rv;
				}
			}
			rv = sock.getLocalPort();

		} catch (CallStateException e) {
			throw e;
		} catch (Exception e) {
			logError(e);
		} finally {
			if (null != sock) {
				sock.close();
			}
		}
		return rv;
	}
	
	private String receiveResponse(DatagramSocket sock) throws IOException {
		byte[] buffer = new byte[2048];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		sock.receive(dp);
		int length = dp.getLength();
		// An empty datagram gives null; replies longer than 2048 bytes are cut off.
		String rv = (length == 0) ? null : new String(dp.getData(), 0, length);
		return rv;
	}
	
	private int localEndpointPort = -1;
	
	private final String sessionId;
	private final String deviceId;
	
	private final String busyState = "BUSY";
	private final String waitState = "WAIT";
	
	private String buildOpenMessage() {
		return new StringBuilder(120)
			.append("{\"ring\":{\"sessionid\" : \"")
				.append(sessionId)
				.append("\", \"req\": \"open\", \"deviceid\":\"")
				.append(deviceId)
				.append("\"}}")
				.toString();
	}
	
	/**
	 * Up to 15 attempts with a 7 s timeout each, and the first WAIT adds 10 more attempts once.
	 * BUSY returns -2 at once, and the relay's 43-character state notice is thrown as a
	 * CallStateException. When attempts run out, it returns -3 if WAIT was seen and -4 otherwise.
	 */
	public int openSession() throws CallStateException {
		int rv = -4;
		String openRequestMsg = buildOpenMessage();
		boolean isWaited = false;
		for (int i = 15 ; i > 0 ; --i) {
			rv = sendOpenRequest(7000, openRequestMsg);
			if (rv >= 0) {
				return rv;
			}
			if (-2 == rv) {
				rv = -2; //busy receipt
				return rv;
			}
			if (-3 == rv && !isWaited) {
				rv = -3; //hold
				isWaited = true;
				i += 10;
			}
		}
		if (isWaited) {
			rv = -3;
		} else {
			rv = -4;
		}
		return rv;
	}
	
	protected void logError(Exception e) {
		String message = (e != null) ? e.getMessage() : null;
		if (null != message) {
			Log.w("NW", message);
		} else if (null != e) { 
			Log.w("NW", e);
		} else {
			Log.w("NW", "null");
		}
		try {
			// The 200 ms pause spaces out retries after a failed attempt.
			Thread.sleep(200);
		} catch (InterruptedException e1) {
		}
	}

}
