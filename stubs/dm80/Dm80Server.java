/*
 * Dm80Server: a replacement for the DM80 server, for running and testing this app. It is not the
 * real DM80 server. It was written from what the app's own code sends and expects (dm80/Dm80Client,
 * data/SttXmlParser, the Request and Post classes in dm80/, Session, visit/VisitController), and
 * answers from a small seed file plus what the app has posted since it started. Plain JDK, no
 * dependencies, state in memory only.
 *
 * Start:   java stubs/dm80/Dm80Server.java --port 7070 --seed stubs/dm80/seed.xml
 * The app: setting_dm80_1 = 127.0.0.1:7070 (setting_dm80_2 = a second instance for the secondary).
 * Console, one command a line on standard input:
 *   alarm <consumerId> <priority> <text...>   push a new alarm for a service user
 *   voicealarm ... / ipacsalarm ...           the same as a voice alarm: the central calls the
 *                                             phone / the phone calls the service user back
 *   status <alarmNr> <Status>                 push an alarm status, e.g. Revoked or Completed
 * In tests: new Dm80Server(0, seedXmlText, consoleIn) or Dm80Server.start(0, seedPath, consoleIn),
 * then getPort(), lines() and stop().
 *
 * The link: each message is framed as 0x02 + Base64(ciphertext) + 0x03. The cipher is the app's
 * SttCipher: byte i of a message, counted from 0 at the message start, is XORed with
 * "DM80-STT"[i % 8]. Replies are gzip(UTF-8 XML) before the cipher. The AuthRequiredRequest (an AES
 * key under a public key whose private half is not here) is declined with an Error, so the link
 * stays on SttCipher.
 */
