package com.welsanix.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the cloud service (login, gateway, camera and media services). It is not the
 * service: it answers the requests that the app's res/raw templates make, from the account data
 * file (stubs/accounts.xml) that it keeps in memory. Login checks the password and issues a
 * session GUID; every other request must carry a known GUID and is answered for that account.
 * Updates and deletes change what later reads return. Operations are told apart by the first
 * element of the SOAP body. It runs in-process in tests, or on its own:
 * {@code java com.welsanix.stubs.CloudStandIn DATA PORT BROKERHOST BROKERPORT [SSLBROKERPORT]}.
 */
public class CloudStandIn {
	static final String[] MOTION_FIELDS = { "BrightnessARS", "ImageResolutionARS", "ZoomLevelARS", "panXARS", "panYARS",
			"pirSensitivityMSS", "ImageCaptureFormatTypeMSS", "imageDurationMSS", "IsMotionSensorStreamingMSS",
			"AlertSensitivityTypeAS", "MessageAS", "EmailToAS", "AutoRecordModeType" };
	static final int SSL_FIRMWARE = 33751297;

	private final Document data;
	private final String brokerHost;
	private final int brokerPort;
	private final int sslBrokerPort;
	private final Map<String, Element> sessions = new HashMap<String, Element>();
	private final List<Element> requests = Collections.synchronizedList(new ArrayList<Element>());
	private int nextOrder = 1;
	private HttpServer server;

	/** Gateways below the SSL firmware version are sent to brokerPort, the others to sslBrokerPort. */
	public CloudStandIn(File accounts, String brokerHost, int brokerPort, int sslBrokerPort) throws Exception {
		this.data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(accounts);
		this.brokerHost = brokerHost;
		this.brokerPort = brokerPort;
		this.sslBrokerPort = sslBrokerPort;
	}

