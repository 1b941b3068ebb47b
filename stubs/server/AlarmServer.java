/*
 * Stand-in for the alarm platform's server that the app logs in to, on this machine's loopback
 * only. Run: java stubs/server/AlarmServer.java [data folder]   (default stubs/server/data)
 *   HTTP :80    POST /its/main/login.php  username, password -> "1\n" ok, "0\n" no such user or
 *               wrong password, "97\n" expired, "98\n" not from the user's allowed client IP
 *   TCP  :8088  messages end in CRLF: Login -> LoginRsp (Result 0 for a valid, unexpired user);
 *               each Heartbeat -> a Heartbeat reply followed, in the same write, by every alarm of
 *               the folder that this user has not acknowledged; <Alarm><AlarmID>x</AlarmID></Alarm>
 *               acknowledges x for this user
 *   HTTP :10001 GET /media/NAME -> the file NAME of the media folder, 404 when there is none
 * Data: users.txt (name password expiry-date yyyy-MM-dd allowed-client-IP-or-*), alarms/*.xml
 * (one <Alarm>...</Alarm> each), media/. It prints each thing it handles.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmServer {

	private final File data;
	private final Map<String, Set<String>> acked = new HashMap<>();
	private HttpServer login;
	private HttpServer media;
	private ServerSocket tcp;
	private Thread accept;
	private final Set<Socket> sessions = java.util.Collections.synchronizedSet(new HashSet<>());

	public AlarmServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		new AlarmServer(new File(args.length > 0 ? args[0] : "stubs/server/data")).start();
		System.out.println("alarm server on 127.0.0.1: login :80, alarms :8088, media :10001");
	}

	public AlarmServer start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		login = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		login.createContext("/its/main/login.php", this::checkLogin);
		login.start();
		media = HttpServer.create(new InetSocketAddress(loopback, 10001), 0);
		media.createContext("/media/", this::sendMedia);
		media.start();
		tcp = new ServerSocket(8088, 50, loopback);
		accept = new Thread(() -> {
			while (!tcp.isClosed()) {
				try {
					Socket socket = tcp.accept();
					sessions.add(socket);
					new Thread(() -> session(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	/**
	 * Stops serving and drops every open TCP session, as a server that goes away does; returns once
	 * the TCP port is free (a closed server socket is released when its accept thread leaves it).
	 */
	public void stop() throws IOException {
		login.stop(0);
		media.stop(0);
		tcp.close();
		synchronized (sessions) {
			for (Socket socket : sessions) {
				socket.close();
			}
		}
		try {
			accept.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The user's line of users.txt: name, password, expiry date, allowed client IP; null if none. */
	private String[] user(String name) throws IOException {
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 4 && !line.startsWith("#") && f[0].equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** "1", "0" (no such user or wrong password), "97" (expired) or "98" (other client IP). */
	private String verdict(String name, String password, String clientIp) throws IOException {
		String[] u = user(name);
		if (u == null || !u[1].equals(password)) {
			return "0";
		}
		if (LocalDate.parse(u[2]).isBefore(LocalDate.now())) {
			return "97";
		}
		if (!"*".equals(u[3]) && !u[3].equals(clientIp)) {
			return "98";
		}
		return "1";
	}

	private void checkLogin(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String answer = "POST".equals(ex.getRequestMethod())
				? verdict(form.get("username"), form.get("password"), ex.getRemoteAddress().getAddress().getHostAddress())
				: "0";
		System.out.println("http login " + form.get("username") + " -> " + answer);
		reply(ex, 200, (answer + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private void sendMedia(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/media/".length());
		File file = new File(new File(data, "media"), name);
		boolean found = !name.contains("/") && !name.contains("..") && file.isFile();
		System.out.println("media " + name + (found ? "" : " -> 404"));
		reply(ex, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static String tag(String tag, String text) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private void session(Socket socket) {
		String user = null;
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("<Login>")) {
					String name = tag("UserName", line);
					String result = verdict(name, tag("PassWord", line), null);
					// the allowed client IP is the HTTP check's; here a valid, unexpired user is enough
					String code = "1".equals(result) || "98".equals(result) ? "0" : "0".equals(result) ? "1" : result;
					user = "0".equals(code) ? name : null;
					System.out.println("tcp login " + name + " -> " + code);
					out.write(("<LoginRsp><Result>" + code + "</Result></LoginRsp>\r\n").getBytes(StandardCharsets.UTF_8));
				} else if (line.startsWith("<Heartbeat>")) {
					StringBuilder sb = new StringBuilder("<Heartbeat><Time>"
							+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "</Time></Heartbeat>\r\n");
					int sent = 0;
					if (user != null) {
						for (String alarm : alarms()) {
							if (!acks(user).contains(tag("AlarmID", alarm))) {
								sb.append(alarm).append("\r\n");
								sent++;
							}
						}
					}
					System.out.println("heartbeat " + user + " -> " + sent + " alarms");
					out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				} else if (line.startsWith("<Alarm>") && user != null) {
					String id = tag("AlarmID", line);
					acks(user).add(id);
					System.out.println("ack " + user + " " + id);
				}
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("tcp session of " + user + " ended: " + e.getMessage());
		}
		sessions.remove(socket);
	}

	/** The alarm IDs that this user has acknowledged. */
	public synchronized Set<String> acks(String user) {
		return acked.computeIfAbsent(user, k -> java.util.Collections.synchronizedSet(new HashSet<>()));
	}

	/** Every alarm file of the folder, each one <Alarm>...</Alarm> on one line, by file name. */
	private String[] alarms() throws IOException {
		File[] files = new File(data, "alarms").listFiles((d, n) -> n.endsWith(".xml"));
		if (files == null) {
			return new String[0];
		}
		Arrays.sort(files);
		String[] alarms = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			alarms[i] = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8).replaceAll("\\s*[\r\n]+\\s*", "");
		}
		return alarms;
	}
}
