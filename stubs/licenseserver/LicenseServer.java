/*
 * Stand-in for the licence server that Swordfish's licence manager (com.velnelin.swordfish.
 * LicenseManager) calls; the real one cannot be had. It answers the three requests on 127.0.0.1
 * and refuses every one, in the reply form the program reads (the UTF-8 bytes of the text as
 * signed decimals, each after a "|"):
 *   RegisterTrial -> "NO" (the trial is refused)
 *   Register      -> "IN" (the licence key is not valid)
 *   Disable       -> "NE" (the licence is not enabled)
 * The requests carry "|" unescaped in their query, which a strict URI parser refuses, so the
 * request line is read as it comes.
 *
 * Run: java stubs/licenseserver/LicenseServer.java [PORT]   (PORT defaults to 9080)
 * and start Swordfish with -Dlicense.server=http://127.0.0.1:PORT/LicenseServer/
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LicenseServer {

	private static final Map<String, String> REFUSALS = Map.of("RegisterTrial", "NO", "Register", "IN", "Disable", "NE");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Refusing licence requests on http://127.0.0.1:" + port + "/LicenseServer/");
			while (true) {
				try (Socket socket = server.accept()) {
					answer(socket);
				}
			}
		}
	}

	static void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String line = in.readLine();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			// the headers are not needed
		}
		String target = line == null ? "" : line.split(" ")[1];
		String request = target.replaceFirst("^/LicenseServer/", "").replaceFirst("\\?.*", "");
		String refusal = REFUSALS.get(request);
		System.out.println(target + " -> " + refusal);
		StringBuilder reply = new StringBuilder();
		for (byte b : (refusal == null ? "" : refusal).getBytes(StandardCharsets.UTF_8)) {
			reply.append('|').append(b);
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(((refusal == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
