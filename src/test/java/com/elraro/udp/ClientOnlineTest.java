package com.elraro.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elraro.push.PushServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/** The UDP online client as the service starts it, the test playing the status servers of stubs/hosts. */
public class ClientOnlineTest {
	private DatagramSocket status;
	private DatagramSocket status2;

	@Before
	public void servers() throws Exception {
		status = new DatagramSocket(new InetSocketAddress("127.0.0.1", 30100));
		status2 = new DatagramSocket(new InetSocketAddress("127.0.0.2", 30100));
		// Three-second timeouts turn a missing heartbeat into a SocketTimeoutException rather than
		// a hang.
		status.setSoTimeout(3000);
		status2.setSoTimeout(3000);
		System.setProperty("MAC", "00:1A:2B:3C:4D:5E");
		System.setProperty("Bar_Code", "BC9");
		PushServiceTest.forgetCachedSettings();
	}

	@After
	public void stop() {
		ClientOnline.getInstance().exit();
		status.close();
		status2.close();
	}

	private static DatagramPacket receive(DatagramSocket server) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		server.receive(packet);
		return packet;
	}

	private static String text(DatagramPacket packet) {
		// Only the first getLength() bytes of the 256-byte buffer hold the datagram.
		return new String(packet.getData(), 0, packet.getLength());
	}

	/** Answers after 100 ms, as over a network. */
	private static void answer(DatagramSocket server, DatagramPacket to, String text) throws Exception {
		Thread.sleep(100);
		// text.length() serves as the byte count, which holds for the ASCII replies used here.
		server.send(new DatagramPacket(text.getBytes(), text.length(), to.getSocketAddress()));
	}

	@Test
	public void heartbeatsStayWithAServerThatAnswersTakeItsIntervalAndStopOffline() throws Exception {
		ClientOnline.getInstance().turnOnline();
		DatagramPacket heartbeat = receive(status);
		// The MAC is sent without colons and in lower case; the first interval is 30000 until
		// "hb|1000" sets it to 1000.
		assertEquals("001a2b3c4d5e 30000 BC9", text(heartbeat));
		answer(status, heartbeat, "hb|1000");
		for (int i = 0; i < 5; i++) {
			heartbeat = receive(status);
			assertEquals("001a2b3c4d5e 1000 BC9", text(heartbeat));
			answer(status, heartbeat, "OK");
		}
		ClientOnline.getInstance().turnOffline();
		// 1.5 s is longer than the 1000 ms interval, so any heartbeat still being sent would
		// arrive.
		status.setSoTimeout(1500);
		assertThrows(SocketTimeoutException.class, () -> receive(status));
	}

	@Test
	public void unansweredHeartbeatsMoveToTheNextServerThenReRedirects() throws Exception {
		ClientOnline.getInstance().turnOnline();
		answer(status, receive(status), "hb|1000");
		// Status is no longer answered, and the client is expected to switch to status2 within 8
		// s.
		status2.setSoTimeout(8000);
		DatagramPacket heartbeat = receive(status2);
		status.setSoTimeout(100);
		// Counts the heartbeats queued on status after the answered one, draining them with 100 ms
		// timeouts; three are expected before the switch.
		int unanswered = 0;
		try {
			for (;; unanswered++)
				receive(status);
		} catch (SocketTimeoutException e) {
		}
		assertEquals(3, unanswered);

		try (DatagramSocket redirected = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			redirected.setSoTimeout(3000);
			answer(status2, heartbeat, "re|127.0.0.1:" + redirected.getLocalPort());
			// The heartbeat to the redirected server carries the MAC and interval but no barcode.
			assertEquals("001a2b3c4d5e 1000", text(receive(redirected)));
		}
	}

	@Test
	public void aMacOfFewerThan12HexDigitsKeepsTheClientFromStarting() throws Exception {
		// Ten hex digits instead of twelve means no heartbeat is expected.
		System.setProperty("MAC", "00:1a:2b:3c:4d");
		ClientOnline.getInstance().turnOnline();
		status.setSoTimeout(1500);
		assertThrows(SocketTimeoutException.class, () -> receive(status));
	}

	@Test
	public void mainRunsTheClientForAFewSeconds() throws Exception {
		ClientOnline.main(new String[0]);
		assertEquals("001a2b3c4d5e 30000 BC9", text(receive(status)));
		status.setSoTimeout(1500);
		assertThrows(SocketTimeoutException.class, () -> receive(status));
	}
}
