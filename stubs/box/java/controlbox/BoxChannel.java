// STAND-IN: part of the control box stand-in (stubs/box, see stubs/README.md "Control box").
// The box's TCP channel on port 33333 (stubs/README.md §3): handshake, runprog, keep-alive, viewer
// sync and the room-booking (type 11) requests, answered from the meetings the box keeps.
package controlbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.obterel.vk6000.Utils.CircleEncoder;

public class BoxChannel {

	static final String CIRCLE_KEY = "5/4cj/6";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	public static final int KEEPALIVE_MS = 5000;

	static class Meeting {
		String id, title, account, displayName, status = "reserved";
		LocalDateTime start, end;
		boolean reminded;
	}

	static class Room {
		String id, name, pin, card;
		int identification;
		final List<Meeting> meetings = new ArrayList<>();
	}

	private final ControlBox box;
	public final Map<String, Room> rooms = new LinkedHashMap<>();
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private ServerSocket server;
	private int meetingSeq = 100;
	/** The viewer that last asked for room booking; reminders name it. */
	private String vid = "";
	/** A checked-in meeting gets one reminder this many minutes before its end. */
	static final int REMIND_MINUTES = 30;

	BoxChannel(ControlBox box, List<Element> roomSources) {
		this.box = box;
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		for (Element r : roomSources) {
			Room room = new Room();
			room.id = r.getAttribute("id");
			room.name = r.getAttribute("name");
			room.identification = Integer.parseInt(r.getAttribute("identification"));
			room.pin = r.getAttribute("pin");
			room.card = r.getAttribute("card");
			for (Element m : BoxProjects.children(r, "MEETING")) {
				Meeting meeting = new Meeting();
				meeting.id = m.getAttribute("id");
				meeting.title = m.getAttribute("title");
				meeting.account = m.getAttribute("host");
				meeting.displayName = m.getAttribute("hostName");
				// start is given in minutes from the box's start, so the meetings are always current
				meeting.start = now.plusMinutes(Integer.parseInt(m.getAttribute("start")));
				meeting.end = meeting.start.plusMinutes(Integer.parseInt(m.getAttribute("minutes")));
				room.meetings.add(meeting);
			}
			rooms.put(room.id, room);
		}
	}

