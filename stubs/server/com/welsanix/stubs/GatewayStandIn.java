package com.welsanix.stubs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the gateways' broker, which is a device: it is not the gateway. It accepts the app's
 * TCP connections (or TLS ones, with a key pair it makes at start) and speaks the app's frames:
 * registration (72) is recorded per connection; a status request (20) is answered with a status
 * frame built from the camera's entry in the account data (battery, rssi, firmware); an image
 * request (33) is answered with image frames (a small JPEG it draws for that camera), one for a
 * snapshot and a stream until the cancel (36) for live view; a round-robin add (44) sends that
 * sensor's images until its removal (45); an arm/disarm record (54) is acknowledged with a
 * command-ack status; other commands (70, 71, 40, 47, 75, 80) are recorded.
 * Every connection gets a keepalive every 20 s, well inside the app's 60 s read timeout.
 * On its own: {@code java com.welsanix.stubs.GatewayStandIn DATA PORT [ssl]}.
 */
public class GatewayStandIn {
	/** A frame the app sent, with the sensor that its connection registered. */
	public static class Frame {
		public final int type;
		public final long mac;
		public final byte[] data;
		public final long registeredSensor;

		Frame(int type, long mac, byte[] data, long registeredSensor) {
			this.type = type;
			this.mac = mac;
			this.data = data;
			this.registeredSensor = registeredSensor;
		}

		/** The sensor address at the start of the data, or the registered one when there is no data. */
		public long sensor() {
			return data.length >= 4 ? ByteBuffer.wrap(data).getInt() & 0xffffffffL : registeredSensor;
		}
	}

	private final Document data;
	private final boolean ssl;
	private final List<Frame> received = new CopyOnWriteArrayList<Frame>();
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private ServerSocket server;
	private volatile boolean running = true;

	public GatewayStandIn(File accounts, boolean ssl) throws Exception {
		this.data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(accounts);
		this.ssl = ssl;
	}

