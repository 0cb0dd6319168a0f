package videoextender;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import controlbox.ControlBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * STAND-IN: a video extender (the device behind a viewer's button-video tiles) on 127.0.0.2:443,
 * for the tests (a test source folder). It speaks what Task/VEGetPreviewTask's thread asks:
 * POST /ws/system/login (username, password) gives a session id, GET /ws/devices?SID= lists its
 * transmitters and receivers, GET /ws/devices/txs/&lt;id&gt;/preview?SID= draws a JPEG of that
 * transmitter's picture. The admin password is the box's HTTP password of the device
 * (stubs/box/box.xml, "ve"). Run it in its own JVM (as root, for port 443):
 * {@code java -cp target/test-classes videoextender.VideoExtender [host] [port] [password]}.
 */
public class VideoExtender {

	/** Its transmitters (channel 1, 2) and one receiver showing channel 1: id, name, channel, receiver, selected channel. */
	static final Object[][] DEVICES = {
			{"tx1", "Lectern PC", 1, false, 0},
			{"tx2", "Document camera", 2, false, 0},
			{"rx1", "Projector", 1, true, 1}};

	final String host;
	final String password;
	final Set<String> sessions = new HashSet<>();
	final Map<String, Integer> frames = new HashMap<>();
	HttpsServer https;

	VideoExtender(String host, String password) {
		this.host = host;
		this.password = password;
	}

	void start(int port) throws Exception {
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 8);
		https.setHttpsConfigurator(new HttpsConfigurator(ControlBox.selfSignedContext(host)));
		https.createContext("/ws/", this::handle);
		https.start();
	}

	synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = ControlBox.form(x.getRequestURI().getRawQuery());
		byte[] body;
		String type = "application/json";
		if (path.equals("/ws/system/login")) {
			Map<String, String> f = ControlBox.form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if ("admin".equals(f.get("username")) && password.equals(f.get("password"))) {
				String sid = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
				sessions.add(sid);
				body = ("{\"ec\":0, \"resp\":{ \"SID\": " + sid + " }}\r\n\r\n").getBytes(StandardCharsets.UTF_8);
			} else {
				body = "{\"ec\":23}\r\n\r\n".getBytes(StandardCharsets.UTF_8);
			}
		} else if (!sessions.contains(q.get("SID"))) {
			body = "{\"ec\":8,\"resp\":{\"Devices\":[]}}".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/ws/devices")) {
			StringBuilder s = new StringBuilder("{\"ec\":0,\"resp\":{\"Devices\":[");
			for (Object[] d : DEVICES) {
				if (s.charAt(s.length() - 1) == '}')
					s.append(',');
				s.append("{\"id\":\"").append(d[0]).append("\",\"name\":\"").append(d[1]).append("\",\"channelId\":").append(d[2])
						.append(",\"ipaddr4\":\"").append(host).append("\",\"status\":2,\"receiver\":").append(d[3]);
				if ((Boolean) d[3])
					s.append(",\"channelSelect\":").append(d[4]).append(",\"blankscreen_on\":false,\"ipSelect\":\"").append(host).append('"');
				s.append('}');
			}
			body = s.append("]}}").toString().getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/ws/devices/txs/") && path.endsWith("/preview")) {
			String id = path.substring("/ws/devices/txs/".length(), path.length() - "/preview".length());
			Object[] tx = null;
			for (Object[] d : DEVICES)
				if (d[0].equals(id) && !(Boolean) d[3])
					tx = d;
			if (tx == null) {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			body = preview(tx);
			type = "image/jpeg";
		} else {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	/** The transmitter's current picture: a colour per channel with a bar that moves each frame. */
	byte[] preview(Object[] tx) throws IOException {
		int frame = frames.merge((String) tx[0], 1, Integer::sum);
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor((Integer) tx[2] == 1 ? new Color(0x20, 0x60, 0xC0) : new Color(0x20, 0xA0, 0x40));
		g.fillRect(0, 0, 320, 180);
		g.setColor(Color.WHITE);
		g.fillRect((frame * 16) % 320, 0, 16, 180);
		g.drawString((String) tx[1], 10, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.2";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		VideoExtender ve = new VideoExtender(host, args.length > 2 ? args[2] : "ve");
		ve.start(port);
		System.out.println("Video extender stand-in on " + host + ":" + port);
		Thread.currentThread().join();
	}
}
