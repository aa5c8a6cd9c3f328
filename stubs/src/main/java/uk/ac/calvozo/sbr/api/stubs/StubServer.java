/*
 * STAND-IN, not the real services. The Webgroups, Websignon, Blogs and Sitebuilder APIs can't be reached
 * here, so this small HTTPS server answers the requests that the example makes, from the data file that it
 * is given, and keeps the Sitebuilder pages made in memory.
 */
package uk.ac.calvozo.sbr.api.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Webgroups, Websignon, Blogs and Sitebuilder APIs: one HTTPS server on port 443 of this
 * machine for all eight host names of the example, routing by path. Its key pair is the key store named by
 * {@code javax.net.ssl.trustStore}, the one that the example's JVM trusts. Each change it makes is printed
 * as one line on stdout.
 */
public final class StubServer {

	/** A Sitebuilder page, with the host name it was made through, its properties and permissions. */
	public record Page(String host, String title, String content, Map<String, String> properties,
			Map<String, String> permissions) {
	}

	private static final String ATOM_PATH = "/sitebuilder2/edit/atom/atom.htm";
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

	/** The Sitebuilder account: "account", usercode, password. */
	private String[] account;
	/** Webgroups: name to "group", name, type, members. */
	private final Map<String, String[]> groups = new LinkedHashMap<>();
	/** Websignon: usercode to its "key=value" attributes. */
	private final Map<String, List<String>> users = new LinkedHashMap<>();
	/** Blogs: usercode to its blogs, each "blog", usercode, title, url, personal, indirectory. */
	private final Map<String, List<String[]>> blogs = new LinkedHashMap<>();
	/** Sitebuilder: path to page. */
	private final Map<String, Page> pages = new ConcurrentHashMap<>();
	private HttpsServer server;

	private StubServer() {
	}

