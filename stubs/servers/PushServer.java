/*
 * Stand-in push server for trying the push service by hand: java stubs/servers/PushServer.java PORT
 * Prints each line that the TV sends; sends each line of standard input ("<pkg> <message>") to the TV.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PushServer {
	static volatile PrintWriter tv;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					if (tv == null)
						System.out.println("no TV linked");
					else
						tv.println(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		input.setDaemon(true);
		input.start();
		System.out.println("push server on " + server.getLocalSocketAddress());
		while (true) {
			Socket link = server.accept();
			System.out.println("TV linked from " + link.getRemoteSocketAddress());
			tv = new PrintWriter(link.getOutputStream(), true);
			new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;)
						System.out.println("TV: " + line);
				} catch (Exception e) {
					System.out.println(e);
				}
				System.out.println("TV link closed");
			}).start();
		}
	}
}
