/*
 * Stand-in for the SDK's tracking backend (an ad service that can't be had here): a plain HTTPS
 * server on localhost, written from the library's own calls. It serves getServerURL.php and
 * adTracking.php under /sdk_backend/ and records each report it accepts.
 * Its key is stubs/localhost.p12, the same file that the test JVM trusts through
 * javax.net.ssl.trustStore.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingBackend
{
	// The fields each command needs, named as the library sends them.
	private static final Map<String, List<String>> FIELDS = new LinkedHashMap<>();
	static
	{
		FIELDS.put("trackInstall", Arrays.asList("userID", "versionNo", "appID", "sdk_platform"));
		FIELDS.put("logBootUp", Arrays.asList("productID", "versionNo", "sdk_platform", "user_ID"));
	}

	/** The accepted reports, each as its form fields. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	private final HttpsServer server;
	private final String announcedURL;

	/**
	 * Listens on localhost at port (0: a free one). getServerURL.php announces announcedURL, or
	 * this backend's own base URL when it is null.
	 */
	public TrackingBackend(int port, String announcedURL) throws Exception
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		this.announcedURL = announcedURL;
		server.createContext("/sdk_backend/getServerURL.php", exchange -> answer(exchange, announcedURL()));
		server.createContext("/sdk_backend/adTracking.php", this::track);
		server.start();
	}

	public String baseURL()
	{
		return "https://localhost:" + server.getAddress().getPort() + "/sdk_backend/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private String announcedURL()
	{
		return announcedURL != null ? announcedURL : baseURL();
	}

	private void track(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new LinkedHashMap<>();
		String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
		for (String pair : body.split("&"))
		{
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		String command = form.get("myCommand");
		String reply = "SUCCESS_IS_YES";
		if (!FIELDS.containsKey(command))
		{
			reply = "unknown command " + command;
		}
		else
		{
			for (String field : FIELDS.get(command))
			{
				if (form.get(field) == null || form.get(field).isEmpty())
				{
					reply = command + ": missing field " + field;
					break;
				}
			}
		}
		if (reply.equals("SUCCESS_IS_YES"))
		{
			requests.add(form);
		}
		System.out.println("backend: " + reply + " " + form);
		answer(exchange, reply);
	}

	private static void answer(HttpExchange exchange, String text) throws IOException
	{
		byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