	void start(InetAddress address) throws IOException {
		server = new ServerSocket(ControlBox.TCP_PORT, 8, address);
		ControlBox.thread("box-tcp", () -> {
			while (!server.isClosed()) {
				try {
					Connection c = new Connection(server.accept());
					connections.add(c);
					ControlBox.thread("box-tcp-connection", c::run);
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException ignored) {
		}
		for (Connection c : connections)
			c.close();
	}

	/** Object state changes (from a runprog on any path) go to every handshaken panel. */
	void broadcast(List<String> lines) {
		for (Connection c : connections)
			if (c.key != null)
				c.send(1, String.join("\n", lines));
	}

	class Connection {
		final Socket socket;
		byte[] key;
		String pid;
		long lastAck = System.currentTimeMillis();

		Connection(Socket socket) {
			this.socket = socket;
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			connections.remove(this);
		}

		synchronized void write(byte[] frame) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		/** One §1 payload, encrypted with the key table (type 1). */
		void send(int ctrlCode, String text) {
			write(BoxProjects.frame(ctrlCode, 1, BoxProjects.xor(text.getBytes(StandardCharsets.UTF_8), key)));
		}

		/** One payload circle-encoded (type 2), for what the panel must read before it has a key. */
		void sendCircle(int ctrlCode, String text) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			CircleEncoder.circleEncodeHandle(CIRCLE_KEY, data, data.length, 'A', 'E');
			write(BoxProjects.frame(ctrlCode, 2, data));
		}

		void run() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (!socket.isClosed()) {
					if (in.readUnsignedByte() != 'V' || in.readUnsignedByte() != 'K')
						continue;
					int ctrl = in.readUnsignedShort(), fmt = in.readUnsignedByte(), len = in.readInt();
					byte[] payload = new byte[len];
					in.readFully(payload);
					handle(ctrl, fmt, payload);
				}
			} catch (IOException e) {
				// the panel closed the channel
			}
			close();
		}

		void handle(int ctrl, int fmt, byte[] payload) {
			String text;
			if (fmt == 2) {
				CircleEncoder.circleEncodeHandle(CIRCLE_KEY, payload, payload.length, 'A', 'D');
				text = new String(payload, StandardCharsets.UTF_8);
			} else if (fmt == 1) {
				if (key == null && !findKey(payload))
					return;
				text = new String(BoxProjects.xor(payload, key), StandardCharsets.UTF_8);
			} else
				return;
			Map<String, String> f = fields(text);
			box.received.add("tcp " + ctrl + " " + f);
			switch (ctrl) {
				case 3: // handshake after connect.cgi: the key table is the one connect.cgi gave
				case 4: { // handshake of the TCP flow: hws, pid, dname
					if (ctrl == 4) {
						String reply = box.connect(f.get("hws"), f.get("pid"));
						if (!reply.startsWith("{\"Result\":0")) {
							sendCircle(163, with(reply, 163));
							return;
						}
						synchronized (box) {
							key = BoxProjects.unhex(box.panels.get(f.get("pid")));
						}
						sendCircle(132, "table=" + BoxProjects.hex(key) + ";");
					}
					pid = f.get("pid");
					send(163, BoxProjects.record(0, "DataType", 163));
					ControlBox.thread("box-tcp-keepalive", this::keepAlive);
					break;
				}
				case 7: // the panel's "type=keepalive" after the handshake: the message queue is cleared
					box.clearMsg(pid);
					send(7, BoxProjects.record(0, "DataType", 162));
					break;
				case 5: // the sync ends with a 164 record, which tells the panel the sync is complete
					send(5, box.viewerSync(pid) + "\n" + BoxProjects.record(0, "DataType", 164));
					break;
				case 1:
					send(1, with(box.runProg(f.get("cmd"), pid, f.get("bid"), f.get("pwd")), 160));
					break;
				case 0x80:
					lastAck = System.currentTimeMillis();
					break;
				case 11:
					send(11, rbs(text));
					break;
				default:
					break;
			}
		}

		/** A type-1 payload before any handshake on this channel: the key of the panel whose pid it names. */
		boolean findKey(byte[] payload) {
			synchronized (box) {
				for (Map.Entry<String, String> p : box.panels.entrySet()) {
					byte[] k = BoxProjects.unhex(p.getValue());
					if (new String(BoxProjects.xor(payload, k), StandardCharsets.UTF_8).contains("pid=" + p.getKey() + ";")) {
						key = k;
						return true;
					}
				}
			}
			return false;
		}

		/** The box pings every 5 s (type 5); the panel answers with an ACK. */
		void keepAlive() {
			while (!socket.isClosed()) {
				try {
					Thread.sleep(KEEPALIVE_MS);
				} catch (InterruptedException e) {
					return;
				}
				send(7, BoxProjects.record(0, "DataType", 5));
				for (String trigger : reminders())
					send(11, trigger);
			}
		}
	}

	static String with(String record, int dataType) {
		return record.replace("\"Data\":{", "\"Data\":{\"DataType\":" + dataType + (record.contains("\"Data\":{}") ? "" : ","));
	}

