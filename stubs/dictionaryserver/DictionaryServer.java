/*
 * Stand-in for the two dictionary download sites that Swordfish's spelling dictionary download
 * (com.velnelin.spell.DictionaryList) reaches; neither can be reached from here. It serves, on
 * 127.0.0.1, the dictionaries of a local folder: the vendor's "list" (one zip name a line), the
 * OpenOffice.org "available.lst" (DICT,language,country,description,zip) and the zips. A zip in
 * the folder is served as it is; an .aff/.dic pair (such as /usr/share/hunspell/en_US.aff and
 * en_US.dic from Debian's hunspell-en-us) is served packed as en_US.zip.
 *
 * Run: java stubs/dictionaryserver/DictionaryServer.java FOLDER [PORT]   (PORT defaults to 8098)
 * and start Swordfish with -Ddictionaries.vendor=http://127.0.0.1:PORT/
 * -Ddictionaries.openoffice=http://127.0.0.1:PORT/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DictionaryServer {

	private final File folder;

	DictionaryServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8098;
		DictionaryServer dictionaries = new DictionaryServer(new File(args[0]));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", dictionaries::handle);
		server.start();
		System.out.println("Serving the dictionaries of " + args[0] + " on http://127.0.0.1:" + port + "/");
	}

	/**
	 * @return the zip names this folder offers: its zips and one for each .aff/.dic pair
	 */
	TreeSet<String> names() {
		TreeSet<String> names = new TreeSet<>();
		String[] files = folder.list();
		for (String file : files == null ? new String[0] : files) {
			if (file.endsWith(".zip")) {
				names.add(file);
			} else if (file.endsWith(".dic") && new File(folder, file.replaceFirst("dic$", "aff")).exists()) {
				names.add(file.replaceFirst("dic$", "zip"));
			}
		}
		return names;
	}

	void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		if (name.equals("list")) {
			body = String.join("\n", names()).concat("\n").getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("available.lst")) {
			StringBuilder lines = new StringBuilder();
			for (String zip : names()) {
				String[] parts = zip.substring(0, zip.length() - 4).split("_");
				String country = parts.length > 1 ? parts[1] : "";
				String description = new Locale(parts[0], country).getDisplayName(Locale.ENGLISH).replace(',', ' ');
				lines.append("DICT," + parts[0] + "," + country + "," + description + "," + zip + "\n");
			}
			body = lines.toString().getBytes(StandardCharsets.UTF_8);
		} else if (names().contains(name)) {
			body = zip(name);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private byte[] zip(String name) throws IOException {
		File file = new File(folder, name);
		if (file.exists()) {
			return Files.readAllBytes(file.toPath());
		}
		String base = name.substring(0, name.length() - 4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String extension : new String[] { ".aff", ".dic" }) {
				zip.putNextEntry(new ZipEntry(base + extension));
				zip.write(Files.readAllBytes(new File(folder, base + extension).toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
