/*
 * Stand-in status server for trying the UDP online client by hand: java stubs/servers/StatusServer.java ADDRESS PORT
 * Prints each heartbeat and answers OK; sends each line of standard input (e.g. hb|5000) to the last sender.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.LocalTime;

public class StatusServer {
	static volatile SocketAddress last;

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					if (last != null)
						socket.send(new DatagramPacket(line.getBytes(), line.length(), last));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		input.setDaemon(true);
		input.start();
		System.out.println("status server on " + socket.getLocalSocketAddress());
		DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
		while (true) {
			packet.setLength(8192);
			socket.receive(packet);
			last = packet.getSocketAddress();
			System.out.println(LocalTime.now() + " heartbeat from " + last + ": "
					+ new String(packet.getData(), 0, packet.getLength()));
			socket.send(new DatagramPacket("OK".getBytes(), 2, last));
		}
	}
}