	/**
	 * Reads the data file and starts serving.
	 * @param dataFile The data file, as described at its top
	 * @return The running stand-in
	 */
	public static StubServer start(final Path dataFile) throws IOException, GeneralSecurityException {
		StubServer stub = new StubServer();
		for (String line : Files.readAllLines(dataFile)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] fields = Arrays.stream(line.split("\\|")).map(String::trim).toArray(String[]::new);
			switch (fields[0]) {
			case "account":
				stub.account = fields;
				break;
			case "group":
				stub.groups.put(fields[1], fields);
				break;
			case "user":
				stub.users.put(fields[1], Arrays.asList(fields).subList(2, fields.length));
				break;
			default:
				stub.blogs.computeIfAbsent(fields[1], usercode -> new ArrayList<>()).add(fields);
				break;
			}
		}

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		stub.server.createContext("/query/", stub::webgroups);
		stub.server.createContext("/sentry", stub::websignon);
		stub.server.createContext("/blogbuilder/sysadmin/blogInfoWebService.spr", stub::blogs);
		stub.server.createContext("/sitebuilder2/", stub::sitebuilder).setAuthenticator(new BasicAuthenticator("Sitebuilder") {
			@Override
			public boolean checkCredentials(final String username, final String password) {
				return stub.account[1].equals(username) && stub.account[2].equals(password);
			}
		});
		stub.server.start();
		return stub;
	}

	/** Stops serving. */
	public void stop() {
		server.stop(0);
	}

	/** Returns the Sitebuilder pages made so far, by path. */
	public Map<String, Page> pages() {
		return pages;
	}

	/** Serves until stopped; the only argument is the data file. */
	public static void main(final String[] args) throws Exception {
		start(Path.of(args[0]));
		System.out.println("Stand-in services listening on port 443");
	}

	/** {@code GET /query/search/name/{text}} and {@code GET /query/group/{name}/details}. */
	private void webgroups(final HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		StringBuilder xml = new StringBuilder();
		if (path.length == 5 && path[2].equals("search") && path[3].equals("name")) {
			xml.append("<groups>");
			for (String[] group : groups.values()) {
				if (group[1].contains(path[4])) {
					xml.append(groupStart(group)).append("</group>");
				}
			}
			xml.append("</groups>");
		} else if (path.length == 5 && path[2].equals("group") && path[4].equals("details") && groups.containsKey(path[3])) {
			String[] group = groups.get(path[3]);
			xml.append(groupStart(group)).append("<users>");
			for (String usercode : group[3].split(" ")) {
				xml.append("<user userId=\"").append(escape(usercode)).append("\"/>");
			}
			xml.append("</users></group>");
		} else {
			send(exchange, 404, "No such group");
			return;
		}
		send(exchange, 200, xml.toString());
	}

	private static String groupStart(final String[] group) {
		return "<group name=\"" + escape(group[1]) + "\"><type>" + escape(group[2]) + "</type>";
	}

	/** {@code GET /sentry?requestType=4&user={usercode}}. */
	private void websignon(final HttpExchange exchange) throws IOException {
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
		List<String> attributes = users.get(query.get("user"));
		if (!"4".equals(query.get("requestType")) || attributes == null) {
			send(exchange, 404, "No such user");
			return;
		}
		send(exchange, 200, String.join("\n", attributes));
	}

	/** {@code GET /blogbuilder/sysadmin/blogInfoWebService.spr?userId={usercode}}. */
	private void blogs(final HttpExchange exchange) throws IOException {
		String usercode = parameters(exchange.getRequestURI().getRawQuery()).get("userId");
		StringBuilder xml = new StringBuilder("<blogs>");
		for (String[] blog : blogs.getOrDefault(usercode, List.of())) {
			xml.append("<blog><title>").append(escape(blog[2])).append("</title><url>").append(escape(blog[3]))
					.append("</url><personal>").append(blog[4]).append("</personal><indirectory>").append(blog[5])
					.append("</indirectory></blog>");
		}
		send(exchange, 200, xml.append("</blogs>").toString());
	}

	/** The Atom API, page properties and permissions, behind the account's Basic credentials. */
	private void sitebuilder(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		boolean post = exchange.getRequestMethod().equals("POST");
		Map<String, String> form = post && !path.equals(ATOM_PATH)
				? parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				: parameters(exchange.getRequestURI().getRawQuery());
		Page page = pages.get(String.valueOf(form.get("page")));

		if (path.equals(ATOM_PATH) && post) {
			Document entry;
			try (InputStream body = exchange.getRequestBody()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				entry = factory.newDocumentBuilder().parse(body);
			} catch (Exception e) {
				send(exchange, 400, "Not an Atom entry");
				return;
			}
			String title = entry.getElementsByTagNameNS(ATOM_NS, "title").item(0).getTextContent();
			String content = entry.getElementsByTagNameNS(ATOM_NS, "content").item(0).getTextContent();
			String newPath = form.get("page") + "/" + title;
			pages.put(newPath, new Page(host, title, content, new ConcurrentHashMap<>(), new ConcurrentHashMap<>()));
			System.out.println("page created: " + newPath + " (through " + host + ")");
			exchange.getResponseHeaders().set("Location", "https://" + host + ATOM_PATH + "?page=" + newPath);
			send(exchange, 201, "");
		} else if (page == null) {
			send(exchange, 404, "No such page");
		} else if (path.equals(ATOM_PATH)) {
			exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;type=entry");
			send(exchange, 200, "<entry xmlns=\"" + ATOM_NS + "\"><id>"
					+ escape("https://" + host + ATOM_PATH + "?page=" + form.get("page")) + "</id><title>"
					+ escape(page.title()) + "</title><updated>" + Instant.now() + "</updated><content type=\"html\">"
					+ escape(page.content()) + "</content><link rel=\"alternate\" href=\""
					+ escape("https://" + page.host() + form.get("page")) + "\"/></entry>");
		} else if (path.equals("/sitebuilder2/edit/page/properties/submit.html") && post) {
			String pagePath = form.remove("page");
			page.properties().putAll(form);
			System.out.println("properties set on " + pagePath + ": " + form);
			exchange.getResponseHeaders().set("Location", "https://" + host + pagePath);
			send(exchange, 302, "");
		} else if (path.equals("/sitebuilder2/edit/permissions/ajax/addPermission.html") && post) {
			page.permissions().put(form.get("groupName"), form.get("permissionAsString"));
			System.out.println("permission " + form.get("permissionAsString") + " granted to " + form.get("groupName")
					+ " on " + form.get("page"));
			send(exchange, 200, "");
		} else {
			send(exchange, 404, "Not found");
		}
	}

	/** Decodes a query string or form body. */
	private static Map<String, String> parameters(final String encoded) {
		Map<String, String> parameters = new LinkedHashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return parameters;
	}

	private static String escape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
