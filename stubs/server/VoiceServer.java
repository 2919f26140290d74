/*
 * Stand-in for the signaling server and its UDP relay, JDK only, state in memory.
 *
 *   java stubs/server/VoiceServer.java [port]      (default 8080; the relay takes the same UDP
 *                                                  port when it is free)
 *
 * and start the app with -Dvoice.server=http://127.0.0.1:<port> (SignalingClient.serverUrl).
 * Tests start it in-process: VoiceServer.start(0) ... stop().
 *
 * HTTP (JSON in and out, the forms SignalingClient writes and reads):
 *   POST /get              register a device for a WMID: its secret (deviceid, key, iv, ver)
 *   POST /cookie           check voiceauth (DESede/CBC of "deviceid|wmid|seconds" with the
 *                          device's key and iv) and set the cookie; every call below needs it (401)
 *   POST /session          create a session from ring.wmid to ring.wmidto (404/result 404 when
 *                          no device is registered for wmidto): sessionId, serverName, relayPort,
 *                          intsessid, a1, a2
 *   PUT  /session/{id}     accept it (result 100 when another device accepted it already)
 *   GET  /state/{id}       session_state open|close; ?type=acknowledgement adds "confirmed"
 *   PUT|POST /cancel/{id}  close it (a phone waiting alone at the relay is told BUSY, the two
 *                          phones of a running call the 43-byte hang-up notice)
 *   GET  /confirm/{id}, POST /issue, POST /stats   recorded
 * Without a cookie:
 *   GET  /speed            1024 bytes for CallThread.measureSpeed
 *   GET  /open/avatar.aspx?t=src&s=..&w=..   the address of the avatar image, then
 *   GET  /avatar/{w}.png   a small generated image
 *   GET  /calls/{wmid}     the open sessions no device has accepted yet for that WMID, in place
 *                          of the host's push: sessions[{sessionId, wmid, deviceid, intsessid}]
 * UDP relay: {"ring":{"sessionid":..,"req":"open",..}} from the session's two phones is answered
 * {"state":"OK"} once both came (a phone that comes alone is told {"state":"WAIT"} once, then hears
 * nothing until the other comes; a closed session answers BUSY); every other datagram goes to the
 * other phone of its session.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class VoiceServer implements HttpHandler, Runnable {
	private static final String OK = "{\"state\":\"OK\"}";
	private static final String WAIT = "{\"state\":\"WAIT\"}";

	static final class Device {
		final String id, wmid, key, iv;

		Device(String id, String wmid, String key, String iv) {
			this.id = id;
			this.wmid = wmid;
			this.key = key;
			this.iv = iv;
		}
	}

	static final class Call {
		final String id, wmid, wmidTo, device;
		final long statsId;
		volatile boolean open = true, confirmed;
		volatile String acceptor;
		final List<SocketAddress> ends = new ArrayList<>();

		Call(String id, String wmid, String wmidTo, String device, long statsId) {
			this.id = id;
			this.wmid = wmid;
			this.wmidTo = wmidTo;
			this.device = device;
			this.statsId = statsId;
		}
	}

	private final HttpServer http;
	private final DatagramSocket relay;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "VoiceServer");
		t.setDaemon(true);
		return t;
	});
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong counter = new AtomicLong();
	private final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final Map<String, String> cookies = new ConcurrentHashMap<>(); // cookie -> device id
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final Map<SocketAddress, Call> relayEnds = new ConcurrentHashMap<>();
	/** Every report received (/issue, /stats, /confirm, /cancel), as "op device body". */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
	boolean log;

	private VoiceServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		DatagramSocket udp;
		try {
			udp = new DatagramSocket(http.getAddress().getPort());
		} catch (SocketException busy) {
			udp = new DatagramSocket(0);
		}
		relay = udp;
		http.createContext("/", this);
		http.setExecutor(pool);
	}

	public static VoiceServer start(int port) throws IOException {
		VoiceServer server = new VoiceServer(port);
		server.http.start();
		server.pool.execute(server);
		return server;
	}

	public static void main(String[] args) throws IOException {
		VoiceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.log = true;
		System.out.println("VoiceServer " + server.url() + " relay udp " + server.relayPort()
				+ "; start the app with -Dvoice.server=" + server.url());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int relayPort() {
		return relay.getLocalPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		relay.close();
		pool.shutdownNow();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		String op = path.length > 1 ? path[1] : "";
		String arg = path.length > 2 ? path[2] : null;
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			switch (op) {
				case "get":
					register(ex, body);
					return;
				case "cookie":
					cookie(ex, body);
					return;
				case "speed":
					byte[] block = new byte[1024];
					random.nextBytes(block);
					send(ex, 200, block, "application/octet-stream");
					return;
				case "open":
					avatarAddress(ex);
					return;
				case "avatar":
					avatar(ex, arg);
					return;
				case "calls":
					waiting(ex, arg);
					return;
			}
			String device = cookieDevice(ex);
			if (device == null) {
				json(ex, 401, "{\"state\":\"ERROR\",\"desc\":\"no cookie\"}");
				return;
			}
			Call call = arg == null ? null : calls.get(arg);
			if ("session".equals(op) && arg == null) {
				create(ex, body, device);
			} else if ("issue".equals(op) || "stats".equals(op)) {
				reports.add(op + " " + device + " " + body);
				json(ex, 200, OK);
			} else if (call == null) {
				json(ex, 404, "{\"state\":\"ERROR\",\"result\":404,\"desc\":\"no such session\"}");
			} else if ("session".equals(op)) {
				accept(ex, call, device);
			} else if ("state".equals(op)) {
				String ack = "type=acknowledgement".equals(ex.getRequestURI().getQuery())
						? ",\"confirmed\":\"" + call.confirmed + "\"" : "";
				json(ex, 200, "{\"state\":\"OK\",\"session_state\":\"" + (call.open ? "open" : "close") + "\"" + ack + "}");
			} else if ("cancel".equals(op)) {
				cancel(call);
				reports.add(op + " " + device + " " + call.id + " " + body);
				json(ex, 200, OK);
			} else if ("confirm".equals(op)) {
				call.confirmed = true;
				reports.add(op + " " + device + " " + call.id);
				json(ex, 200, OK);
			} else {
				json(ex, 404, "{\"state\":\"ERROR\",\"result\":404}");
			}
		} catch (Exception e) {
			json(ex, 500, "{\"state\":\"ERROR\",\"desc\":\"" + e + "\"}");
		}
	}

	private void register(HttpExchange ex, String body) throws IOException {
		String wmid = field(body, "wmid");
		if (wmid == null || wmid.isEmpty()) {
			json(ex, 400, "{\"state\":\"ERROR\",\"result\":2,\"desc\":\"no wmid\"}");
			return;
		}
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		Device d = new Device("D" + token(8), wmid, token(20), Base64.getEncoder().encodeToString(iv));
		devices.put(d.id, d);
		json(ex, 200, "{\"state\":\"OK\",\"secret\":{\"deviceid\":\"" + d.id + "\",\"key\":\"" + d.key
				+ "\",\"iv\":\"" + d.iv + "\",\"ver\":\"1\"}}");
	}

	/** voiceauth is "deviceid|wmid|seconds" as ConfigCrypto.processBytes encrypts it. */
	private void cookie(HttpExchange ex, String body) throws IOException {
		Device d = devices.get(String.valueOf(field(body, "deviceid")));
		String auth = field(body, "voiceauth");
		String[] token = null;
		if (d != null && auth != null) {
			try {
				Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(d.key.substring(5, 29).getBytes(), "DESede"),
						new IvParameterSpec(Base64.getDecoder().decode(d.iv)));
				token = new String(cipher.doFinal(Base64.getMimeDecoder().decode(auth))).split("\\|");
			} catch (Exception e) {
				token = null;
			}
		}
		if (token == null || token.length != 3 || !d.id.equals(token[0]) || !d.wmid.equals(token[1])
				|| Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(token[2])) > 300) {
			json(ex, 401, "{\"state\":\"ERROR\",\"result\":1,\"desc\":\"bad voiceauth\"}");
			return;
		}
		String value = token(16);
		cookies.put(value, d.id);
		ex.getResponseHeaders().add("Set-Cookie", "vsid=" + value + "; Path=/");
		json(ex, 200, OK);
	}

	private void create(HttpExchange ex, String body, String device) throws IOException {
		String wmid = field(body, "wmid");
		String to = field(body, "wmidto");
		boolean known = false;
		for (Device d : devices.values()) {
			known |= d.wmid.equals(to);
		}
		if (!known) {
			json(ex, 404, "{\"state\":\"OK\",\"result\":404,\"desc\":\"not found\"}");
			return;
		}
		Call call = new Call(token(8), wmid, to, device, counter.incrementAndGet());
		calls.put(call.id, call);
		json(ex, 200, sessionJson(ex, call, 0));
	}

	private void accept(HttpExchange ex, Call call, String device) throws IOException {
		if (!call.open) {
			json(ex, 200, "{\"state\":\"ERROR\",\"result\":3,\"desc\":\"closed\"}");
			return;
		}
		synchronized (call) {
			if (call.acceptor == null) {
				call.acceptor = device;
			}
		}
		json(ex, 200, sessionJson(ex, call, device.equals(call.acceptor) ? 0 : 100));
	}

	private String sessionJson(HttpExchange ex, Call call, int result) {
		return "{\"state\":\"OK\",\"result\":" + result + ",\"sessionId\":\"" + call.id + "\",\"serverName\":\""
				+ ex.getLocalAddress().getAddress().getHostAddress() + "\",\"relayPort\":" + relayPort()
				+ ",\"intsessid\":" + call.statsId + ",\"a1\":1,\"a2\":4}";
	}

	private void cancel(Call call) throws IOException {
		call.open = false;
		synchronized (call) {
			if (call.ends.size() == 1) {
				reply(call.ends.get(0), "{\"state\":\"BUSY\"}");
			} else {
				// a hang-up: the phones of a running call hear the 43-byte notice CallStateException reads
				for (SocketAddress end : call.ends) {
					reply(end, "{\"ring\":{\"state\":\"CLOSED\",\"reason\":\"0200\"}}");
				}
			}
		}
	}

	private void waiting(HttpExchange ex, String wmid) throws IOException {
		StringBuilder list = new StringBuilder();
		for (Call c : calls.values()) {
			if (c.open && c.acceptor == null && c.wmidTo.equals(wmid)) {
				list.append(list.length() == 0 ? "" : ",").append("{\"sessionId\":\"").append(c.id)
						.append("\",\"wmid\":\"").append(c.wmid).append("\",\"deviceid\":\"").append(c.device)
						.append("\",\"intsessid\":").append(c.statsId).append('}');
			}
		}
		json(ex, 200, "{\"state\":\"OK\",\"sessions\":[" + list + "]}");
	}

	private void avatarAddress(HttpExchange ex) throws IOException {
		String w = query(ex, "w");
		if (w == null || w.isEmpty()) {
			send(ex, 404, new byte[0], "text/plain");
			return;
		}
		String address = "http://" + ex.getRequestHeaders().getFirst("Host") + "/avatar/" + w + ".png\n";
		send(ex, 200, address.getBytes(), "text/plain");
	}

	/** A 16x16 image of one colour that the name picks. */
	private void avatar(HttpExchange ex, String name) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++) {
			image.setRGB(i % 16, i / 16, Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.6f, 0.9f));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, png.toByteArray(), "image/png");
	}

	/** The relay: pairs the two phones of a session by their addresses, then forwards. */
	@Override
	public void run() {
		byte[] buf = new byte[4096];
		while (!relay.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				relay.receive(packet);
				SocketAddress from = packet.getSocketAddress();
				String text = new String(buf, 0, Math.min(packet.getLength(), 512), StandardCharsets.ISO_8859_1);
				Call call = relayEnds.get(from);
				if (text.startsWith("{\"ring\"") && "open".equals(field(text, "req"))) {
					open(from, calls.get(String.valueOf(field(text, "sessionid"))));
				} else if (call != null && call.ends.size() == 2) {
					SocketAddress to = call.ends.get(call.ends.get(0).equals(from) ? 1 : 0);
					relay.send(new DatagramPacket(buf, packet.getLength(), to));
				}
			} catch (IOException e) {
				if (log && !relay.isClosed()) {
					System.out.println("relay: " + e);
				}
			}
		}
	}

	private void open(SocketAddress from, Call call) throws IOException {
		if (call == null) {
			return;
		}
		if (!call.open) {
			reply(from, "{\"state\":\"BUSY\"}");
			return;
		}
		synchronized (call) {
			boolean paired = call.ends.size() == 2;
			if (!call.ends.contains(from) && !paired) {
				call.ends.add(from);
				relayEnds.put(from, call);
				if (call.ends.size() == 1) {
					reply(from, WAIT); // the other phone has not come yet
				}
			}
			if (call.ends.size() == 2 && call.ends.contains(from)) {
				// the phone that waited hears it now; a repeat is answered only to its sender
				for (SocketAddress end : paired ? List.of(from) : call.ends) {
					reply(end, OK);
				}
			}
		}
		if (log) {
			System.out.println("relay open " + call.id + " from " + from + " (" + call.ends.size() + " of 2)");
		}
	}

	private void reply(SocketAddress to, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		relay.send(new DatagramPacket(data, data.length, to));
	}

	private String cookieDevice(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			Matcher m = Pattern.compile("vsid=([0-9a-f]+)").matcher(header);
			if (m.find()) {
				return cookies.get(m.group(1));
			}
		}
		return null;
	}

	/** The string value of the first "key": "value" pair in a JSON text. */
	static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String query(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private void json(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, text.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		if (log) {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
