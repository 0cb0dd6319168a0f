// STAND-IN: part of the control box stand-in (stubs/box, see stubs/README.md "Control box").
// Builds the box's viewer projects from the readable sources in stubs/box/viewers and writes the
// formats of stubs/README.md: §1 reply records, §2 GUI file, §3 frames, §4 XOR.
package controlbox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BoxProjects {

	/** One viewer project as the box serves it. */
	public static class Viewer {
		public String name;          // VList entry: <idx>_<hex UTF-16 name>_GUI
		public String room;
		public String viewerId;
		public String accessKey = "";
		public String guiXml;        // the XML the panel reads (BOXSOURCE removed)
		public String guiChecksum;
		public String hwCheckSum;
		public byte[] zip;
		/** script file name -> effects {objId, dataType, content} */
		public Map<String, List<String[]>> scripts = new LinkedHashMap<>();
		/** objects whose effects need the button password: objId -> password */
		public Map<String, String> passwords = new LinkedHashMap<>();
		/** initial object states {objId, dataType, content} */
		public List<String[]> states = new ArrayList<>();
		/** controller id -> extender ids of the CONNECTLIST */
		public List<Integer> extenders = new ArrayList<>();
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String serialize(Node node) throws Exception {
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(w));
		return w.toString();
	}

	public static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	/** Reads one viewer source (GUI XML plus a BOXSOURCE element only the box reads). */
	public static Viewer load(File source, int index, String mac) throws Exception {
		Document doc = parse(new String(java.nio.file.Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
		Element root = doc.getDocumentElement();
		Element box = children(root, "BOXSOURCE").get(0);
		Viewer v = new Viewer();
		String title = box.getAttribute("title");
		v.name = index + "_" + hexUnicode(title) + "_GUI";
		v.room = box.getAttribute("room");
		v.accessKey = box.getAttribute("accessKey");
		v.viewerId = children(root, "VIEWERID").get(0).getTextContent().trim();
		for (Element s : children(box, "SCRIPT")) {
			List<String[]> effects = new ArrayList<>();
			for (Element set : children(s, "SET"))
				effects.add(new String[] {set.getAttribute("obj"), set.getAttribute("type"), set.getAttribute("content")});
			v.scripts.put(s.getAttribute("file"), effects);
		}
		for (Element st : children(box, "STATE"))
			v.states.add(new String[] {st.getAttribute("obj"), st.getAttribute("type"), st.getAttribute("content")});
		for (Element ext : children(root, "EXTENDER"))
			v.extenders.add(Integer.parseInt(ext.getAttribute("extenderid")));
		// protected buttons: the PASSWORD element of an operation (pid = button id sent as "bid")
		for (Element pwd : children(root, "PASSWORD"))
			if ("1".equals(pwd.getAttribute("protect")))
				v.passwords.put(pwd.getAttribute("pid"), pwd.getAttribute("pwd"));
		String cmpt = box.getAttribute("cmpt");
		root.removeChild(box);
		v.guiXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + serialize(root);
		byte[] xml = v.guiXml.getBytes(StandardCharsets.UTF_8);
		v.guiChecksum = String.format("%08X", crc(xml, 0, xml.length));
		byte[] hw = (mac + "/" + v.name).getBytes(StandardCharsets.UTF_8);
		v.hwCheckSum = String.format("%08X", crc(hw, 0, hw.length));
		v.zip = zip(v, index, xml, root, cmpt);
		return v;
	}

	/** The zip that Task/DownloadTask unpacks: <viewer>/GUI/<idx>_<room>, Resource/, hwCheckSum, CMPTInfo. */
	static byte[] zip(Viewer v, int index, byte[] xml, Element root, String cmpt) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			put(z, v.name + "/GUI/" + index + "_" + v.room, guiFile(xml));
			Set<String> images = new LinkedHashSet<>();
			for (String tag : new String[] {"BACKGROUND", "IMG"})
				for (Element e : children(root, tag))
					if (!e.getTextContent().trim().isEmpty())
						images.add(e.getTextContent().trim());
			for (Element e : children(root, "*"))
				if (!e.getAttribute("img").isEmpty())
					images.add(e.getAttribute("img"));
			for (String image : images)
				put(z, v.name + "/Resource/" + image, placeholder(image));
			put(z, v.name + "/hwCheckSum", v.hwCheckSum.getBytes(StandardCharsets.US_ASCII));
			StringBuilder info = new StringBuilder("<CMPTINFO><CMPTVALUE>" + cmpt + "</CMPTVALUE><CMPTLIST>");
			long bits = Long.parseLong(cmpt, 16);
			for (int i = 0; i < 64; i++)
				if ((bits >> i & 1) != 0)
					info.append("<ITEM index=\"").append(i).append("\">feature ").append(i).append("</ITEM>");
			put(z, v.name + "/CMPTInfo", info.append("</CMPTLIST></CMPTINFO>").toString().getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	static void put(ZipOutputStream z, String name, byte[] data) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.closeEntry();
	}

	/** A tiny one-colour PNG; the colour comes from the name. */
	static byte[] placeholder(String name) throws IOException {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() & 0xFFFFFF;
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/* ---- §2 GUI file ---- */

	static final int HEADER_LEN = 86, KEY_LEN = 16;

	public static byte[] guiFile(byte[] xml) {
		byte[] h = new byte[HEADER_LEN + KEY_LEN + xml.length];
		h[0] = 'G'; h[1] = 'V'; h[2] = 'L'; h[3] = 'U';
		sector(h, 4, 1, 0, 0);
		sector(h, 15, 2, 0, 0);
		sector(h, 26, 3, HEADER_LEN, KEY_LEN);
		sector(h, 37, 4, HEADER_LEN + KEY_LEN, xml.length);
		System.arraycopy(new byte[] {(byte) 0xA1, 4, 4, 0, 0, 1}, 0, h, 48, 6);
		long crc = crc(xml, 0, xml.length);
		h[54] = (byte) 0xA2;
		h[55] = 9;
		System.arraycopy(String.format("%08X", crc).getBytes(StandardCharsets.US_ASCII), 0, h, 56, 8);
		h[64] = 1;
		System.arraycopy(new byte[] {(byte) 0xA3, 12, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1}, 0, h, 65, 14);
		long hcrc = ~crc(h, 0, 79);
		h[79] = (byte) 0xA4;
		h[80] = 5;
		for (int i = 0; i < 4; i++)
			h[81 + i] = (byte) (hcrc >> (8 * i));
		h[85] = 0;
		long seed = crc;
		for (int i = 0; i < KEY_LEN; i++) {
			seed = (seed * 1103515245L + 12345L) & 0xFFFFFFFFL;
			h[HEADER_LEN + i] = (byte) (seed >> 16);
		}
		for (int i = 0; i < xml.length; i++)
			h[HEADER_LEN + KEY_LEN + i] = (byte) (xml[i] ^ h[HEADER_LEN + i % KEY_LEN]);
		return h;
	}

	static void sector(byte[] h, int at, int symbol, int addr, int len) {
		h[at] = (byte) symbol;
		h[at + 1] = 9;
		for (int i = 0; i < 3; i++) {
			h[at + 2 + i] = (byte) (addr >> (8 * i));
			h[at + 6 + i] = (byte) (len >> (8 * i));
		}
		h[at + 10] = 1;
	}

	static long crc(byte[] b, int off, int len) {
		CRC32 c = new CRC32();
		c.update(b, off, len);
		return c.getValue();
	}

	/* ---- §1 reply records ---- */

	/** {"Result":r,"Data":{k:v,...}}: values are Integer (number) or String. */
	public static String record(int result, Object... keyValues) {
		StringBuilder s = new StringBuilder("{\"Result\":").append(result).append(",\"Data\":{");
		for (int i = 0; i < keyValues.length; i += 2) {
			if (i > 0)
				s.append(',');
			s.append('"').append(keyValues[i]).append("\":");
			Object v = keyValues[i + 1];
			if (v instanceof Integer)
				s.append(v);
			else
				s.append(quote(String.valueOf(v)));
		}
		return s.append("}}").toString();
	}

	public static String quote(String v) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\')
				s.append('\\').append(c);
			else if (c < 0x20)
				s.append(String.format("\\u%04x", (int) c));
			else
				s.append(c);
		}
		return s.append('"').toString();
	}

	/* ---- §3 frames, §4 XOR ---- */

	public static byte[] frame(int ctrlCode, int encryptFmt, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(9 + payload.length);
		b.put((byte) 'V').put((byte) 'K').putShort((short) ctrlCode).put((byte) encryptFmt).putInt(payload.length).put(payload);
		return b.array();
	}

	public static byte[] xor(byte[] in, byte[] key) {
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = (byte) (in[i] ^ key[i % key.length]);
		return out;
	}

	/* ---- hex text as the app's StringTransformer reads it ---- */

	public static String hexUnicode(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray())
			s.append(String.format("%04X", (int) c));
		return s.toString();
	}

	public static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02X", b));
		return s.toString();
	}

	public static byte[] unhex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
