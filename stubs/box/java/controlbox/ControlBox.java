// STAND-IN: the control box stand-in (stubs/box, see stubs/README.md "Control box").
// A control box on 127.0.0.1 for the app's own network code: UDP discovery on 18768, the HTTPS CGI
// paths on 443 (self-signed certificate made at start) and the TCP channel on 33333 (BoxChannel).
// Its viewers, LAN devices and meetings come from stubs/box/box.xml and stubs/box/viewers/*.xml.
// Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=controlbox.ControlBox
package controlbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ControlBox {

	public static final int DISCOVERY_PORT = 18768;
	public static final int TCP_PORT = 33333;

	public final String host;
	public final int httpsPort;
	public String model, mac, fwVersion, cmptProject, cmptNonProject;
	public int deviceId, licenseLimit, expireDays;
	public final List<BoxProjects.Viewer> viewers = new ArrayList<>();
	/** the IP mapping table as served by iptable.cgi (IP and DISPLAYNAME fields in hex UTF-16, as the app reads them) */
	public volatile String ipTable;
	/** LAN devices of the table: {section, NAME, IP, PORT, USERNAME, PASSWORD, URI} */
	final List<Map<String, String>> devices = new ArrayList<>();
	/** the connected panels: pid -> key table (hex) */
	final Map<String, String> panels = new LinkedHashMap<>();
	/** current object states: objId -> record line */
	final Map<String, String> states = new LinkedHashMap<>();
	/** records waiting for each panel's next keepalive: pid -> lines */
	final Map<String, List<String>> pending = new LinkedHashMap<>();
	public final BoxChannel channel;
	/** what the panels sent ("<cgi> {params}", "tcp <ctrl> {fields}"), read and cleared by test() */
	final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());
	/** runprogs still to answer 131 (busy), set by test() */
	int busy;

	private HttpsServer https;
	private DatagramSocket discovery;
	private final List<ServerSocket> cameras = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	public ControlBox(File sourceDir, String host, int httpsPort) throws Exception {
		this.host = host;
		this.httpsPort = httpsPort;
		Document doc = BoxProjects.parse(new String(Files.readAllBytes(new File(sourceDir, "box.xml").toPath()), StandardCharsets.UTF_8));
		Element box = doc.getDocumentElement();
		model = box.getAttribute("model");
		mac = box.getAttribute("mac");
		fwVersion = box.getAttribute("fw");
		deviceId = Integer.parseInt(box.getAttribute("deviceId"));
		licenseLimit = Integer.parseInt(box.getAttribute("licenseLimit"));
		expireDays = Integer.parseInt(box.getAttribute("expireDays"));
		cmptProject = box.getAttribute("cmptProject");
		cmptNonProject = box.getAttribute("cmptNonProject");
		int index = 1;
		for (Element v : BoxProjects.children(box, "VIEWER")) {
			BoxProjects.Viewer viewer = BoxProjects.load(new File(sourceDir, v.getAttribute("file")), index++, mac);
			viewers.add(viewer);
			for (String[] st : viewer.states)
				states.put(st[0], BoxProjects.record(0, "DataType", Integer.valueOf(st[1]), "ObjId", st[0], "DataContent", st[2]));
		}
		Element table = BoxProjects.children(box, "IPTABLE").get(0);
		Element xml = BoxProjects.children(table, "xml").get(0);
		for (String tag : new String[] {"IP", "DISPLAYNAME"})
			for (Element e : BoxProjects.children(xml, tag))
				e.setTextContent(BoxProjects.hexUnicode(e.getTextContent().trim()));
		setIpTable(BoxProjects.serialize(xml));
		channel = new BoxChannel(this, BoxProjects.children(box, "ROOM"));
	}

	/* ---- start / stop ---- */

	public ControlBox start() throws Exception {
		InetAddress address = InetAddress.getByName(host);
		discovery = new DatagramSocket(null);
		discovery.setReuseAddress(true);
		discovery.bind(new InetSocketAddress(DISCOVERY_PORT)); // all addresses: the probe is a broadcast
		thread("box-discovery", this::answerDiscovery);

		https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 16);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(host)));
		https.createContext("/cgi/", this::cgi);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "box-https");
			t.setDaemon(true);
			return t;
		});
		https.setExecutor(pool);
		https.start();

		channel.start(address);
		for (Map<String, String> d : devices)
			if ("ONVIF".equals(d.get("section")) && host.equals(d.get("IP"))) {
				// the camera of the video tile: it accepts the player's connection (stubs/README.md §8)
				ServerSocket camera = new ServerSocket(Integer.parseInt(d.getOrDefault("PORT", "554")), 4, address);
				cameras.add(camera);
				thread("box-camera", () -> {
					while (!camera.isClosed())
						try (Socket s = camera.accept()) {
							s.getInputStream().read(new byte[256]);
						} catch (IOException e) {
							// closed
						}
				});
			}
		return this;
	}

	public void stop() {
		if (https != null)
			https.stop(0);
		if (discovery != null)
			discovery.close();
		for (ServerSocket s : cameras)
			try {
				s.close();
			} catch (IOException ignored) {
			}
		channel.stop();
	}

	static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** A key pair and self-signed certificate for host, made by keytool into a temporary keystore (the video extender stand-in uses it too). */
	public static SSLContext selfSignedContext(String host) throws Exception {
		File dir = Files.createTempDirectory("box-cert").toFile();
		File store = new File(dir, "box.p12");
		char[] pass = "box-stand-in".toCharArray();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "box",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + host, "-ext", "SAN=ip:" + host,
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass))
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		store.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/* ---- UDP discovery ---- */

	/** The 40-byte reply DiscoveryThread accepts: model name in bytes 23..38, byte 39 = sum of 0..38. */
	byte[] discoveryReply() {
		byte[] r = new byte[40];
		byte[] macBytes = BoxProjects.unhex(mac.replace(":", ""));
		System.arraycopy(macBytes, 0, r, 0, Math.min(6, macBytes.length));
		r[6] = (byte) deviceId;
		byte[] ip = new byte[4];
		try {
			ip = InetAddress.getByName(host).getAddress();
		} catch (IOException ignored) {
		}
		System.arraycopy(ip, 0, r, 7, 4);
		byte[] name = model.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, r, 23, Math.min(16, name.length));
		int sum = 0;
		for (int i = 0; i < 39; i++)
			sum += r[i] & 0xFF;
		r[39] = (byte) sum;
		return r;
	}

	void answerDiscovery() {
		byte[] buf = new byte[64];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				discovery.receive(p);
				if (p.getLength() != 5 || (buf[0] & 0xFF) != 0xFF || (buf[1] & 0xFF) != 0xFF || buf[2] != 0x45 || buf[3] != 0x4E || (buf[4] & 0xFF) != 0x91)
					continue;
				byte[] reply = discoveryReply();
				// sent from the box's own address, so the panel finds the box at that address
				InetAddress self = InetAddress.getByName(host);
				try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(self, 0))) {
					out.send(new DatagramPacket(reply, reply.length, self.isLoopbackAddress() ? self : p.getAddress(), p.getPort()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	/* ---- HTTPS CGI ---- */

	void cgi(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (type == null || !type.startsWith("multipart/"))
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			received.add(path.substring(5) + " " + q);
			Object reply;
			switch (path) {
				case "/cgi/getinfo.cgi": reply = getInfo(); break;
				case "/cgi/download.cgi": reply = download(q); break;
				case "/cgi/guichecksum.cgi": reply = guiChecksum(q); break;
				case "/cgi/getfeature.cgi":
					reply = BoxProjects.record(0, "CmptProject", cmptProject, "CmptNonProject", cmptNonProject);
					break;
				case "/cgi/connect.cgi": reply = connect(q.get("hws"), q.get("pid")); break;
				case "/cgi/clearmsg.cgi": reply = clearMsg(q.get("pid")); break;
				case "/cgi/viewersync.cgi": reply = viewerSync(q.get("pid")); break;
				case "/cgi/extConnStatus.cgi": reply = extStatus(); break;
				case "/cgi/keepalive.cgi": reply = keepAlive(q.get("pid"), q.get("ttl")); break;
				case "/cgi/runprog.cgi": reply = runProg(q.get("cmd"), q.get("pid"), null, null); break;
				case "/cgi/disconnect.cgi": reply = disconnect(q.get("pid")); break;
				case "/cgi/iptable.cgi": reply = ipTable(type, body, q); break;
				case "/cgi/getStreamUri.cgi": reply = streamUri(q.get("onvifDeviceName")); break;
				case "/cgi/ethernetDevInfo.cgi": reply = ethernetDevInfo(q.get("devName")); break;
				case "/cgi/controlAssist.cgi": reply = controlAssist(q.get("devName")); break;
				default:
					send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
					return;
			}
			if (reply instanceof byte[])
				send(ex, 200, (byte[]) reply, "application/zip");
			else
				send(ex, 200, ((String) reply).getBytes(StandardCharsets.UTF_8), ((String) reply).startsWith("<") ? "application/xml" : "text/plain; charset=utf-8");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	public static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	BoxProjects.Viewer viewer(String name) {
		for (BoxProjects.Viewer v : viewers)
			if (v.name.equals(name) || v.name.replace("_GUI", "").equals(name))
				return v;
		return null;
	}

	boolean keyRequired() {
		for (BoxProjects.Viewer v : viewers)
			if (!v.accessKey.isEmpty())
				return true;
		return false;
	}

	synchronized String getInfo() {
		List<String> v = new ArrayList<>(), r = new ArrayList<>();
		for (BoxProjects.Viewer viewer : viewers) {
			v.add(viewer.name);
			r.add(viewer.room);
		}
		return BoxProjects.record(0, "CgiVersion", Integer.getInteger("box.cgiVersion", 2), "DeviceId", deviceId, "MacAddress", mac, "ModelName", model,
				"FwVersion", fwVersion, "License", panels.size() + "/" + licenseLimit, "EnAccKeyType", keyRequired() ? 2 : 0,
				"VList", String.join(",", v), "RList", String.join(",", r));
	}

	Object download(Map<String, String> q) {
		BoxProjects.Viewer v = viewer(q.get("fileName"));
		if (v == null)
			return "A9" + BoxProjects.record(1);
		if (!v.accessKey.isEmpty()) {
			String key = q.get("accKey");
			if (key == null || key.isEmpty())
				return "A9" + BoxProjects.record(2);
			if (!key.equals(v.accessKey))
				return "A9" + BoxProjects.record(3);
		}
		return v.zip;
	}

	String guiChecksum(Map<String, String> q) {
		BoxProjects.Viewer v = viewer(q.get("vName"));
		return v == null ? BoxProjects.record(1) : BoxProjects.record(0, "GuiChkSum", v.guiChecksum);
	}

	/** connect.cgi and the TCP handshake: the hw checksum must be one of the box's viewers', the licence must have room. */
	synchronized String connect(String hws, String pid) {
		if (pid == null || pid.isEmpty())
			return BoxProjects.record(1);
		boolean known = false;
		for (BoxProjects.Viewer v : viewers)
			known |= hws != null && hws.trim().equals(v.hwCheckSum);
		if (!known)
			return BoxProjects.record(5);
		if (!panels.containsKey(pid) && panels.size() >= licenseLimit)
			return BoxProjects.record(4);
		byte[] key = new byte[16];
		random.nextBytes(key);
		panels.put(pid, BoxProjects.hex(key));
		pending.put(pid, new ArrayList<>());
		return BoxProjects.record(0, "MacAddress", mac, "DataContent", panels.get(pid));
	}

	synchronized String clearMsg(String pid) {
		if (!panels.containsKey(pid))
			return BoxProjects.record(7);
		pending.get(pid).clear();
		return BoxProjects.record(0, "ClearMsgType", 0, "RepeatCounter", 0);
	}

	/** Every object's current state, one record per line; type 7 when the panel is not connected. */
	synchronized String viewerSync(String pid) {
		if (!panels.containsKey(pid))
			return BoxProjects.record(7, "DataType", 7);
		return String.join("\n", states.values());
	}

	synchronized String extStatus() {
		Set<Integer> ext = new LinkedHashSet<>();
		for (BoxProjects.Viewer v : viewers)
			ext.addAll(v.extenders);
		List<String> ids = new ArrayList<>(), status = new ArrayList<>();
		for (Integer id : ext) {
			ids.add(String.valueOf(id));
			status.add("1");
		}
		return BoxProjects.record(0, "ExtList", String.join(",", ids), "Status", String.join(",", status));
	}

	/** Long poll: answers as soon as a record is waiting for the panel, else after ttl seconds with a type 5. */
	synchronized String keepAlive(String pid, String ttl) throws InterruptedException {
		if (!panels.containsKey(pid))
			return BoxProjects.record(7, "DataType", 7);
		long end = System.currentTimeMillis() + 1000L * Math.min(Math.max(ttl == null ? 15 : Integer.parseInt(ttl), 1), 15);
		List<String> queue = pending.get(pid);
		while (queue != null && queue.isEmpty() && panels.containsKey(pid) && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		if (!panels.containsKey(pid))
			return BoxProjects.record(7, "DataType", 7);
		if (queue.isEmpty())
			return BoxProjects.record(0, "DataType", 5);
		String lines = String.join("\n", queue);
		queue.clear();
		return lines;
	}

	/**
	 * Runs a viewer script "<viewer>_Action/Script/<file>": its effects change the object states,
	 * which go to every panel's next keepalive and to the TCP channels, followed by an "enable" of the object. A button's password is
	 * checked when one is given.
	 */
	synchronized String runProg(String cmd, String pid, String bid, String pwd) {
		if (!panels.containsKey(pid))
			return BoxProjects.record(7, "ShId", String.valueOf(cmd));
		int at = cmd == null ? -1 : cmd.indexOf("_Action/Script/");
		BoxProjects.Viewer v = at < 0 ? null : viewer(cmd.substring(0, at));
		String file = at < 0 ? null : cmd.substring(at + "_Action/Script/".length());
		List<String[]> effects = v == null ? null : v.scripts.get(file);
		if (effects == null)
			return BoxProjects.record(1, "ShId", String.valueOf(cmd));
		if (bid != null && v.passwords.containsKey(bid) && !v.passwords.get(bid).equals(pwd))
			return BoxProjects.record(7, "ShId", cmd); // the panel reads 7 as a wrong password
		if (busy > 0) {
			busy--;
			// a second later the box is free again and tells the panels with a type 132 record
			thread("box-busy", () -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				String line = BoxProjects.record(0, "DataType", 132);
				synchronized (this) {
					for (List<String> queue : pending.values())
						queue.add(line);
					notifyAll();
				}
				channel.broadcast(List.of(line));
			});
			return BoxProjects.record(131, "ShId", cmd);
		}
		List<String> changed = new ArrayList<>();
		for (String[] e : effects) {
			String content = e[2];
			if ("toggle".equals(content)) {
				String now = states.getOrDefault(e[0], "");
				content = now.contains("toggle on") ? "toggle off" : "toggle on";
			}
			String line = BoxProjects.record(0, "DataType", Integer.valueOf(e[1]), "ObjId", e[0], "DataContent", content);
			states.put(e[0], line);
			changed.add(line);
		}
		// the script's object is enabled again once it has run (long-press buttons and sliders wait for this)
		changed.add(BoxProjects.record(0, "DataType", 9, "ObjId", file.substring(0, file.indexOf('_')), "DataContent", "enable"));
		for (List<String> queue : pending.values())
			queue.addAll(changed);
		notifyAll();
		channel.broadcast(changed);
		return BoxProjects.record(0, "ShId", cmd, "ExpTime", expireDays);
	}

	/**
	 * For tests only (a line on the box's standard input, see main): busy=n answers the next n
	 * runprogs with 131 (and a type 132 "free again" a second later), checksum=X gives the viewers another GUI checksum,
	 * notify=n sends every panel a record of data type n (133: the box is about to upgrade its firmware); the reply lists what the
	 * panels sent since the last call, separated by tabs.
	 */
	synchronized String test(Map<String, String> q) {
		if (q.containsKey("busy"))
			busy = Integer.parseInt(q.get("busy"));
		if (q.containsKey("checksum"))
			for (BoxProjects.Viewer v : viewers)
				v.guiChecksum = q.get("checksum");
		if (q.containsKey("notify")) {
			String line = BoxProjects.record(0, "DataType", Integer.parseInt(q.get("notify")));
			for (List<String> queue : pending.values())
				queue.add(line);
			notifyAll();
			channel.broadcast(List.of(line));
		}
		synchronized (received) {
			String log = String.join("\t", received).replace("\n", "\\n");
			received.clear();
			return log;
		}
	}

	synchronized String disconnect(String pid) {
		if (panels.remove(pid) == null)
			return BoxProjects.record(7);
		pending.remove(pid);
		notifyAll();
		return BoxProjects.record(0);
	}

	/** iptable.cgi: a multipart POST uploads the table (reply "A19"), any other POST downloads it (XML or "A1"). */
	String ipTable(String type, byte[] body, Map<String, String> q) throws Exception {
		if (type != null && type.startsWith("multipart/")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
			String text = new String(body, StandardCharsets.UTF_8);
			String key = "", file = null;
			for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0)
					continue;
				String head = part.substring(0, split), content = part.substring(split + 4);
				if (content.endsWith("\r\n"))
					content = content.substring(0, content.length() - 2);
				if (head.contains("name=\"accKey\""))
					key = content;
				else if (head.contains("name=\"fileName\""))
					file = content;
			}
			int check = checkKey(key);
			if (check != 0)
				return "A19" + BoxProjects.record(check);
			if (file == null)
				return "A19" + BoxProjects.record(1);
			BoxProjects.parse(file); // must be XML
			setIpTable(file);
			return "A19" + BoxProjects.record(0);
		}
		int check = checkKey(q.get("accKey"));
		return check != 0 ? "A1" + BoxProjects.record(check) : ipTable;
	}

	int checkKey(String key) {
		if (!keyRequired())
			return 0;
		if (key == null || key.isEmpty())
			return 2;
		for (BoxProjects.Viewer v : viewers)
			if (key.equals(v.accessKey))
				return 0;
		return 3;
	}

	synchronized void setIpTable(String xml) throws Exception {
		Element root = BoxProjects.parse(xml).getDocumentElement();
		devices.clear();
		for (Element section : BoxProjects.children(root, "*")) {
			if (section.getParentNode() != root)
				continue;
			for (Element d : BoxProjects.children(section, "DEVICE")) {
				Map<String, String> m = new LinkedHashMap<>();
				m.put("section", section.getTagName());
				for (Element f : BoxProjects.children(d, "*"))
					if (f.getParentNode() == d)
						m.put(f.getTagName(), f.getTextContent().trim());
				if (m.containsKey("IP"))
					m.put("IP", fromHexUnicode(m.get("IP")));
				devices.add(m);
			}
		}
		ipTable = xml;
	}

	static String fromHexUnicode(String hex) {
		if (hex.contains("."))
			return hex;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 4 <= hex.length(); i += 4)
			s.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
		return s.toString();
	}

	synchronized Map<String, String> device(String section, String name) {
		for (Map<String, String> d : devices)
			if ((section == null || section.equals(d.get("section"))) && name != null && name.equals(d.get("NAME")))
				return d;
		return null;
	}

	String streamUri(String name) {
		Map<String, String> d = device("ONVIF", name);
		if (d == null)
			return BoxProjects.record(1);
		String user = d.getOrDefault("USERNAME", "");
		String auth = user.isEmpty() ? "" : user + ":" + d.getOrDefault("PASSWORD", "") + "@";
		return BoxProjects.record(0, "OnvifAckMsg", "rtsp://" + auth + d.get("IP") + ":" + d.getOrDefault("PORT", "554") + "/stream1");
	}

	String ethernetDevInfo(String name) {
		Map<String, String> d = device(null, name);
		StringBuilder s = new StringBuilder("{\"devList\":[");
		if (d != null) {
			String stream = "{\"enable\":1,\"rtspType\":\"0\",\"ipAddr\":" + BoxProjects.quote(d.get("IP")) + ",\"port\":"
					+ BoxProjects.quote(d.getOrDefault("PORT", "554")) + ",\"userName\":" + BoxProjects.quote(d.getOrDefault("USERNAME", ""))
					+ ",\"userPassword\":" + BoxProjects.quote(d.getOrDefault("PASSWORD", "")) + "}";
			s.append("{\"devName\":").append(BoxProjects.quote(name)).append(",\"ipAddr\":").append(BoxProjects.quote(d.get("IP")))
					.append(",\"userName\":").append(BoxProjects.quote(d.getOrDefault("USERNAME", "")))
					.append(",\"userPassword\":").append(BoxProjects.quote(d.getOrDefault("PASSWORD", "")))
					.append(",\"httpPassword\":").append(BoxProjects.quote(d.getOrDefault("PASSWORD", "")))
					.append(",\"lanDevType\":").append("ONVIF".equals(d.get("section")) ? 1 : 0)
					.append(",\"stream\":").append(BoxProjects.quote(stream)).append('}');
		}
		return s.append("]}").toString();
	}

	String controlAssist(String name) {
		Map<String, String> d = device("HTTP", name);
		StringBuilder s = new StringBuilder("{\"controlAssist\":[");
		if (d != null)
			s.append("{\"userName\":").append(BoxProjects.quote(d.getOrDefault("USERNAME", ""))).append(",\"userPw\":")
					.append(BoxProjects.quote(d.getOrDefault("PASSWORD", ""))).append(",\"ipAddr\":").append(BoxProjects.quote(d.get("IP")))
					.append(",\"port\":").append(BoxProjects.quote(d.getOrDefault("PORT", "443"))).append('}');
		return s.append("]}").toString();
	}

	/** The stubs/box folder of this checkout (system property box.dir, else found from the working directory). */
	public static File sourceDir() {
		String dir = System.getProperty("box.dir");
		return dir != null ? new File(dir) : new File("stubs/box").getAbsoluteFile();
	}

	public static void main(String[] args) throws Exception {
		ControlBox box = new ControlBox(sourceDir(), System.getProperty("box.host", "127.0.0.1"),
				Integer.getInteger("box.https.port", 443)).start();
		System.out.println("Control box stand-in " + box.model + " on " + box.host + ": UDP " + DISCOVERY_PORT + ", HTTPS "
				+ box.httpsPort + ", TCP " + TCP_PORT + "; viewers " + box.getInfo());
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; )
			System.out.println("box: " + box.test(form(line)));
		Thread.currentThread().join();
	}
}
