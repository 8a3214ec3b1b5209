// OtpStubServer: a stand-in for the outside servers the app talks to (the auth/bind server, the
// push server and the HTTP clock), written from the app's callers (DESIGN.md section 4). It does
// the real checks: passwords, SMS codes, device ids, access codes and pushed one-time passwords.
// Run: java stubs/OtpStubServer.java [usersFile]; the app finds it through stubs/hosts.
// Console: push TOKEN [desc] | unbind TOKEN | clock SECONDS | quit. Tests start it in-process.
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpStubServer {

	public static final int AUTH_PORT = 58004;
	public static final int PUSH_PORT = 58005;
	public static final int CLOCK_PORT = 58006;

	/** The push server host name handed out in the login reply (system property otpstub.puship). */
	private final String pushHost = System.getProperty("otpstub.puship", "token.otp-service.example");

	// token parameters written into every access code
	private static final int DIGITS = 6;
	private static final int INTERVAL = 60;

	private static final class User {
		final String name, password, id, serial;

		User(String name, String password, String id, String serial) {
			this.name = name;
			this.password = password;
			this.id = id;
			this.serial = serial;
		}
	}

	private static final class Token {
		final String udid;
		final byte[] seed;

		Token(String udid, byte[] seed) {
			this.udid = udid;
			this.seed = seed;
		}
	}

	/** One push connection of a phone. */
	private static final class Phone {
		final Socket socket;
		volatile String udid;

		Phone(Socket socket) {
			this.socket = socket;
		}
	}

	private final List<User> users = new ArrayList<>();
	private final int authPort, pushPort, clockPort;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<>(); // user name -> code
	private final Map<String, Token> bound = new ConcurrentHashMap<>(); // serial -> token
	private final Map<String, Phone> phones = new ConcurrentHashMap<>(); // udid -> connection
	private final Map<String, CompletableFuture<Map<String, String>>> pending = new ConcurrentHashMap<>();
	private final List<ServerSocket> servers = new ArrayList<>();
	private final List<Thread> acceptors = new ArrayList<>();
	private volatile long clockOffsetSeconds;

	public OtpStubServer(Path usersFile, int authPort, int pushPort, int clockPort) throws IOException {
		this(Files.readAllLines(usersFile, StandardCharsets.UTF_8), authPort, pushPort, clockPort);
	}

	/**
	 * @param userLines "name password userid [serial]" per line; blank and '#' lines are skipped
	 */
	public OtpStubServer(List<String> userLines, int authPort, int pushPort, int clockPort) {
		for (String line : userLines) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 3 && !f[0].startsWith("#")) {
				users.add(new User(f[0], f[1], f[2], f.length > 3 ? f[3] : null));
			}
		}
		this.authPort = authPort;
		this.pushPort = pushPort;
		this.clockPort = clockPort;
	}

	public synchronized void start() throws IOException {
		listen(authPort, this::serveAuth);
		listen(pushPort, this::servePush);
		listen(clockPort, this::serveClock);
	}

	public synchronized void stop() {
		for (ServerSocket s : servers) {
			closeQuietly(s);
		}
		servers.clear();
		for (Thread t : acceptors) {
			try {
				t.join(2000); // the ports are free once the accept loops have left
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		acceptors.clear();
		for (Phone p : phones.values()) {
			closeQuietly(p.socket);
		}
		phones.clear();
	}

	public String lastSmsCode(String user) {
		User u = findUser(user);
		return u == null ? null : smsCodes.get(u.name);
	}

	public boolean isBound(String serial) {
		return bound.containsKey(serial);
	}

	public void unbindToken(String serial) {
		bound.remove(serial);
	}

	public void setClockOffsetSeconds(long seconds) {
		clockOffsetSeconds = seconds;
	}

	/** The TOTP of a bound token at epochSeconds, null when the token is not bound. */
	public String totp(String serial, long epochSeconds) {
		Token t = bound.get(serial);
		return t == null ? null : totp(t.seed, epochSeconds / INTERVAL);
	}

	/**
	 * Sends a login push for the token to the phone holding it and waits up to 10 s for its answer.
	 *
	 * @return "y valid", "y invalid", "n", "error N", "not bound", "no phone" or "timeout"
	 */
	public String pushLogin(String serial, String systemDesc) {
		Token t = bound.get(serial);
		if (t == null) {
			return "not bound";
		}
		Phone phone = phones.get(t.udid);
		if (phone == null) {
			return "no phone";
		}
		String runid = Long.toString(1000000000L + random.nextInt(1000000000));
		CompletableFuture<Map<String, String>> answer = new CompletableFuture<>();
		pending.put(runid, answer);
		try {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("procode", "login");
			m.put("runid", runid);
			m.put("token", serial);
			m.put("systemdesc", systemDesc);
			writePacket(phone.socket, m);
			Map<String, String> r = answer.get(10, TimeUnit.SECONDS);
			if (!"0".equals(r.get("error"))) {
				return "error " + r.get("error");
			}
			if (!"y".equals(r.get("loginpermit"))) {
				return "n";
			}
			String otp = decrypt(r.get("timestamp") + t.udid, r.get("otp"));
			long step = now() / INTERVAL;
			for (long s = step - 1; s <= step + 1; s++) {
				if (totp(t.seed, s).equals(otp)) {
					return "y valid";
				}
			}
			return "y invalid";
		} catch (java.util.concurrent.TimeoutException e) {
			return "timeout";
		} catch (Exception e) {
			return "error " + e;
		} finally {
			pending.remove(runid);
		}
	}

	// ---- auth/bind server: one request per connection ----

	private void serveAuth(Socket s) throws IOException {
		Map<String, String> q = readPacket(s.getInputStream());
		if (q == null) {
			return;
		}
		String procode = String.valueOf(q.get("procode"));
		Map<String, String> r = new LinkedHashMap<>();
		r.put("procode", "re" + procode);
		User u = findUser(q.get("username"));
		switch (procode) {
		case "smscode":
			if (u == null || !u.password.equals(q.get(""))) {
				r.put("error", "12");
			} else {
				String code = String.format("%06d", random.nextInt(1000000));
				smsCodes.put(u.name, code);
				System.out.println("SMS to " + u.name + ": " + code);
				r.put("error", "0");
				r.put("gxerror", HexFormat.of().formatHex(("SMS code sent to " + u.name).getBytes(StandardCharsets.UTF_8)));
			}
			break;
		case "login":
			if (u == null || !u.password.equals(q.get("password"))) {
				r.put("error", "12");
			} else if (checkCode(u, q.get("code"), r)) {
				r.put("error", "0");
				r.put("userid", u.id);
				r.put("puship", pushHost);
				r.put("pushport", Integer.toString(pushPort));
			}
			break;
		case "bind":
			String udid = q.get("udid");
			if (u == null) {
				r.put("error", "12");
			} else if (udid == null || !udid.equals(decodeDeviceId(q.get("deviceid"), q.get("timestamp")))) {
				r.put("error", "106");
			} else if (u.serial == null) {
				r.put("error", "54");
			} else {
				byte[] seed = new byte[20];
				random.nextBytes(seed);
				byte[] pwd = new byte[8];
				random.nextBytes(pwd);
				String acpwd = HexFormat.of().formatHex(pwd);
				String fields = String.join("|", u.serial, udid, HexFormat.of().formatHex(seed),
						"0", "0", Integer.toString(DIGITS), Integer.toString(INTERVAL), "0", "1");
				bound.put(u.serial, new Token(udid, seed));
				r.put("error", "0");
				r.put("token", u.serial);
				r.put("accode", encrypt(acpwd, fields));
				r.put("acpwd", acpwd);
				System.out.println("bound " + u.serial + " to " + udid);
			}
			break;
		case "bindstate":
			Token t = bound.get(String.valueOf(q.get("token")));
			r.put("error", t != null && t.udid.equals(q.get("udid")) ? "1" : "0");
			break;
		case "unbind":
			if (u == null || !u.password.equals(q.get(""))) {
				r.put("error", "12");
			} else if (!checkCode(u, q.get("code"), r)) {
				// error 126 is set
			} else if (u.serial == null || !u.serial.equals(q.get("token"))) {
				r.put("error", "54");
			} else {
				bound.remove(u.serial);
				r.put("error", "0");
				System.out.println("unbound " + u.serial);
			}
			break;
		default:
			r.put("error", "500");
		}
		writePacket(s, r);
	}

	/** True when code is the user's last SMS code, else puts error 126 with its message into r. */
	private boolean checkCode(User u, String code, Map<String, String> r) {
		String last = smsCodes.get(u.name);
		if (last != null && last.equals(code)) {
			return true;
		}
		r.put("error", "126");
		r.put("gxerror", HexFormat.of().formatHex("Wrong SMS code".getBytes(StandardCharsets.UTF_8)));
		return false;
	}

	// ---- push server: a persistent connection per phone ----

	private void servePush(Socket s) throws IOException {
		Phone phone = new Phone(s);
		try {
			InputStream in = s.getInputStream();
			Map<String, String> q;
			while ((q = readPacket(in)) != null) {
				String procode = String.valueOf(q.get("procode"));
				Map<String, String> r = new LinkedHashMap<>();
				String udid = decodeDeviceId(q.get("deviceid"), q.get("timestamp"));
				switch (procode) {
				case "register":
					r.put("procode", "repregister");
					if (udid == null) {
						r.put("error", "15");
						break;
					}
					phone.udid = udid;
					phones.put(udid, phone);
					List<String> tokens = new ArrayList<>();
					bound.forEach((serial, t) -> {
						if (t.udid.equals(udid)) {
							tokens.add(serial);
						}
					});
					r.put("tokennum", Integer.toString(tokens.size()));
					for (int i = 0; i < tokens.size(); i++) {
						r.put("token" + i, tokens.get(i));
					}
					break;
				case "activate":
					Token t = bound.get(String.valueOf(q.get("token")));
					r.put("procode", "repactivate");
					r.put("error", t != null && t.udid.equals(udid) ? "0" : "13");
					break;
				case "keepalive":
					r.put("procode", "repkeepalive");
					break;
				case "replogin":
					CompletableFuture<Map<String, String>> f = pending.get(String.valueOf(q.get("runid")));
					if (f != null) {
						f.complete(q);
					}
					continue;
				default:
					continue;
				}
				writePacket(s, r);
			}
		} finally {
			if (phone.udid != null) {
				phones.remove(phone.udid, phone);
			}
		}
	}

	// ---- HTTP clock: any GET answers 200 with the stub time in its Date header ----

	private void serveClock(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String line = in.readLine();
		while (line != null && !line.isEmpty()) {
			line = in.readLine();
		}
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String reply = "HTTP/1.1 200 OK\r\nDate: " + f.format(new Date(now() * 1000))
				+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		OutputStream out = s.getOutputStream();
		out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	// ---- plumbing ----

	private interface Handler {
		void serve(Socket s) throws IOException;
	}

	private void listen(int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(server);
		acceptors.add(daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					s.setTcpNoDelay(true);
					daemon(() -> {
						try {
							handler.serve(s);
						} catch (IOException e) {
							// the peer went away
						} finally {
							closeQuietly(s);
						}
					});
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}));
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	private long now() {
		return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
	}

	private User findUser(String nameOrId) {
		for (User u : users) {
			if (u.name.equals(nameOrId) || u.id.equals(nameOrId)) {
				return u;
			}
		}
		return null;
	}

	/** One packet: 0x55 0x66, 2-byte big-endian length, ASCII JSON, 0x66 0x55. Null at end of stream. */
	static Map<String, String> readPacket(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[4];
		try {
			data.readFully(head);
		} catch (EOFException e) {
			return null;
		}
		if (head[0] != 0x55 || head[1] != 0x66) {
			throw new IOException("bad packet start");
		}
		byte[] body = new byte[((head[2] & 0xff) << 8 | (head[3] & 0xff)) + 2];
		data.readFully(body);
		if (body[body.length - 2] != 0x66 || body[body.length - 1] != 0x55) {
			throw new IOException("bad packet end");
		}
		return parseJson(new String(body, 0, body.length - 2, StandardCharsets.US_ASCII));
	}

	/** Writes one packet in a single write, as the app reads one packet per read. */
	static void writePacket(Socket s, Map<String, String> m) throws IOException {
		byte[] json = toJson(m).getBytes(StandardCharsets.US_ASCII);
		byte[] p = new byte[json.length + 6];
		p[0] = 0x55;
		p[1] = 0x66;
		p[2] = (byte) (json.length >> 8);
		p[3] = (byte) json.length;
		System.arraycopy(json, 0, p, 4, json.length);
		p[p.length - 2] = 0x66;
		p[p.length - 1] = 0x55;
		synchronized (s) {
			OutputStream out = s.getOutputStream();
			out.write(p);
			out.flush();
		}
	}

	/** A flat JSON object of string values (bare numbers and literals are kept as text). */
	static Map<String, String> parseJson(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		int[] pos = {skip(s, 0)};
		expect(s, pos, '{');
		if (s.charAt(pos[0]) == '}') {
			return m;
		}
		while (true) {
			String key = jsonString(s, pos);
			expect(s, pos, ':');
			String value;
			if (s.charAt(pos[0]) == '"') {
				value = jsonString(s, pos);
			} else {
				int start = pos[0];
				while (pos[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
					pos[0]++;
				}
				value = s.substring(start, pos[0]);
				pos[0] = skip(s, pos[0]);
			}
			m.put(key, value);
			if (s.charAt(pos[0]) == '}') {
				return m;
			}
			expect(s, pos, ',');
		}
	}

	private static int skip(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static void expect(String s, int[] pos, char c) throws IOException {
		if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
			throw new IOException("bad JSON at " + pos[0] + ": " + s);
		}
		pos[0] = skip(s, pos[0] + 1);
	}

	private static String jsonString(String s, int[] pos) throws IOException {
		if (s.charAt(pos[0]) != '"') {
			throw new IOException("bad JSON string at " + pos[0] + ": " + s);
		}
		StringBuilder b = new StringBuilder();
		int i = pos[0] + 1;
		for (char c = s.charAt(i); c != '"'; c = s.charAt(++i)) {
			if (c == '\\') {
				c = s.charAt(++i);
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u': c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
				default: break; // \" \\ \/
				}
			}
			b.append(c);
		}
		pos[0] = skip(s, i + 1);
		return b.toString();
	}

	static String toJson(Map<String, String> m) {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (b.length() > 1) {
				b.append(',');
			}
			quote(b, e.getKey());
			b.append(':');
			quote(b, e.getValue());
		}
		return b.append('}').toString();
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		b.append('"');
	}

	// ---- crypto, the same schemes as the app's engine ----

	private static SecretKeySpec aesKey(String keyText) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
	}

	static String encrypt(String keyText, String plain) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, aesKey(keyText));
			return HexFormat.of().formatHex(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Null when hex does not open with the key. */
	static String decrypt(String keyText, String hex) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, aesKey(keyText));
			return new String(c.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The device id inside an encoded one (key = SHA-256 of the timestamp), null when it does not open. */
	private static String decodeDeviceId(String deviceid, String timestamp) {
		return deviceid == null || timestamp == null ? null : decrypt(timestamp, deviceid);
	}

	/** RFC 6238 with HMAC-SHA1 and DIGITS digits at time step {@code step}. */
	static String totp(byte[] seed, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed, "HmacSHA1"));
			byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 0x0f;
			int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
			return String.format("%0" + DIGITS + "d", bin % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- console ----

	public static void main(String[] args) throws Exception {
		OtpStubServer stub = new OtpStubServer(Paths.get(args.length > 0 ? args[0] : "stubs/users.txt"),
				AUTH_PORT, PUSH_PORT, CLOCK_PORT);
		stub.start();
		System.out.println("auth/bind on 127.0.0.1:" + AUTH_PORT + ", push on " + PUSH_PORT + ", clock on " + CLOCK_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 3);
			if (w[0].equals("quit")) {
				stub.stop();
				return;
			} else if (w[0].equals("push") && w.length > 1) {
				String r = stub.pushLogin(w[1], w.length > 2 ? w[2] : "web login");
				if (r.startsWith("y ")) {
					System.out.println("replogin " + w[1] + " permit=y otp=" + r.substring(2));
				} else if (r.equals("n")) {
					System.out.println("replogin " + w[1] + " permit=n");
				} else if (r.startsWith("error ")) {
					System.out.println("replogin " + w[1] + " permit=n error=" + r.substring(6));
				} else {
					System.out.println("push " + w[1] + ": " + r);
				}
			} else if (w[0].equals("unbind") && w.length > 1) {
				System.out.println(stub.isBound(w[1]) ? "unbound " + w[1] : w[1] + " was not bound");
				stub.unbindToken(w[1]);
			} else if (w[0].equals("clock") && w.length > 1 && w[1].matches("-?\\d+")) {
				stub.setClockOffsetSeconds(Long.parseLong(w[1]));
				System.out.println("clock offset " + w[1] + " s");
			} else if (!w[0].isEmpty()) {
				System.out.println("commands: push TOKEN [desc] | unbind TOKEN | clock SECONDS | quit");
			}
		}
		Thread.currentThread().join(); // stdin closed: keep serving until killed
	}
}
