/*
 * Runs PushService under Robolectric while the test itself plays the push server on a loopback
 * ServerSocket, whose port reaches the service through the CURRENT_PUSH_SERVER property. The stub
 * system services read device settings from Java system properties, so settings() sets them and
 * clears PushServiceUtil's cached MAC and barcode before any service is built. A test creates the
 * service with start(), waits for its TCP link with link() or login(), then reads the lines the
 * service sends and checks the broadcasts that Robolectric records. stop() destroys a live service
 * before it closes the server socket.
 */
package com.elraro.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elraro.net.command.TCNetworkBroadcast;
import com.elraro.net.define.NetworkDefs;
import com.elraro.push.util.PushServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The push service as the TV's framework runs it, the test playing the push server. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	/**
	 * login() expects this text verbatim as the second word of the LOGIN line.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	private ServerSocket server;
	private ServiceController<PushService> service;
	private Socket tv;
	private BufferedReader in;

	@Before
	public void settings() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("CURRENT_PUSH_SERVER", "127.0.0.1:" + server.getLocalPort());
		System.setProperty("MAC", MAC);
		System.setProperty("Bar_Code", "BC123");
		System.setProperty("VER", "6.1");
		System.setProperty("MODEL", "E6");
		System.setProperty("CHIPID", "9R15");
		System.setProperty("TIANCIVER", "2.0");
		// Without this, a MAC or barcode cached by an earlier test would hide the property changes
		// above.
		forgetCachedSettings();
	}

	/** PushServiceUtil keeps the MAC and barcode that it read once for the life of the process. */
	public static void forgetCachedSettings() throws Exception {
		// Reflection writes null into both static fields so that the next read goes back to the
		// settings.
		for (String cached : new String[] {"mac", "barcode"}) {
			Field f = PushServiceUtil.class.getDeclaredField(cached);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void stop() throws Exception {
		// Tests that destroy the service themselves set this field to null, so it is not destroyed
		// twice.
		if (service != null)
			service.destroy();
		server.close();
	}

	/** Waits ms for the TV to link, false when it doesn't. */
	private boolean link(int ms) throws IOException {
		// accept() waits at most ms, and after linking each read waits up to 5 s, so a missing
		// line fails the test instead of hanging it.
		server.setSoTimeout(ms);
		try {
			tv = server.accept();
		} catch (SocketTimeoutException e) {
			return false;
		}
		tv.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(tv.getInputStream()));
		return true;
	}

	private String login() throws IOException {
		assertTrue(link(5000));
		// The LOGIN line carries the MAC, the barcode, then device info as JSON; callers split
		// with a limit of 4 so spaces inside the JSON stay in the fourth field.
		String line = in.readLine();
		assertTrue(line, line.startsWith("LOGIN " + MAC + " BC123 "));
		return line;
	}

	private void start() {
		service = Robolectric.buildService(PushService.class).create();
	}

	/**
	 * Builds the start intent the TV framework would send, where doaction selects the request and
	 * channelid may be null.
	 */
	private void request(int doaction, String pkg, String channel) {
		service.withIntent(new Intent("com.elraro.push.action").putExtra("doaction", doaction).putExtra("pkgname", pkg)
				.putExtra("appid", "app").putExtra("token", "tok").putExtra("channelid", channel)).startCommand(0, 1);
	}

	/**
	 * Polls up to 50 times at 100 ms intervals, about 5 s, until count broadcasts with this action
	 * are recorded, and returns what it found in send order, possibly fewer.
	 */
	private static List<Intent> broadcasts(String action, int count) throws InterruptedException {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		List<Intent> found = List.of();
		for (int i = 0; i < 50 && found.size() < count; i++, Thread.sleep(100))
			found = sent.stream().filter(b -> b.getAction().equals(action)).collect(Collectors.toList());
		return found;
	}

	/**
	 * Serializes the state as a Java object, the form SkyObjectByteSerialzie reads back from a
	 * command body.
	 */
	private static byte[] body(NetworkDefs.NetworkState state) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(state);
		}
		return bytes.toByteArray();
	}

	@Test
	public void startLogsInWithMacBarcodeAndDeviceInfo() throws Exception {
		start();
		JSONObject info = JSON.parseObject(login().split(" ", 4)[3]);
		assertEquals("6.1", info.getString("ver"));
		assertEquals(12, info.getIntValue("os"));
		assertEquals("E6", info.getString("mode"));
		assertEquals("9R15", info.getString("chip"));
		assertEquals("2.0", info.getString("tc_ver"));

		// A server setting without a port gets 50030 appended in the entrypoint.
		System.setProperty("CURRENT_PUSH_SERVER", "127.0.0.1");
		assertEquals("127.0.0.1:50030", JSON.parseObject(PushServiceUtil.getClientParam()).getString("entrypoint"));
	}

	@Test
	public void requestsWaitForTheLinkThenGoAtOnce() throws Exception {
		// With no barcode the service cannot log in, so the requests below have to wait for the
		// link.
		System.clearProperty("Bar_Code");
		start();
		request(1, "com.a", null);
		request(2, "com.a", "news");
		request(3, "com.c", "sport");
		// Only three lines are read back, so doaction 9 is expected to send nothing.
		request(9, "com.d", null);
		System.setProperty("Bar_Code", "BC123");
		// Advances the looper clock by 20 s so the retry runs and now finds the barcode.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		login();
		Set<String> replayed = new HashSet<>();
		// A set is used because the order of the replayed requests is not checked.
		for (int i = 0; i < 3; i++)
			replayed.add(in.readLine());
		Intent reg = broadcasts("com.coocaa.push.BC.REG", 1).get(0);
		String pushId = reg.getStringExtra("REGID_RESULT_REGID_KEY");
		// Doaction 1 sends REG with the push id that the REG broadcast also hands to com.a;
		// doaction 2 sends SUB and doaction 3 sends UNSUB.
		assertEquals(Set.of("REG com.a app tok " + pushId, "SUB com.a app news", "UNSUB com.c app sport"), replayed);
		assertEquals("com.a", reg.getPackage());
		assertEquals(1, reg.getIntExtra("REGID_RESULT_KEY", 0));

		// Once the link is up, a request goes out at once, and a second registration gets a
		// different push id.
		request(1, "com.e", null);
		assertTrue(in.readLine().startsWith("REG com.e app tok "));
		assertNotEquals(pushId, broadcasts("com.coocaa.push.BC.REG", 2).get(1).getStringExtra("REGID_RESULT_REGID_KEY"));
	}

	@Test
	public void serverMessagesReachOnlyTheirApp() throws Exception {
		start();
		login();
		PrintWriter out = new PrintWriter(tv.getOutputStream(), true);
		// Each server line is "<pkg> <message>": the package sets the broadcast's target, and the
		// rest becomes MSG_RESULT_KEY.
		out.println("com.a hello a");
		out.println("com.b hello b");
		List<Intent> msgs = broadcasts("com.coocaa.push.BC.MSG", 2);
		assertEquals(2, msgs.size());
		assertEquals("com.a", msgs.get(0).getPackage());
		assertEquals("hello a", msgs.get(0).getStringExtra("MSG_RESULT_KEY"));
		assertEquals("com.b", msgs.get(1).getPackage());
		assertEquals("hello b", msgs.get(1).getStringExtra("MSG_RESULT_KEY"));
	}

	@Test
	public void missingMacThenBarcodeRetryEvery20sThenTheLinkRestarts() throws Exception {
		System.clearProperty("MAC");
		System.clearProperty("Bar_Code");
		start();
		shadowOf(getMainLooper()).idle();
		System.setProperty("MAC", MAC);
		// 19 s plus 1 s reaches the 20 s retry, which finds the MAC but still no barcode, so there
		// is no link before or after it.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertTrue(!link(300));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(!link(300));

		System.setProperty("Bar_Code", "BC123");
		// Another 20 s runs the next retry, which now finds both settings and links.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		login();
	}

	@Test
	public void wanConnectionRestartsTheLinkAndTheUdpClient() throws Exception {
		try (DatagramSocket status = new DatagramSocket(new InetSocketAddress("127.0.0.1", 30100))) {
			status.setSoTimeout(5000);
			DatagramPacket heartbeat = new DatagramPacket(new byte[256], 256);
			start();
			login();
			shadowOf(getMainLooper()).idle();
			status.receive(heartbeat);
			// The client's source port identifies its socket, so a restarted client can be told
			// apart later.
			int port = heartbeat.getPort();
			String cmd = TCNetworkBroadcast.TC_NETWORK_BROADCAST_NET_CONNECTE_STATE_CHANGED.toString();

			// Delivers the network-change command as the network service would, with a serialized
			// state as its body.
			service.get().onHandler("net", cmd, body(NetworkDefs.NetworkState.DISCONNECT));
			// After DISCONNECT, neither a TCP link nor a heartbeat should arrive within 300 ms.
			assertTrue(!link(300));
			status.setSoTimeout(300);
			assertThrows(SocketTimeoutException.class, () -> status.receive(heartbeat));

			service.get().onHandler("net", cmd, body(NetworkDefs.NetworkState.CONNECT_WAN));
			login();
			status.setSoTimeout(5000);
			status.receive(heartbeat);
			// A new source port shows that a new UDP socket was opened.
			assertNotEquals(port, heartbeat.getPort());
		}
	}

	@Test
	public void destroyClosesTheLink() throws Exception {
		start();
		login();
		service.destroy();
		service = null;
		// readLine() returns null only once the service has closed its end of the link.
		assertNull(in.readLine());
	}
}