	public int start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests received for an operation, oldest first (the operation's body element). */
	public List<Element> requests(String op) {
		List<Element> found = new ArrayList<Element>();
		synchronized (requests) {
			for (Element e : requests)
				if (e.getTagName().equals(op))
					found.add(e);
		}
		return found;
	}

	/** The account data as it stands now. */
	public Document data() {
		return data;
	}

	private void handle(HttpExchange exchange) {
		try {
			int status = 200;
			byte[] reply;
			if (exchange.getRequestURI().getPath().startsWith("/media/")) {
				reply = clip(exchange.getRequestURI().getPath());
				exchange.getResponseHeaders().set("Content-Type", "video/mp4");
			} else {
				String answer;
				try {
					Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
					answer = answer(request);
				} catch (Fault f) {
					status = 500;
					answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + f.getMessage()
							+ "</faultstring><detail><ApiErrorType>" + f.getMessage() + "</ApiErrorType></detail></soap:Fault>";
				}
				reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
						+ answer + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			}
			exchange.sendResponseHeaders(status, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	static class Fault extends Exception {
		Fault(String apiErrorType) {
			super(apiErrorType);
		}
	}

	private synchronized String answer(Document request) throws Exception {
		Element op = null;
		NodeList all = request.getElementsByTagName("*");
		for (int i = 0; i < all.getLength() && op == null; i++)
			if (((Element) all.item(i)).getTagName().endsWith("Body"))
				op = firstChild((Element) all.item(i));
		String name = op.getTagName();
		requests.add(op);
		if (name.equals("Login"))
			return login(text(op, "userName"), text(op, "password"));
		Element user = sessions.get(text(request.getDocumentElement(), "WelsanixSessionGuid"));
		if (user == null)
			throw new Fault("InvalidWelsanixSessionId");
		StringBuilder out = new StringBuilder("<" + name + "Response><" + name + "Result>");
		switch (name) {
		case "Logout":
			sessions.values().remove(user);
			break;
		case "GetUserAccountInfo":
			out.append(tag("UserId", user.getAttribute("id"))).append(tag("UserName", user.getAttribute("name")))
					.append(tag("EmailAddress", user.getAttribute("email")));
			if (!user.getAttribute("serviceLevel").isEmpty())
				out.append(tag("ServiceLevelType", user.getAttribute("serviceLevel")))
						.append(tag("UserServiceLevelMessage", user.getAttribute("serviceLevelMessage")));
			for (String flag : new String[] { "IsArmDisarmInMobileEnabled", "IsTurningAlertOnOffInMobileEnabled",
					"IsChangeSensitivityInMobileEnabled", "IsVideoRecordingInMobileEnabled", "IsApplyZoomSettingsInMobileEnabled",
					"IsChangeLightingInMobileEnabled", "IsVGASupportedInMobile", "IsQVGASupportedInMobile",
					"IsUXGASupportedInMobile", "IsChangeEmailTextInMobileEnabled" })
				out.append(tag(flag, String.valueOf(!user.getAttribute("disabled").contains(flag))));
			break;
		case "GetUserGateways":
			for (Element g : children(user, "gateway"))
				out.append(gateway(g, true));
			break;
		case "GetSharedGateways":
			for (Element g : sharedGateways(user))
				out.append(gateway(g, false));
			break;
		case "GetVueGatewayProxy": {
			Element g = visibleGateway(user, text(op, "gatewayId"));
			boolean ssl = Long.parseLong(g.getAttribute("firmware")) >= SSL_FIRMWARE;
			out.append(tag("GatewayId", g.getAttribute("id"))).append(tag("BrokerIPAddress", brokerHost))
					.append(tag("BrokerPort", String.valueOf(ssl ? sslBrokerPort : brokerPort)));
			break;
		}
		case "CreateUserGatewaySwfConnection":
			visibleGateway(user, text(op, "gatewayId"));
			break;
		case "GetCameras":
		case "GetSharedCameras": {
			Element g = visibleGateway(user, text(op, "gatewayId"));
			for (Element c : children(g, "camera"))
				out.append(camera(g, c, name.equals("GetCameras")));
			break;
		}
		case "IsCameraStreamable":
			camera(user, text(op, "cameraId"));
			out.append("true");
			break;
		case "CameraStreamInfoStatus":
			out.append(attr(camera(user, text(op, "cameraId")), "streamInfo", "CameraIsStreamable"));
			break;
		case "UpdateCamera": {
			Element c = camera(user, text(op, "Id"));
			c.setAttribute("brightness", text(op, "Brightness"));
			out.append("true");
			break;
		}
		case "GetSettingsForMotionCamera":
			out.append(motionFields(motion(sensor(user, text(op, "gatewayId"), "sensorId", text(op, "sensorId")))));
			break;
		case "UpdateSettingsForMotionCamera": {
			Element m = motion(sensor(user, text(op, "gatewayId"), "sensorId", text(op, "sensorId")));
			for (String field : MOTION_FIELDS)
				m.setAttribute(field, text(op, field) == null ? "" : text(op, field));
			out.append("true");
			break;
		}
		case "UpdateAutoRecordModeType":
			motion(sensor(user, text(op, "gatewayId"), "sensorAddress", text(op, "sensorAddress")))
					.setAttribute("AutoRecordModeType", text(op, "autoRecordModeType"));
			out.append("true");
			break;
		case "GetVueMedia":
		case "GetVueMediaForMotionSensorCamera":
			media(user, op, out);
			break;
		case "GetPlayVideoPath": {
			Element item = mediaItem(user, text(op, "Id"));
			out.append("http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + item.getAttribute("id") + ".mp4");
			break;
		}
		case "DeleteVideo": {
			Element item = mediaItem(user, text(op, "Id"));
			item.getParentNode().removeChild(item);
			break;
		}
		case "SaveSharedImagesAndClips":
			return "<SaveSharedImagesAndClipsResponse><order>" + nextOrder++ + "</order><userMessage>"
					+ user.getAttribute("name") + " shared media with you.</userMessage></SaveSharedImagesAndClipsResponse>";
		default:
			break;
		}
		return out.append("</" + name + "Result></" + name + "Response>").toString();
	}

	private String login(String userName, String password) throws Fault {
		StringBuilder out = new StringBuilder("<LoginResponse><LoginResult>");
		Element user = null;
		for (Element u : children(data.getDocumentElement(), "user"))
			if (u.getAttribute("name").equals(userName))
				user = u;
		if (user == null && !userName.isEmpty() && !password.isEmpty())
			throw new Fault("UserNotFound");
		if (user == null || !user.getAttribute("password").equals(password)) {
			out.append(tag("IsLoginSuccessful", "false")).append(tag("UserMessage", "Invalid user name or password."));
		} else {
			String guid = UUID.randomUUID().toString();
			sessions.put(guid, user);
			out.append(tag("IsLoginSuccessful", "true")).append(tag("WelsanixSessionGuid", guid))
					.append(tag("LastAccessTime", now()));
			if (!user.getAttribute("offerUrl").isEmpty())
				out.append(tag("OfferUrl", user.getAttribute("offerUrl")));
		}
		return out.append("</LoginResult></LoginResponse>").toString();
	}

	private String gateway(Element g, boolean owned) {
		StringBuilder out = new StringBuilder("<VueGateway>");
		out.append(tag("Id", g.getAttribute("id"))).append(tag("Name", g.getAttribute("name")))
				.append(tag("MacAddress", g.getAttribute("mac"))).append(tag("OwnerUserId", ((Element) g.getParentNode()).getAttribute("id")))
				.append(tag("IsShared", String.valueOf(!owned))).append(tag("IsActive", attr(g, "active", "true")))
				.append(tag("FirmwareVersion", g.getAttribute("firmware")));
		if (owned)
			out.append(tag("Model", "1")).append(firmware(g, g.getAttribute("firmware"), true));
		return out.append("</VueGateway>").toString();
	}

	private String firmware(Element e, String version, boolean gateway) {
		String type = attr(e, "firmwareType", "Current");
		String suggested = type.equals("Current") ? version : String.valueOf(Long.parseLong(version) + 1);
		StringBuilder out = new StringBuilder("<VueFirmware>");
		out.append(tag("CurrentVersionReleaseUtcDateTime", "2012-01-01T00:00:00"))
				.append(tag("SuggestedVersionReleaseUtcDateTime", "2012-06-01T00:00:00")).append(tag("SuggestedRevisionNumber", "0"))
				.append(tag("SuggestedVersion", suggested)).append(tag("CurrentVersion", version)).append(tag("Type", type));
		if (gateway)
			out.append(tag("UpdateTime", attr(e, "updateTime", "120"))).append(tag("UpdateTimeMax", attr(e, "updateTimeMax", "60")));
		return out.append("</VueFirmware>").toString();
	}

	private String camera(Element g, Element c, boolean owned) {
		Element m = firstChild(c, "motion");
		StringBuilder out = new StringBuilder("<VueCamera>");
		out.append(tag("Id", c.getAttribute("id"))).append(tag("Name", c.getAttribute("name")))
				.append(tag("GatewayId", g.getAttribute("id"))).append(tag("SensorId", c.getAttribute("sensorId")))
				.append(tag("SensorAddress", c.getAttribute("sensorAddress"))).append(tag("IsShared", String.valueOf(!owned)))
				.append(tag("IsActive", attr(c, "active", "true"))).append(tag("IsAuthorized", attr(c, "authorized", "true")))
				.append(tag("FirmwareVersion", attr(c, "firmware", "16842752"))).append(tag("BatteryStatus", "Normal"))
				.append(tag("Brightness", attr(c, "brightness", "Normal"))).append(tag("FlipSettings", "None"))
				.append(tag("Model", "1")).append(tag("ImageResolution", attr(c, "resolution", "VGA")))
				.append(tag("MotionStatus", m == null ? "PoweredOff" : "PoweredOnReadyDisArmed")).append(tag("HardwareVersion", "1"))
				.append(tag("GenType", attr(c, "genType", "0"))).append(tag("DeviceType", "Camera"));
		if (owned)
			out.append(tag("AutoRecordModeType", m == null ? "MotionSensorDisArmed" : m.getAttribute("AutoRecordModeType")));
		if (!c.getAttribute("type").isEmpty())
			out.append(tag("motionCameraType", c.getAttribute("type")));
		out.append(firmware(c, attr(c, "firmware", "16842752"), false));
		if (m != null)
			out.append("<VueMotionCamera>").append(motionFields(m)).append("</VueMotionCamera>");
		return out.append("</VueCamera>").toString();
	}

	private static String motionFields(Element m) {
		StringBuilder out = new StringBuilder();
		for (String field : MOTION_FIELDS)
			out.append(tag(field, m.getAttribute(field)));
		return out.toString();
	}

	private void media(Element user, Element op, StringBuilder out) throws Exception {
		List<String> cameraIds = new ArrayList<String>();
		NodeList ints = op.getElementsByTagName("int");
		for (int i = 0; i < ints.getLength(); i++)
			cameraIds.add(ints.item(i).getTextContent());
		String start = text(op, "startDate"), end = text(op, "endDate");
		List<Element> items = new ArrayList<Element>();
		for (Element g : children(user, "gateway"))
			for (Element c : children(g, "camera"))
				for (Element item : children(c, "media"))
					if (cameraIds.contains(c.getAttribute("id")) && item.getAttribute("recorded").compareTo(start) >= 0
							&& item.getAttribute("recorded").compareTo(end) <= 0)
						items.add(item);
		items.sort((a, b) -> b.getAttribute("recorded").compareTo(a.getAttribute("recorded")));
		int from = Integer.parseInt(text(op, "startWith"));
		int to = Math.min(items.size(), from + Integer.parseInt(text(op, "maxReturnCount")));
		for (Element item : items.subList(Math.min(from, to), to)) {
			String image = "<Id>" + item.getAttribute("image") + "</Id><ImageBytes>" + Base64.getEncoder().encodeToString(jpeg(item))
					+ "</ImageBytes><Description>" + item.getAttribute("id") + "</Description><ImageQuality>Normal</ImageQuality>"
					+ "<ImageSize>VGA</ImageSize><Locked>false</Locked><ImageName>" + item.getAttribute("id") + "</ImageName>";
			out.append("<VueMediaItem>").append(tag("Id", item.getAttribute("id")))
					.append(tag("CameraId", ((Element) item.getParentNode()).getAttribute("id")))
					.append(tag("RecordedDateTime", item.getAttribute("recorded"))).append(tag("MediaType", item.getAttribute("type")))
					.append(tag("ImageDisplayDate", item.getAttribute("recorded").replace('T', ' ')));
			if (item.getAttribute("type").equals("Video"))
				out.append("<Video>").append(tag("Id", item.getAttribute("id"))).append(tag("JobNumber", "1"))
						.append(tag("Length", item.getAttribute("length"))).append("<FirstImage>").append(image)
						.append("</FirstImage></Video>");
			else
				out.append("<Image>").append(image).append("</Image>");
			out.append("</VueMediaItem>");
		}
		out.append(tag("TotalMediaItemCount", String.valueOf(items.size())));
	}

	/** A small picture for a media item, in the colour its data names. */
	private static byte[] jpeg(Element item) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.decode(attr(item, "color", "#3366cc")));
		g.fillRect(0, 0, 64, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** A clip's bytes, served at the play path; the host's media player is what plays it. */
	private byte[] clip(String path) {
		return ("clip " + path).getBytes();
	}

	private List<Element> sharedGateways(Element user) {
		List<Element> shared = new ArrayList<Element>();
		for (Element f : children(user, "friend"))
			for (Element u : children(data.getDocumentElement(), "user"))
				for (Element g : children(u, "gateway"))
					if (g.getAttribute("id").equals(f.getAttribute("gateway")))
						shared.add(g);
		return shared;
	}

	private Element visibleGateway(Element user, String id) throws Fault {
		List<Element> visible = new ArrayList<Element>(children(user, "gateway"));
		visible.addAll(sharedGateways(user));
		for (Element g : visible)
			if (g.getAttribute("id").equals(id))
				return g;
		throw new Fault("GatewayNotFound");
	}

	private Element camera(Element user, String id) throws Fault {
		List<Element> gateways = new ArrayList<Element>(children(user, "gateway"));
		gateways.addAll(sharedGateways(user));
		for (Element g : gateways)
			for (Element c : children(g, "camera"))
				if (c.getAttribute("id").equals(id))
					return c;
		throw new Fault("CameraNotFound");
	}

	private Element sensor(Element user, String gatewayId, String key, String value) throws Fault {
		for (Element g : children(user, "gateway"))
			for (Element c : children(g, "camera"))
				if (g.getAttribute("id").equals(gatewayId) && c.getAttribute(key).equals(value))
					return c;
		throw new Fault("CameraNotFound");
	}

	private static Element motion(Element camera) throws Fault {
		Element m = firstChild(camera, "motion");
		if (m == null)
			throw new Fault("CameraNotFound");
		return m;
	}

	private Element mediaItem(Element user, String id) throws Fault {
		for (Element g : children(user, "gateway"))
			for (Element c : children(g, "camera"))
				for (Element item : children(c, "media"))
					if (item.getAttribute("id").equals(id))
						return item;
		throw new Fault("NullParameter");
	}

	static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				found.add((Element) n);
		return found;
	}

	static Element firstChild(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	static Element firstChild(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** The text of the first element of that name below e, or null when there is none. */
	public static String text(Element e, String name) {
		NodeList found = e.getElementsByTagName(name);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}

	static String attr(Element e, String name, String otherwise) {
		return e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new java.util.Date());
	}

	public static void main(String[] args) throws Exception {
		CloudStandIn cloud = new CloudStandIn(new File(args[0]), args[2], Integer.parseInt(args[3]),
				Integer.parseInt(args.length > 4 ? args[4] : args[3]));
		System.out.println("Cloud stand-in on port " + cloud.start(Integer.parseInt(args[1])));
	}
}