package dm80;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Dm80Server {
	private static final byte[] KEY = "DM80-STT".getBytes(StandardCharsets.US_ASCII);
	private static final String[] COLORS = { "#d0021b", "#f5a623", "#f8e71c", "#7ed321" };
	/** PersonInfo children and the Consumer attributes they come from. */
	private static final String[][] PERSON_FIELDS = { { "FirstName", "firstName" }, { "LastName", "lastName" },
			{ "Address", "address" }, { "ZipCode", "zipCode" }, { "City", "city" }, { "DoorCode", "doorCode" },
			{ "KeyInfo", "keyInfo" }, { "PhoneNo", "phone" }, { "HealthInformation", "health" },
			{ "RouteDescription", "route" }, { "RFID", "rfid" } };

	private final ServerSocket server;
	private final Document seed;
	private final Element loginSettings;
	private final Map<String, Element> teams = new LinkedHashMap<>();
	private final Map<String, Element> users = new LinkedHashMap<>();
	private final Map<String, Element> consumers = new LinkedHashMap<>();
	private final Map<String, Element> locks = new LinkedHashMap<>();
	private final Map<String, Element> lists = new HashMap<>();
	private final List<Element> visits = new ArrayList<>();
	private final List<Element> activities = new ArrayList<>();
	private final List<Element> notes = new ArrayList<>();
	private final List<Element> firmware = new ArrayList<>();
	private final List<Element> signatures = new ArrayList<>();

	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final Map<String, Alarm> alarms = new LinkedHashMap<>();
	private final List<VisitReport> visitReports = new ArrayList<>();
	private final Set<String> seenPosts = new HashSet<>();
	private final Map<String, String> unackedPushes = new HashMap<>();
	private final List<Runnable> afterAck = new ArrayList<>();
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private int nextAlarmNr = 1;
	private long nextPushId = 1000000;
	private int nextConnNr = 1;
	private volatile boolean stopped;
	private final Thread acceptor;

	/** An alarm pushed from the console, and what happened to it since. */
	private static class Alarm {
		String nr, consumer, text, time, status = "Unhandled", assignee = "", reasonId = "", kind;
		int priority;
		final Set<String> recipients = new LinkedHashSet<>();
	}

	/** A visit end (36) or interrupt (33) that the app reported. */
	private static class VisitReport {
		String consumer, visitId, regType, time, user;
		final List<String> services = new ArrayList<>();
	}

	/** One socket from the app: its frames, and the user logged in on it. */
	private class Conn implements Runnable {
		final Socket socket;
		final OutputStream out;
		final int nr = nextConnNr++;
		volatile Element user;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
				ByteArrayOutputStream frame = null;
				for (int b; (b = in.read()) != -1;) {
					if (b == 2) {
						frame = new ByteArrayOutputStream();
					} else if (b == 3 && frame != null) {
						receive(this, frame.toByteArray());
						frame = null;
					} else if (frame != null) {
						frame.write(b);
					}
				}
			} catch (IOException e) {
				// the socket closed
			} finally {
				conns.remove(this);
				close();
				log("conn #" + nr + " closed" + (user != null ? " (" + attribute(user, "name") + ")" : ""));
			}
		}

		synchronized void send(String xml) {
			try {
				out.write(2);
				out.write(encode(xml));
				out.write(3);
				out.flush();
			} catch (IOException e) {
				log("conn #" + nr + " send failed: " + e.getMessage());
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 7070;
		String seedFile = "stubs/dm80/seed.xml";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--port".equals(args[i]))
				port = Integer.parseInt(args[i + 1]);
			else if ("--seed".equals(args[i]))
				seedFile = args[i + 1];
		}
		start(port, Paths.get(seedFile), System.in);
	}

	public static Dm80Server start(int port, Path seedFile, InputStream console) throws Exception {
		return new Dm80Server(port, new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), console);
	}

	/** Loads the seed, listens on 127.0.0.1:port (0 = any free port) and reads console commands. */
	public Dm80Server(int port, String seedXml, final InputStream console) throws Exception {
		seed = parse(seedXml);
		Element root = seed.getDocumentElement();
		loginSettings = child(root, "LoginSettings");
		for (Element e : children(root, null)) {
			String n = e.getNodeName();
			if ("Team".equals(n))
				teams.put(attribute(e, "id"), e);
			else if ("User".equals(n))
				users.put(attribute(e, "name").toLowerCase(Locale.ROOT), e);
			else if ("Consumer".equals(n))
				consumers.put(attribute(e, "id"), e);
			else if ("Lock".equals(n))
				locks.put(attribute(e, "address").toUpperCase(Locale.ROOT), e);
			else if ("List".equals(n))
				lists.put(attribute(e, "category"), e);
			else if ("Visit".equals(n))
				visits.add(normalizeTime(e, "start"));
			else if ("Activity".equals(n))
				activities.add(normalizeTime(e, "start"));
			else if ("Note".equals(n))
				notes.add(normalizeTime(e, "time"));
			else if ("Firmware".equals(n))
				firmware.add(e);
			else if ("FirmwareSignature".equals(n))
				signatures.add(e);
		}
		sortByTime(visits, "start");
		sortByTime(activities, "start");
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "dm80-accept");
		acceptor.start();
		if (console != null) {
			Thread reader = new Thread(new Runnable() {
				public void run() {
					consoleLoop(console);
				}
			}, "dm80-console");
			reader.setDaemon(true);
			reader.start();
		}
		log("DM80 replacement listening on 127.0.0.1:" + getPort() + " (" + users.size() + " users, "
				+ consumers.size() + " service users, " + locks.size() + " locks)");
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Every line printed so far: posts, pushes, logins, errors. */
	public List<String> lines() {
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}

	public void stop() {
		stopped = true;
		try {
			server.close();
			// The port is free once the accepting thread has let go of it.
			acceptor.join();
		} catch (IOException e) {
			// already closed
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Conn c : conns)
			c.close();
	}

	private void acceptLoop() {
		while (!stopped && !server.isClosed()) {
			try {
				Conn c = new Conn(server.accept());
				conns.add(c);
				if (stopped) {
					// Accepted while stop() ran: closed, not served.
					c.close();
					break;
				}
				Thread t = new Thread(c, "dm80-conn-" + c.nr);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!stopped && !server.isClosed())
					log("accept failed: " + e.getMessage());
			}
		}
	}

	private void consoleLoop(InputStream in) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;)
				command(line.trim());
		} catch (IOException e) {
			log("console closed: " + e.getMessage());
		}
	}

	private synchronized void command(String line) {
		String[] w = line.split("\\s+", 4);
		if (w[0].isEmpty())
			return;
		if (w[0].matches("alarm|voicealarm|ipacsalarm") && w.length >= 3)
			newAlarm(w[1], w[2], w.length > 3 ? w[3] : "", w[0]);
		else if ("status".equals(w[0]) && w.length == 3)
			alarmStatus(w[1], w[2]);
		else
			log("error: unknown command '" + line + "'. Use: alarm|voicealarm|ipacsalarm <consumerId> <priority> <text...>"
					+ " | status <alarmNr> <Status>");
	}

	// ---------------------------------------------------------------- messages from the app

	private synchronized void receive(Conn c, byte[] frame) {
		String xml;
		Element root;
		try {
			xml = decode(frame);
		} catch (Exception e) {
			log("conn #" + c.nr + " error: undecodable frame: " + e);
			return;
		}
		try {
			root = parse(xml).getDocumentElement();
		} catch (Exception e) {
			// The app writes most values unescaped: a stray & is taken as text.
			try {
				root = parse(xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;"))
						.getDocumentElement();
			} catch (Exception e2) {
				log("conn #" + c.nr + " error: not XML: " + xml);
				return;
			}
		}
		String id = text(root, "MessageID");
		Element data = child(child(root, "Data"), null);
		String kind = root.getNodeName();
		try {
			if ("Ack".equals(kind)) {
				String what = unackedPushes.remove(id);
				if (what != null)
					log("ack of push " + id + " (" + what + ") from " + who(c));
			} else if ("Request".equals(kind)) {
				request(c, id, data);
			} else if ("Post".equals(kind)) {
				post(c, id, data);
			} else {
				log("conn #" + c.nr + " error: unknown message " + kind);
			}
		} catch (RuntimeException e) {
			log("conn #" + c.nr + " error handling " + kind + " " + id + ": " + e);
		} finally {
			afterAck.clear();
		}
	}

	private void request(Conn c, String id, Element d) {
		String n = d == null ? "" : d.getNodeName();
		if ("AuthRequiredRequest".equals(n)) {
			log("conn #" + c.nr + ": AuthRequiredRequest declined, the link stays on SttCipher");
			StringBuilder sb = new StringBuilder();
			tag(sb, "Status", "AuthNotSupported");
			tag(sb, "ErrorMessage", "No private key for the AES key exchange");
			send(c, "Error", id, sb.toString());
		} else if ("MELoginRequest".equals(n)) {
			login(c, id, d);
		} else if ("KeepAlive".equals(n)) {
			respond(c, id, "<KeepAlive></KeepAlive>");
			log("keep-alive from " + who(c));
		} else if ("RequestData".equals(n)) {
			List<Element> reqs = children(child(d, "RequestList"), "Request");
			StringBuilder sb = new StringBuilder("<DataResponse>");
			for (Element r : reqs)
				list(sb, c, text(r, "Type"), text(r, "Key"), text(r, "Value"), text(r, "Param"));
			// VisitController casts a multi-list answer to a Vector, which the app's parser makes
			// only from two or more children. A lone person or lock list gets an inert second one.
			if (reqs.size() == 1 && "TeamID".equals(text(reqs.get(0), "Key")))
				sb.append("<TESList><Value>NONE</Value></TESList>");
			respond(c, id, sb.append("</DataResponse>").toString());
		} else {
			log("conn #" + c.nr + " error: unknown request " + n);
			respond(c, id, "<DataResponse></DataResponse>");
		}
	}

	private void login(Conn c, String id, Element d) {
		String name = text(d, "Username");
		Element u = users.get(name.toLowerCase(Locale.ROOT));
		String status;
		if (!"2".equals(text(d, "ProtocolVersion")))
			status = "BadProtocolVersion";
		else if (u == null || !md5(attribute(u, "password")).equalsIgnoreCase(text(d, "Password")))
			status = "BadCredentials";
		else if (!attribute(u, "phone").isEmpty() && !digits(attribute(u, "phone")).equals(digits(text(d, "MENumber"))))
			status = "BadPhoneNumber";
		else
			status = "Accepted";
		StringBuilder sb = new StringBuilder("<MELoginResponse>");
		tag(sb, "Status", status);
		if ("Accepted".equals(status)) {
			c.user = u;
			tag(sb, "PersonnelID", attribute(u, "personnelId"));
			Map<String, String> settings = new LinkedHashMap<>();
			for (Element s : children(loginSettings, null))
				settings.put(s.getNodeName(), s.getTextContent().trim());
			for (Element s : children(child(u, "LoginSettings"), null))
				settings.put(s.getNodeName(), s.getTextContent().trim());
			for (Map.Entry<String, String> s : settings.entrySet())
				tag(sb, s.getKey(), s.getValue());
			sb.append("<Departments>");
			for (Element m : children(u, "Member")) {
				Element t = teams.get(attribute(m, "team"));
				if (t == null)
					continue;
				sb.append("<Department>");
				tag(sb, "Name", attribute(t, "name"));
				tag(sb, "Guid", attribute(t, "id"));
				sb.append("<Roles>");
				for (String r : words(attribute(m, "roles")))
					tag(sb, "Role", r);
				sb.append("</Roles><Modules>");
				for (String mod : words(attribute(t, "modules")))
					tag(sb, "Module", mod);
				sb.append("</Modules>");
				tag(sb, "AlarmAction", String.valueOf(!"false".equals(attribute(t, "alarmAction"))));
				tag(sb, "AlarmReason", String.valueOf(!"false".equals(attribute(t, "alarmReason"))));
				sb.append("</Department>");
			}
			sb.append("</Departments>");
		} else {
			c.user = null;
		}
		respond(c, id, sb.append("</MELoginResponse>").toString());
		log("conn #" + c.nr + ": login " + name + " -> " + status);
	}

	/** Appends the answer to one list request, or nothing when there is none. */
	private void list(StringBuilder sb, Conn c, String type, String key, String value, String param) {
		if ("TeamList".equals(type)) {
			Element u = userByPid(value);
			sb.append("<TeamList>");
			tag(sb, "PersonnelID", value);
			for (Element m : children(u, "Member")) {
				Element t = teams.get(attribute(m, "team"));
				if (t != null) {
					sb.append("<Team>");
					tag(sb, "TeamID", attribute(t, "id"));
					tag(sb, "Name", attribute(t, "name"));
					sb.append("</Team>");
				}
			}
			sb.append("</TeamList>");
		} else if ("PersonInfo".equals(type) && "TeamID".equals(key)) {
			String team = value.split(",")[0];
			sb.append("<PersonInfoList>");
			for (Element p : consumers.values())
				if (words(attribute(p, "teams")).contains(team))
					personInfo(sb, p, !"nolocks".equals(param));
			sb.append("</PersonInfoList>");
		} else if ("PersonInfo".equals(type)) {
			Element p = consumers.get(value);
			if (p != null)
				personInfo(sb, p, true);
		} else if ("TESList".equals(type)) {
			sb.append("<TESList>");
			tag(sb, "Value", value);
			for (Element i : children(lists.get(value), "Item"))
				tesItem(sb, i);
			sb.append("</TESList>");
		} else if ("PersonnelSchedule".equals(type)) {
			schedule(sb, userByPid(value));
		} else if ("LockInfo".equals(type) && "TeamID".equals(key)) {
			boolean keys = "withkeys".equals(param) && hasRole(c.user, value, "Performer");
			sb.append("<LockInfoList>");
			for (Element l : locks.values()) {
				Element owner = consumers.get(attribute(l, "owner"));
				if (owner != null && words(attribute(owner, "teams")).contains(value))
					lockInfo(sb, l, keys);
			}
			if (!firmware.isEmpty()) {
				sb.append("<RecommendedVersions>");
				for (Element f : firmware)
					tag(sb, "Version", attribute(f, "version"));
				sb.append("</RecommendedVersions>");
			}
			sb.append("</LockInfoList>");
		} else if ("LockInfo".equals(type)) {
			Element l = lock(key);
			if (l != null)
				lockInfo(sb, l, performerFor(c.user, consumers.get(attribute(l, "owner"))));
		} else if ("CustomerNotes".equals(type)) {
			Element p = consumer(value);
			sb.append("<CustomerNoteList>");
			for (Element n : notes) {
				if (p != null && attribute(n, "consumer").equals(attribute(p, "id"))) {
					sb.append("<Note>");
					tag(sb, "Time", attribute(n, "time"));
					tag(sb, "Text", n.getTextContent().trim());
					tag(sb, "Personnel", attribute(n, "personnel"));
					sb.append("</Note>");
				}
			}
			sb.append("</CustomerNoteList>");
		} else if ("TemporaryKey".equals(type)) {
			temporaryKey(sb, key);
		} else if ("Firmware".equals(type)) {
			for (Element f : firmware) {
				if (attribute(f, "version").equals(value)) {
					String data = f.getTextContent().replaceAll("\\s", "");
					sb.append("<Firmware>");
					tag(sb, "Version", value);
					tag(sb, "DataLength", String.valueOf(data.length()));
					tag(sb, "DecodedDataLength", String.valueOf(Base64.getDecoder().decode(data).length));
					tag(sb, "Data", data);
					tag(sb, "Checksum", attribute(f, "checksum"));
					sb.append("</Firmware>");
				}
			}
		} else if ("FirmwareSignature".equals(type)) {
			String[] v = value.split(",", 2);
			for (Element s : signatures) {
				if (v.length == 2 && attribute(s, "address").equalsIgnoreCase(v[0]) && attribute(s, "version").equals(v[1])) {
					sb.append("<FirmwareSignature>");
					tag(sb, "DeviceAddress", v[0]);
					tag(sb, "Signature", s.getTextContent().replaceAll("\\s", ""));
					tag(sb, "FirmwareVersion", v[1]);
					sb.append("</FirmwareSignature>");
				}
			}
		} else {
			log("error: unknown list request " + type + "/" + key);
		}
	}

	/** Key "address,lockDateTime,userName,base64(key)": the lock's key, valid around the lock's clock. */
	private void temporaryKey(StringBuilder sb, String key) {
		String[] k = key.split(",", 4);
		Element l = lock(k[0]);
		Date lockDate = k.length > 1 ? when(k[1]) : null;
		Element u = k.length > 2 ? users.get(k[2].toLowerCase(Locale.ROOT)) : null;
		if (l == null || lockDate == null || !performerFor(u, consumers.get(attribute(l, "owner")))) {
			log("temporary key refused: " + key);
			return;
		}
		String address = attribute(l, "address").toUpperCase(Locale.ROOT);
		sb.append("<TBDN>");
		tag(sb, "TBDNK", attribute(l, "key"));
		tag(sb, "ValidFrom", format(new Date(lockDate.getTime() - 10 * 60000L)));
		tag(sb, "ValidUntil", format(new Date(lockDate.getTime() + 60 * 60000L)));
		tag(sb, "Address", address.replaceAll("(..)(?!$)", "$1:"));
		sb.append("</TBDN>");
		log("temporary key for " + address + " to " + attribute(u, "name"));
	}

	private void personInfo(StringBuilder sb, Element p, boolean withLocks) {
		sb.append("<PersonInfo><PersonKey>");
		tag(sb, "SSN", attribute(p, "ssn"));
		tag(sb, "ID", attribute(p, "id"));
		tag(sb, "AlarmCode", attribute(p, "alarmCode"));
		sb.append("</PersonKey>");
		for (String[] f : PERSON_FIELDS)
			tag(sb, f[0], attribute(p, f[1]));
		boolean hasNotes = false;
		for (Element n : notes)
			hasNotes |= attribute(n, "consumer").equals(attribute(p, "id"));
		tag(sb, "HasNotes", String.valueOf(hasNotes));
		List<String> granted = words(attribute(p, "services"));
		tag(sb, "ShowAllServices", granted.isEmpty() ? "1" : "0");
		sb.append("<GrantedServices>");
		for (String s : granted)
			tag(sb, "ID", s);
		sb.append("</GrantedServices><Relatives>");
		for (Element r : children(p, "Relative")) {
			sb.append("<Relative>");
			tag(sb, "Name", attribute(r, "name"));
			tag(sb, "Phone", attribute(r, "phone"));
			sb.append("</Relative>");
		}
		sb.append("</Relatives>");
		if (withLocks) {
			sb.append("<Locks>");
			for (Element l : locks.values())
				if (attribute(l, "owner").equals(attribute(p, "id")))
					lockInfo(sb, l, false);
			sb.append("</Locks>");
		}
		sb.append("</PersonInfo>");
	}

	private void lockInfo(StringBuilder sb, Element l, boolean withKey) {
		String address = attribute(l, "address").toUpperCase(Locale.ROOT);
		sb.append("<LockInfo><PersonKey>");
		Element owner = consumers.get(attribute(l, "owner"));
		tag(sb, "SSN", attribute(owner, "ssn"));
		tag(sb, "ID", attribute(l, "owner"));
		sb.append("</PersonKey>");
		tag(sb, "DeviceName", attribute(l, "name"));
		tag(sb, "DeviceAddress", address);
		tag(sb, "SerialNumber", attribute(l, "serial"));
		tag(sb, "DeviceType", attribute(l, "type"));
		if (withKey) {
			Calendar from = Calendar.getInstance();
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			Calendar until = (Calendar) from.clone();
			until.add(Calendar.DAY_OF_MONTH, attribute(l, "validDays").isEmpty() ? 1 : Integer.parseInt(attribute(l, "validDays")));
			sb.append("<TBDN>");
			tag(sb, "TBDNK", attribute(l, "key"));
			tag(sb, "ValidFrom", format(from.getTime()));
			tag(sb, "ValidUntil", format(until.getTime()));
			tag(sb, "Address", address);
			sb.append("</TBDN>");
		}
		sb.append("<FirmwareVersion>");
		tag(sb, "Installed", attribute(l, "firmware"));
		sb.append("</FirmwareVersion>");
		tag(sb, "BattStatus", attribute(l, "battery"));
		if (!attribute(l, "battLowLevel").isEmpty())
			tag(sb, "BattLowLevel", attribute(l, "battLowLevel"));
		tag(sb, "Description", attribute(l, "description"));
		if (!attribute(l, "holdTime").isEmpty())
			tag(sb, "HoldTime", attribute(l, "holdTime"));
		sb.append("</LockInfo>");
	}

	private void tesItem(StringBuilder sb, Element i) {
		sb.append("<Item>");
		tag(sb, "ID", attribute(i, "id"));
		tag(sb, "Text", attribute(i, "text"));
		tag(sb, "Type", attribute(i, "type"));
		tag(sb, "AutoJournal", String.valueOf("true".equals(attribute(i, "autoJournal"))));
		tag(sb, "SubType", attribute(i, "subType"));
		sb.append("</Item>");
	}

	/** The unfinished visits and the activities of one user, Personnel first. */
	private void schedule(StringBuilder sb, Element u) {
		if (u == null)
			return;
		String pid = attribute(u, "personnelId");
		sb.append("<PersonnelSchedule>");
		personnel(sb, u);
		for (Element v : visits) {
			Element p = consumers.get(attribute(v, "consumer"));
			if (!pid.equals(attribute(v, "personnel")) || !attribute(v, "done").isEmpty() || p == null)
				continue;
			sb.append("<ScheduleVisit>");
			personInfo(sb, p, true);
			tag(sb, "VisitName", attribute(v, "name"));
			tag(sb, "VisitID", attribute(v, "id"));
			tag(sb, "Description", attribute(v, "description"));
			tag(sb, "StartDateTime", attribute(v, "start"));
			tag(sb, "Duration", attribute(v, "duration"));
			tag(sb, "Note", attribute(v, "note"));
			for (Element next : upcoming(p, attribute(v, "start"), 1)) {
				sb.append("<NextPlannedVisit>");
				tag(sb, "DateTime", attribute(next, "start"));
				tag(sb, "VisitName", attribute(next, "name"));
				tag(sb, "Personnel", fullName(userByPid(attribute(next, "personnel"))));
				sb.append("</NextPlannedVisit>");
			}
			sb.append("<ServiceList>");
			for (String sid : words(attribute(v, "services"))) {
				Element item = item("SERVICELIST", sid);
				sb.append("<Service>");
				tag(sb, "Type", attribute(item, "type"));
				tag(sb, "ServiceID", sid);
				tag(sb, "ServiceName", attribute(item, "text"));
				tag(sb, "AutoJournal", String.valueOf("true".equals(attribute(item, "autoJournal"))));
				tag(sb, "SubType", attribute(item, "subType"));
				sb.append("</Service>");
			}
			sb.append("</ServiceList>");
			if (!attribute(v, "travelMode").isEmpty())
				tag(sb, "TravelMode", attribute(v, "travelMode"));
			sb.append("</ScheduleVisit>");
		}
		for (Element act : activities) {
			if (!pid.equals(attribute(act, "personnel")))
				continue;
			sb.append("<PersonnelActivity>");
			tag(sb, "ActivityName", attribute(act, "name"));
			tag(sb, "Description", attribute(act, "description"));
			tag(sb, "StartDateTime", attribute(act, "start"));
			tag(sb, "Duration", attribute(act, "duration"));
			tag(sb, "ActivityID", attribute(act, "id"));
			tag(sb, "InstanceID", attribute(act, "instance"));
			sb.append("</PersonnelActivity>");
		}
		sb.append("</PersonnelSchedule>");
	}

	// ---------------------------------------------------------------- posts

	private void post(Conn c, String id, Element d) {
		String type = d == null ? "" : d.getNodeName();
		String flat = flatten(d, "");
		// Stored posts come again after an app restart: the same content is taken once.
		String key = type + " " + flat.replaceAll("DiffTime=\\d*", "");
		boolean repeatable = "AlarmHandling".equals(type);
		String line = "post " + type + " from " + who(c);
		String error;
		if (c.user == null)
			error = "not logged in";
		else if (!repeatable && seenPosts.contains(key))
			error = "";
		else
			error = apply(c, type, d);
		if (error == null || error.isEmpty()) {
			send(c, "Ack", id, "");
			log(line + (error == null ? "" : " (repeated)") + ": " + flat);
			if (error == null && !repeatable)
				seenPosts.add(key);
			for (Runnable r : afterAck)
				r.run();
		} else {
			send(c, "Nack", id, "");
			log(line + " NACK (" + error + "): " + flat);
		}
	}

	/** Stores one post. Returns null when taken, else why not. */
	private String apply(final Conn c, String type, Element d) {
		final String me = attribute(c.user, "name").toLowerCase(Locale.ROOT);
		if ("TaskMessage".equals(type) && !text(d, "AlarmNr").isEmpty()) {
			Alarm al = alarms.get(text(d, "AlarmNr"));
			if (al == null)
				return "unknown alarm";
			al.status = "Completed";
			al.reasonId = text(d, "AlarmReasonID");
			if (al.assignee.isEmpty())
				al.assignee = me;
		} else if ("TaskMessage".equals(type)) {
			Element p = null;
			for (Element x : consumers.values())
				if (attribute(x, "ssn").equals(text(d, "PersonKey/SSN")))
					p = x;
			String reg = text(d, "RegType"), time = text(d, "DateTime"), note = text(d, "Note");
			if (p == null)
				return "unknown person";
			if (!Arrays.asList("31", "33", "36", "99").contains(reg))
				return "unknown RegType " + reg;
			if ("33".equals(reg) || "36".equals(reg)) {
				VisitReport r = new VisitReport();
				r.consumer = attribute(p, "id");
				r.visitId = text(d, "VisitID");
				r.regType = reg;
				r.time = time.isEmpty() ? now() : time;
				r.user = me;
				for (Element s : children(d, "Service"))
					r.services.add(text(s, "ServiceID"));
				visitReports.add(r);
				for (Element v : visits)
					if (attribute(v, "id").equals(r.visitId))
						v.setAttribute("done", reg);
			}
			if (!note.isEmpty()) {
				Element n = seed.createElement("Note");
				n.setAttribute("consumer", attribute(p, "id"));
				n.setAttribute("time", time.isEmpty() ? now() : time);
				n.setAttribute("personnel", fullName(c.user));
				n.setTextContent(note);
				notes.add(n);
				sortByTime(notes, "time");
			}
		} else if ("AlarmHandling".equals(type)) {
			final Alarm al = alarms.get(text(d, "AlarmNr"));
			String status = text(d, "Status");
			if (al == null)
				return "unknown alarm";
			if ("Accepted".equals(status)) {
				if (!al.assignee.isEmpty() && !al.assignee.equals(me))
					return "alarm " + al.nr + " is assigned to " + al.assignee;
				if (!"Unhandled".equals(al.status) && !"Assigned".equals(al.status))
					return "alarm " + al.nr + " is " + al.status;
				al.assignee = me;
				al.status = "Assigned";
				afterAck.add(new Runnable() {
					public void run() {
						push(c, alarmStatusXml(al, "Assigned"), "alarm " + al.nr + " Assigned");
						for (String r : al.recipients) {
							Conn other = online(users.get(r));
							if (!r.equals(me) && other != null)
								push(other, alarmStatusXml(al, "Revoked"), "alarm " + al.nr + " Revoked");
						}
					}
				});
			} else if (!"Rejected".equals(status) && !"IPACSCallFinished".equals(status)) {
				return "unknown status " + status;
			}
		} else if ("LockMessage".equals(type)) {
			if (lock(text(d, "DeviceAddress")) == null)
				return "unknown lock";
		} else if ("RegisterLock".equals(type)) {
			Element l = lock(text(d, "DeviceAddress"));
			String person = text(d, "PersonGuid"), previous = text(d, "PrevPersonGUID");
			if (l == null)
				return "unknown lock";
			if (!person.isEmpty()) {
				if (!consumers.containsKey(person))
					return "unknown person";
				l.setAttribute("owner", person);
				if (!text(d, "SerialNumber").isEmpty())
					l.setAttribute("serial", text(d, "SerialNumber"));
				if (child(d, "Description") != null)
					l.setAttribute("description", text(d, "Description"));
				if (!text(d, "HoldTime").isEmpty())
					l.setAttribute("holdTime", text(d, "HoldTime"));
			} else {
				if (!previous.isEmpty() && !previous.equals(attribute(l, "owner")))
					return "lock is not installed at " + previous;
				l.setAttribute("owner", "");
			}
		} else if ("RegisterRFID".equals(type)) {
			Element p = consumers.get(text(d, "PersonGUID"));
			String tagId = text(d, "TagID");
			if (p == null)
				return "unknown person";
			for (Element x : consumers.values())
				if (!tagId.isEmpty() && attribute(x, "rfid").equalsIgnoreCase(tagId))
					x.setAttribute("rfid", "");
			p.setAttribute("rfid", tagId);
		} else if ("Registration".equals(type)) {
			if (userByPid(text(d, "PersonnelID")) == null)
				return "unknown personnel";
		} else if ("FirmwareUpgradeReport".equals(type)) {
			Element l = lock(text(d, "DeviceAddress"));
			if (l == null)
				return "unknown lock";
			if ("SUCCESS".equals(text(d, "Result")))
				l.setAttribute("firmware", text(d, "Version"));
		} else if ("MELogoutMessage".equals(type)) {
			afterAck.add(new Runnable() {
				public void run() {
					c.user = null;
				}
			});
		} else {
			return "unknown post type";
		}
		return null;
	}

	// ---------------------------------------------------------------- alarms

	private void newAlarm(String consumerId, String priority, String text, String kind) {
		Element p = consumer(consumerId);
		if (p == null) {
			log("error: unknown consumer " + consumerId + ", no alarm pushed");
			return;
		}
		Alarm al = new Alarm();
		try {
			al.priority = Integer.parseInt(priority);
		} catch (NumberFormatException e) {
			log("error: priority must be a number (1 exclusive .. 4 low): " + priority);
			return;
		}
		al.nr = String.valueOf(nextAlarmNr++);
		al.consumer = attribute(p, "id");
		al.text = text;
		al.kind = kind;
		al.time = now();
		String xml = alarmMessageXml(al, p);
		alarms.put(al.nr, al);
		for (Map.Entry<String, Element> u : users.entrySet()) {
			Conn c = online(u.getValue());
			if (c != null && alarmOperatorFor(u.getValue(), p)) {
				push(c, xml, "alarm " + al.nr);
				al.recipients.add(u.getKey());
			}
		}
		log("alarm " + al.nr + " for " + al.consumer + " priority " + al.priority + " pushed to "
				+ (al.recipients.isEmpty() ? "nobody (no alarm operator of its teams is logged in)" : al.recipients));
	}

	private void alarmStatus(String nr, String status) {
		Alarm al = alarms.get(nr);
		if (al == null) {
			log("error: unknown alarm " + nr);
			return;
		}
		al.status = status;
		List<String> to = new ArrayList<>();
		for (String r : al.recipients) {
			Conn c = online(users.get(r));
			if (c != null) {
				push(c, alarmStatusXml(al, status), "alarm " + nr + " " + status);
				to.add(r);
			}
		}
		log("alarm " + nr + " status " + status + " pushed to " + (to.isEmpty() ? "nobody" : to));
	}

	private boolean alarmOperatorFor(Element u, Element consumer) {
		for (String t : words(attribute(consumer, "teams")))
			if (teams.containsKey(t) && words(attribute(teams.get(t), "modules")).contains("Alarm") && hasRole(u, t, "AlarmOp"))
				return true;
		return false;
	}

	private String alarmMessageXml(Alarm al, Element p) {
		String code = attribute(p, "alarmCode");
		StringBuilder sb = new StringBuilder("<AlarmMessage>");
		tag(sb, "AlarmNr", al.nr);
		tag(sb, "AlarmCode", code);
		tag(sb, "AlarmTypeDescription", al.text);
		tag(sb, "Message", al.text);
		tag(sb, "VoiceAlarm", String.valueOf(!"alarm".equals(al.kind)));
		personInfo(sb, p, true);
		sb.append("<LatestAlarmList>");
		tag(sb, "AlarmCode", code);
		List<Alarm> earlier = new ArrayList<>(alarms.values());
		Collections.reverse(earlier);
		int n = 0;
		for (Alarm old : earlier) {
			if (!old.consumer.equals(al.consumer) || n >= 3)
				continue;
			n++;
			sb.append("<LatestAlarm>");
			tag(sb, "DateTime", old.time);
			tag(sb, "AlarmType", old.text);
			tag(sb, "AlarmReason", attribute(item("ALARM_REASON", old.reasonId), "text"));
			if (!old.assignee.isEmpty())
				personnel(sb, users.get(old.assignee));
			sb.append("</LatestAlarm>");
		}
		sb.append("</LatestAlarmList><LatestVisitList>");
		tag(sb, "AlarmCode", code);
		n = 0;
		for (int i = visitReports.size() - 1; i >= 0 && n < 3; i--) {
			VisitReport r = visitReports.get(i);
			if (!r.consumer.equals(al.consumer))
				continue;
			n++;
			sb.append("<Visit>");
			tag(sb, "DateTime", r.time);
			String name = "";
			for (Element v : visits)
				if (attribute(v, "id").equals(r.visitId))
					name = attribute(v, "name");
			tag(sb, "VisitName", name);
			tag(sb, "Description", "36".equals(r.regType) ? "Finished" : "Interrupted");
			sb.append("<ActionList>");
			for (String s : r.services)
				tag(sb, "Action", attribute(item("SERVICELIST", s), "text"));
			sb.append("</ActionList>");
			personnel(sb, users.get(r.user));
			sb.append("</Visit>");
		}
		sb.append("</LatestVisitList><NextVisitList>");
		tag(sb, "AlarmCode", code);
		for (Element v : upcoming(p, now(), 3)) {
			sb.append("<Visit>");
			tag(sb, "DateTime", attribute(v, "start"));
			tag(sb, "VisitName", attribute(v, "name"));
			tag(sb, "Description", attribute(v, "description"));
			personnel(sb, userByPid(attribute(v, "personnel")));
			sb.append("</Visit>");
		}
		sb.append("</NextVisitList>");
		tag(sb, "CallbackNumber", attribute(p, "phone"));
		tag(sb, "IPACS", String.valueOf("ipacsalarm".equals(al.kind)));
		tag(sb, "Priority", String.valueOf(al.priority));
		if (al.priority >= 1 && al.priority <= COLORS.length)
			tag(sb, "Color", COLORS[al.priority - 1]);
		return sb.append("</AlarmMessage>").toString();
	}

	private String alarmStatusXml(Alarm al, String status) {
		StringBuilder sb = new StringBuilder("<AlarmStatus>");
		tag(sb, "AlarmNr", al.nr);
		tag(sb, "AlarmCode", attribute(consumers.get(al.consumer), "alarmCode"));
		tag(sb, "Status", status);
		return sb.append("</AlarmStatus>").toString();
	}

	// ---------------------------------------------------------------- sending

	private void respond(Conn c, String id, String data) {
		send(c, "Response", id, "<Data>" + data + "</Data>");
	}

	private void push(Conn c, String data, String what) {
		String id = String.valueOf(nextPushId++);
		unackedPushes.put(id, what);
		send(c, "Post", id, "<Data>" + data + "</Data>");
	}

	/** MessageID and DateTime come first: the app reads them in that order. */
	private static void send(Conn c, String root, String id, String body) {
		StringBuilder sb = new StringBuilder("<").append(root).append('>');
		tag(sb, "MessageID", id);
		tag(sb, "DateTime", now());
		c.send(sb.append(body).append("</").append(root).append('>').toString());
	}

	static byte[] encode(String xml) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encode(xor(bytes.toByteArray()));
	}

	static String decode(byte[] frame) throws IOException {
		byte[] b = xor(Base64.getMimeDecoder().decode(frame));
		if (b.length > 1 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			}
			b = out.toByteArray();
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	/** SttCipher: byte i of a message XOR KEY[i % KEY.length]; the same both ways. */
	static byte[] xor(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) (b[i] ^ KEY[i % KEY.length]);
		return r;
	}

	// ---------------------------------------------------------------- look-ups

	private Conn online(Element user) {
		Conn latest = null;
		for (Conn c : conns)
			if (user != null && c.user == user)
				latest = c;
		return latest;
	}

	private String who(Conn c) {
		Element u = c.user;
		return u == null ? "conn #" + c.nr : attribute(u, "name");
	}

	private Element userByPid(String pid) {
		for (Element u : users.values())
			if (attribute(u, "personnelId").equals(pid))
				return u;
		return null;
	}

	/** A service user by id, SSN or alarm code. */
	private Element consumer(String key) {
		for (Element p : consumers.values())
			if (attribute(p, "id").equals(key) || attribute(p, "ssn").equals(key) || attribute(p, "alarmCode").equals(key))
				return p;
		return null;
	}

	private Element lock(String address) {
		return locks.get(address.replace(":", "").toUpperCase(Locale.ROOT));
	}

	private Element item(String category, String id) {
		for (Element i : children(lists.get(category), "Item"))
			if (attribute(i, "id").equals(id))
				return i;
		return null;
	}

	private boolean hasRole(Element user, String team, String role) {
		for (Element m : children(user, "Member"))
			if (attribute(m, "team").equals(team) && words(attribute(m, "roles")).contains(role))
				return true;
		return false;
	}

	/** A performer in one of the service user's teams may have its lock keys. */
	private boolean performerFor(Element user, Element consumer) {
		for (String t : words(attribute(consumer, "teams")))
			if (hasRole(user, t, "Performer"))
				return true;
		return false;
	}

	/** Unfinished visits of a service user after a time, soonest first. */
	private List<Element> upcoming(Element p, String after, int max) {
		List<Element> r = new ArrayList<>();
		for (Element v : visits)
			if (r.size() < max && attribute(v, "consumer").equals(attribute(p, "id")) && attribute(v, "done").isEmpty()
					&& attribute(v, "start").compareTo(after) > 0)
				r.add(v);
		return r;
	}

	private void personnel(StringBuilder sb, Element u) {
		sb.append("<Personnel>");
		tag(sb, "FirstName", attribute(u, "firstName"));
		tag(sb, "LastName", attribute(u, "lastName"));
		tag(sb, "MobilPhone", attribute(u, "phone"));
		sb.append("</Personnel>");
	}

	private static String fullName(Element u) {
		return (attribute(u, "firstName") + " " + attribute(u, "lastName")).trim();
	}

	// ---------------------------------------------------------------- small helpers

	private void log(String line) {
		lines.add(line);
		System.out.println(line);
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // throws, prints nothing
		return b.parse(new InputSource(new StringReader(xml)));
	}

	private static Element child(Element parent, String name) {
		List<Element> c = children(parent, name);
		return c.isEmpty() ? null : c.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> r = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getNodeName())))
				r.add((Element) n);
		return r;
	}

	/** Text of the element at a path of child names, "" when absent. */
	private static String text(Element e, String path) {
		for (String name : path.split("/"))
			e = child(e, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	private static String attribute(Element e, String attribute) {
		return e == null ? "" : e.getAttribute(attribute).trim();
	}

	private static List<String> words(String s) {
		return s.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(s.split("[\\s,]+"));
	}

	/** "Path/Name=value ..." for the leaves of a post, as printed and compared. */
	private static String flatten(Element e, String path) {
		List<Element> kids = children(e, null);
		if (kids.isEmpty())
			return path.isEmpty() ? "" : path + "=" + e.getTextContent().trim();
		StringBuilder sb = new StringBuilder();
		for (Element k : kids) {
			String f = flatten(k, path.isEmpty() ? k.getNodeName() : path + "/" + k.getNodeName());
			if (!f.isEmpty())
				sb.append(sb.length() > 0 ? " " : "").append(f);
		}
		return sb.toString();
	}

	private static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>');
		sb.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</").append(name).append('>');
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String digits(String phone) {
		return phone.replaceAll("[^0-9+]", "");
	}

	private static String now() {
		return format(new Date());
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);
	}

	/** A time as 14 digits (yyyyMMddHHmmss) or HH:mm today; null if neither. */
	private static Date when(String s) {
		try {
			if (s.matches("\\d{14}"))
				return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(s);
			if (s.matches("\\d{1,2}:\\d{2}")) {
				Calendar c = Calendar.getInstance();
				String[] hm = s.split(":");
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
				c.set(Calendar.SECOND, 0);
				return c.getTime();
			}
		} catch (java.text.ParseException e) {
			// not a time
		}
		return null;
	}

	private static Element normalizeTime(Element e, String attribute) {
		Date d = when(attribute(e, attribute));
		e.setAttribute(attribute, d == null ? now() : format(d));
		return e;
	}

	private static void sortByTime(List<Element> list, final String attribute) {
		Collections.sort(list, new java.util.Comparator<Element>() {
			public int compare(Element x, Element y) {
				return attribute(x, attribute).compareTo(attribute(y, attribute));
			}
		});
	}
}