	public int start(int port) throws Exception {
		if (ssl) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} else {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		}
		daemon(() -> {
			while (running) {
				try {
					Connection c = new Connection(server.accept());
					connections.add(c);
					daemon(c::read);
				} catch (IOException e) {
					return;
				}
			}
		});
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		running = false;
		server.close();
		for (Connection c : connections)
			c.socket.close();
	}

	/** The frames of that type received so far, oldest first. */
	public List<Frame> frames(int type) {
		List<Frame> found = new ArrayList<Frame>();
		for (Frame f : received)
			if (f.type == type)
				found.add(f);
		return found;
	}

	/** Sends a frame for a sensor on the gateway's house-cleaning connections (registered 0xFFFFFFFF). */
	public void event(long mac, long sensor, int type, byte... rest) throws IOException {
		for (Connection c : connections)
			if (c.mac == mac && c.registeredSensor == 0xffffffffL)
				c.send(type, sensor, rest);
	}

	private static javax.net.ssl.KeyManager[] keyManagers() throws Exception {
		File store = File.createTempFile("gateway", ".p12");
		store.delete();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=gateway", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "gateway", "-keypass", "gateway").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "gateway".toCharArray());
		}
		store.delete();
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "gateway".toCharArray());
		return factory.getKeyManagers();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "gateway stand-in");
		t.setDaemon(true);
		t.start();
	}

	private Element camera(long mac, long sensor) {
		for (Element g : CloudStandIn.children(data.getDocumentElement(), "user").stream()
				.flatMap(u -> CloudStandIn.children(u, "gateway").stream()).toArray(Element[]::new))
			if (Long.parseLong(g.getAttribute("mac")) == mac)
				for (Element c : CloudStandIn.children(g, "camera"))
					if (Long.parseLong(c.getAttribute("sensorAddress")) == sensor)
						return c;
		return null;
	}

	private class Connection {
		final Socket socket;
		final OutputStream out;
		volatile long mac;
		volatile long registeredSensor = -1;
		volatile boolean streaming;
		final Set<Long> roundRobin = ConcurrentHashMap.newKeySet();
		int picture;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void read() {
			daemon(this::keepAlive);
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (running) {
					if (in.readUnsignedByte() != 0xAB)
						continue;
					int type = in.readUnsignedByte();
					in.readUnsignedByte();
					mac = ((long) in.readUnsignedShort() << 32) | (in.readInt() & 0xffffffffL);
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					if (in.readUnsignedByte() != 0xAE)
						continue;
					Frame frame = new Frame(type, mac, body, registeredSensor);
					if (type == 72)
						registeredSensor = frame.sensor();
					received.add(frame);
					answer(frame);
				}
			} catch (IOException e) {
				// the app closed the connection
			} finally {
				streaming = false;
				connections.remove(this);
			}
		}

		void answer(Frame f) throws IOException {
			switch (f.type) {
			case 20: {
				Element c = camera(mac, f.sensor());
				int battery = c == null ? 0 : Integer.parseInt(CloudStandIn.attr(c, "battery", "200"));
				int rssi = c == null ? 0 : Integer.parseInt(CloudStandIn.attr(c, "rssi", "100"));
				int version = c == null ? 0 : (int) Long.parseLong(CloudStandIn.attr(c, "firmware", "16842752"));
				send(20, f.sensor(), ByteBuffer.allocate(11).put((byte) 0).putInt(version).put((byte) 0).put((byte) 0)
						.put((byte) battery).put((byte) 0).put((byte) rssi).put((byte) 0).array());
				break;
			}
			case 33:
				if (f.data[6] == 3) {
					if (!streaming) {
						streaming = true;
						final long sensor = f.sensor();
						daemon(() -> {
							while (streaming && running && !socket.isClosed())
								image(sensor, 200);
						});
					}
				} else {
					image(f.sensor(), 0);
				}
				break;
			case 36:
				streaming = false;
				break;
			case 44:
				if (roundRobin.add(f.sensor())) {
					final long sensor = f.sensor();
					daemon(() -> {
						while (roundRobin.contains(sensor) && running && !socket.isClosed())
							image(sensor, 500);
					});
				}
				break;
			case 45:
				roundRobin.remove(f.sensor());
				break;
			case 54:
				// the arm/disarm record is acknowledged with a command-ack status for 54
				send(28, f.sensor(), (byte) 0x18, (byte) 54);
				break;
			default:
				break;
			}
		}

		/** Sends one picture of the sensor's camera, then waits. */
		void image(long sensor, int pauseMillis) {
			try {
				BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.setColor(new Color(Color.HSBtoRGB((sensor % 7) / 7f, 0.6f, 0.9f)));
				g.fillRect(0, 0, 64, 48);
				g.setColor(Color.BLACK);
				g.drawString(Integer.toString(++picture), 4, 40);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				send(33, sensor, jpeg.toByteArray());
				Thread.sleep(pauseMillis);
			} catch (Exception e) {
				streaming = false;
			}
		}

		void keepAlive() {
			try {
				while (running && !socket.isClosed()) {
					Thread.sleep(20000);
					send(0x85, registeredSensor);
				}
			} catch (Exception e) {
				// connection gone
			}
		}

		/** One frame per write, paced, so the app's reader takes them one at a time. */
		synchronized void send(int type, long sensor, byte... rest) throws IOException {
			ByteBuffer frame = ByteBuffer.allocate(18 + rest.length);
			frame.put((byte) 0xAB).put((byte) type).put((byte) 1).putShort((short) (mac >>> 32)).putInt((int) mac)
					.putInt(4 + rest.length).putInt((int) sensor).put(rest).put((byte) 0xAE);
			out.write(frame.array());
			out.flush();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		GatewayStandIn gateway = new GatewayStandIn(new File(args[0]), args.length > 2 && args[2].equals("ssl"));
		System.out.println("Gateway stand-in on port " + gateway.start(Integer.parseInt(args[1])));
		Thread.currentThread().join();
	}
}