	static Map<String, String> fields(String text) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String part : text.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				m.put(part.substring(0, eq).trim(), part.substring(eq + 1));
		}
		return m;
	}

	static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");

	/** The flat fields of a JSON object (strings unescaped as far as the panel escapes them). */
	static Map<String, String> json(String text) {
		Map<String, String> m = new LinkedHashMap<>();
		Matcher matcher = JSON_FIELD.matcher(text);
		while (matcher.find())
			m.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2).replace("\\/", "/").replace("\\\"", "\"") : matcher.group(3));
		return m;
	}

	/* ---- room booking ---- */

	/** A type-11 request {cmsIndex, url, method, body} answered as a type-30 record. */
	synchronized String rbs(String request) {
		Map<String, String> req = json(request);
		String url = req.getOrDefault("url", "");
		Map<String, String> q = new LinkedHashMap<>();
		String response;
		int err = 0;
		if ("POST".equals(req.get("method"))) {
			q = json(URLDecoder.decode(req.getOrDefault("body", ""), StandardCharsets.UTF_8));
			vid = q.getOrDefault("vid", vid);
			response = update(q);
		} else {
			int at = url.indexOf('?');
			if (at >= 0)
				q = ControlBox.form(url.substring(at + 1));
			vid = q.getOrDefault("vid", vid);
			if (url.startsWith("/rest/communication/meetingInfo"))
				response = meetingInfo(q);
			else if (url.startsWith("/rest/communication/roomStatusInfo"))
				response = roomStatus(q);
			else {
				response = "{}";
				err = 404;
			}
		}
		String reply = "{\"cmsIndex\":" + req.getOrDefault("cmsIndex", "0") + ",\"errcode\":" + err + ",\"response\":" + BoxProjects.quote(response) + "}";
		return BoxProjects.record(0, "DataType", 30, "DataContent", BoxProjects.hex(reply.getBytes(StandardCharsets.UTF_8)));
	}

	static int status(Room room, LocalDateTime now) {
		for (Meeting m : room.meetings)
			if (!now.isBefore(m.start) && now.isBefore(m.end))
				return "checkedIn".equals(m.status) ? 2 : 1;
		return 0;
	}

	static String meetingJson(Meeting m, int roomStatus) {
		return "{\"id\":" + BoxProjects.quote(m.id) + ",\"start\":" + BoxProjects.quote(TIME.format(m.start)) + ",\"end\":"
				+ BoxProjects.quote(TIME.format(m.end)) + ",\"title\":" + BoxProjects.quote(BoxProjects.hexUnicode(m.title))
				+ ",\"status\":" + BoxProjects.quote(m.status) + ",\"host\":{\"account\":" + BoxProjects.quote(m.account)
				+ ",\"displayName\":" + BoxProjects.quote(BoxProjects.hexUnicode(m.displayName)) + "},\"roomStatus\":" + roomStatus + "}";
	}

	static String roomJson(Room r) {
		return "{\"roomId\":" + BoxProjects.quote(r.id) + ",\"roomName\":" + BoxProjects.quote(BoxProjects.hexUnicode(r.name))
				+ ",\"roomIdentification\":" + r.identification + "}";
	}

	static String head(int feedbackMode, Map<String, String> q) {
		return "{\"feedbackMode\":" + feedbackMode + ",\"vId\":" + BoxProjects.quote(q.getOrDefault("vid", "")) + ",\"pId\":"
				+ BoxProjects.quote(q.getOrDefault("pid", "")) + ",";
	}

	String meetingInfo(Map<String, String> q) {
		LocalDateTime now = LocalDateTime.now();
		List<String> list = new ArrayList<>();
		for (Room r : rooms.values()) {
			if (!r.id.equals(q.get("roomid")) && !q.getOrDefault("roomid", "").isEmpty())
				continue;
			r.meetings.removeIf(m -> !now.isBefore(m.end));
			Meeting first = null;
			for (Meeting m : r.meetings)
				if (first == null || m.start.isBefore(first.start))
					first = m;
			// the panel keeps one meeting per room: the current or next one, or none
			list.add("{\"meetingInfo\":" + (first == null ? "{\"roomStatus\":0}" : meetingJson(first, status(r, now))) + ",\"roomInfo\":" + roomJson(r) + "}");
		}
		return head(0, q) + "\"rbsOperation\":0,\"meetingList\":[" + String.join(",", list) + "]}";
	}

	String roomStatus(Map<String, String> q) {
		LocalDateTime now = LocalDateTime.now();
		List<String> list = new ArrayList<>();
		for (Room r : rooms.values()) {
			String room = roomJson(r);
			list.add(room.substring(0, room.length() - 1) + ",\"roomStatus\":" + status(r, now) + "}");
		}
		return head(4, q) + "\"roomStatusList\":[" + String.join(",", list) + "]}";
	}

	/** A reminder trigger (feedbackMode 2, rbsOperation 1) for each checked-in meeting near its end. */
	synchronized List<String> reminders() {
		LocalDateTime now = LocalDateTime.now();
		List<String> out = new ArrayList<>();
		for (Room r : rooms.values())
			for (Meeting m : r.meetings)
				if ("checkedIn".equals(m.status) && !m.reminded && now.isBefore(m.end) && !now.plusMinutes(REMIND_MINUTES).isBefore(m.end)) {
					m.reminded = true;
					String trigger = "{\"feedbackMode\":2,\"vIdList\":[" + BoxProjects.quote(vid) + "],\"rbsOperation\":1,\"meeting\":{\"meetingInfo\":"
							+ meetingJson(m, 2) + ",\"roomInfo\":" + roomJson(r) + ",\"roomStatus\":2}}";
					String reply = "{\"cmsIndex\":0,\"errcode\":0,\"response\":" + BoxProjects.quote(trigger) + "}";
					out.add(BoxProjects.record(0, "DataType", 30, "DataContent", BoxProjects.hex(reply.getBytes(StandardCharsets.UTF_8))));
				}
		return out;
	}

	/** Check in 769, check out 770, release 771, extend 772, query 773, quick book 774. */
	String update(Map<String, String> q) {
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		int action = Integer.parseInt(q.getOrDefault("actionType", "773"));
		int duration = Integer.parseInt(q.getOrDefault("duration", "0"));
		Room room = rooms.get(q.get("roomid"));
		int error = 0, signIn = 0, maxMinLeft = 0;
		Meeting meeting = null;
		if (room == null)
			error = 201;
		else if (room.identification != 0 && action != 773
				&& !q.getOrDefault("identifyValue", "").equals("2".equals(q.get("identifyType")) ? room.card : room.pin))
			error = 401; // the PIN or card does not identify anyone
		else {
			for (Meeting m : room.meetings)
				if (m.id.equals(q.get("meetingId")) || (q.getOrDefault("meetingId", "").isEmpty() && !now.isBefore(m.start) && now.isBefore(m.end)))
					meeting = m;
			Meeting next = null;
			for (Meeting m : room.meetings)
				if (m.start.isAfter(now) && m != meeting && (next == null || m.start.isBefore(next.start)))
					next = m;
			maxMinLeft = next == null ? 120 : (int) ChronoUnit.MINUTES.between(meeting == null ? now : meeting.end, next.start);
			switch (action) {
				case 769:
					if (meeting == null)
						error = -1;
					else {
						meeting.status = "checkedIn";
						signIn = 1;
					}
					break;
				case 770:
				case 771:
					if (meeting == null)
						error = -1;
					else
						room.meetings.remove(meeting);
					break;
				case 772:
					if (meeting == null)
						error = -1;
					else if (duration > maxMinLeft)
						error = 2015;
					else
						meeting.end = meeting.end.plusMinutes(duration);
					break;
				case 774:
					if (status(room, now) != 0)
						error = 3;
					else if (duration > maxMinLeft)
						error = 2015;
					else {
						meeting = new Meeting();
						meeting.id = "M" + (++meetingSeq);
						meeting.title = "Quick booking";
						meeting.account = q.getOrDefault("identifyValue", "");
						meeting.displayName = meeting.account;
						meeting.start = now;
						meeting.end = now.plusMinutes(duration);
						meeting.status = "checkedIn";
						room.meetings.add(meeting);
						signIn = 1;
					}
					break;
				default:
					break;
			}
		}
		StringBuilder r = new StringBuilder("{\"roomId\":").append(BoxProjects.quote(q.getOrDefault("roomid", "")))
				.append(",\"errorCode\":").append(error).append(",\"maxMinLeft\":").append(maxMinLeft)
				.append(",\"signInStatus\":").append(signIn).append(",\"meetingId\":")
				.append(BoxProjects.quote(meeting == null ? "" : meeting.id)).append(",\"roomStatus\":")
				.append(room == null ? 3 : status(room, now));
		if (meeting != null)
			r.append(",\"meetingInfo\":").append(meetingJson(meeting, room == null ? 3 : status(room, now)));
		return head(1, q) + "\"actionType\":" + action + ",\"result\":[" + r.append('}') + "]}";
	}
}
