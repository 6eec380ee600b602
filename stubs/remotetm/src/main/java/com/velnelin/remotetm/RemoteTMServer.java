/*
 * Stand-in for the RemoteTM server that Swordfish's "RemoteTM" databases use: a small working
 * replacement that serves the XML-RPC handler TMDB at http://127.0.0.1:<port>/RemoteTM/xmlrpc.
 */
package com.velnelin.remotetm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public class RemoteTMServer {

	private WebServer server;
	private TMDB tmdb;

	/**
	 * Starts serving on the loopback address.
	 * 
	 * @param port  0 for any free port
	 * @param users a properties file of user names and their passwords
	 */
	public RemoteTMServer(int port, File users) throws IOException, XmlRpcException {
		Properties table = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(users), StandardCharsets.UTF_8)) {
			table.load(in);
		}
		tmdb = new TMDB(table);
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		// one handler keeps the open databases for all requests
		mapping.setRequestProcessorFactoryFactory(handlerClass -> request -> tmdb);
		mapping.addHandler("TMDB", TMDB.class);
		server = new WebServer(port, InetAddress.getLoopbackAddress());
		server.getXmlRpcServer().setHandlerMapping(mapping);
		server.start();
	}

	public int getPort() {
		return server.getPort();
	}

	public void stop() throws Exception {
		server.shutdown();
		tmdb.closeAll();
	}

	/**
	 * Arguments, all optional: port (4040), users file (users.properties), data folder (data). The
	 * databases are kept in &lt;data folder&gt;/.velnelin/berkeleydb/, apart from the user's own
	 * internal databases.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("user.home", new File(args.length > 2 ? args[2] : "data").getAbsolutePath());
		RemoteTMServer server = new RemoteTMServer(args.length > 0 ? Integer.parseInt(args[0]) : 4040,
				new File(args.length > 1 ? args[1] : "users.properties"));
		System.out.println("RemoteTM server listening on http://127.0.0.1:" + server.getPort() + "/RemoteTM/xmlrpc");
	}
}
