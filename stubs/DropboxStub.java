// Stand-in for Dropbox's servers (sign-in, API and content hosts) and for the host that the
// connection check dials, for a machine without network. It is not Dropbox: it serves on 127.0.0.1
// only the calls that the picture frame makes, on a local folder that plays the Dropbox root.
// Run from the project root (ports 80 and 443 need root): java stubs/DropboxStub.java <cloud-folder> <code>
// The program reaches it through -Djdk.net.hosts.file=stubs/hosts and stubs/keystore.p12 as trust store.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStub {
	/**
	 * Dropbox returns far larger pages; two entries per page here make even a small folder need
	 * list_folder/continue.
	 */
	private static final int pageSize = 2;
	private static final char[] keystorePassword = "changeit".toCharArray();
	private static final Pattern pathArg = Pattern.compile("\"(?:path|cursor)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern jsonEscape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
	private static final String invalidToken = "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}";
	private static final String accountId = "dbid:" + "A".repeat(35);
	private static final String notFound = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";

	private static Path cloud;
	private static String code;
	private static String token;

	public static void main(String[] args) throws Exception {
		cloud = Path.of(args[0]).toRealPath();
		code = args[1];
		// Derived from the code, so a token saved by the program still works at the next start.
		token = "stub." + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs", "keystore.p12"))) {
			keyStore.load(in, keystorePassword);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, keystorePassword);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", DropboxStub::handle);
		https.start();
		// Port 80 only has to accept connections, for the connection check.
		HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0).start();

		System.out.println("Dropbox stub serving " + cloud + " on 127.0.0.1:443 and :80; authorization code: " + code);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			switch (exchange.getRequestURI().getPath()) {
			case "/oauth2/authorize":
				reply(exchange, 200, "text/html; charset=utf-8", "<h1>Dropbox stub</h1><p>Autorisierungscode: <b>" + code + "</b></p>");
				return;
			case "/oauth2/token":
				// Only the code is checked here; Dropbox also checks the client credentials and
				// grant type, which this stub ignores.
				if (code.equals(formParam(body, "code"))) {
					replyJson(exchange, 200, "{\"access_token\":" + quote(token) + ",\"token_type\":\"bearer\",\"uid\":\"1\",\"account_id\":" + quote(accountId) + "}");
				} else {
					replyJson(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"code doesn't exist or has expired\"}");
				}
				return;
			}

			if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				replyJson(exchange, 401, invalidToken);
				return;
			}

			switch (exchange.getRequestURI().getPath()) {
			case "/2/users/get_current_account":
				replyJson(exchange, 200, account());
				break;
			case "/2/files/list_folder":
				// The recursive argument is ignored: the listing is always one level deep, whereas
				// Dropbox honours recursive.
				listFolder(exchange, argPath(body), 0);
				break;
			case "/2/files/list_folder/continue":
				// The cursor here is readable offset:path text; Dropbox cursors are opaque.
				String[] cursor = argPath(body).split(":", 2);
				listFolder(exchange, cursor[1], Integer.parseInt(cursor[0]));
				break;
			case "/2/files/download":
				download(exchange, resolve(argPath(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"))));
				break;
			default:
				replyJson(exchange, 404, "{\"error_summary\":\"unknown endpoint\"}");
			}
		} catch (NoSuchFileException e) {
			replyJson(exchange, 409, notFound);
		} catch (Exception e) {
			e.printStackTrace();
			replyJson(exchange, 500, "{\"error_summary\":" + quote(String.valueOf(e)) + "}");
		}
	}

	/**
	 * Answers in pages of pageSize entries, as Dropbox may split a listing; the cursor holds where
	 * the next page starts and the folder's path.
	 */
	private static void listFolder(HttpExchange exchange, String dropboxPath, int offset) throws IOException {
		List<String> entries;
		try (Stream<Path> children = Files.list(resolve(dropboxPath))) {
			entries = children.sorted().map(DropboxStub::metadata).toList();
		}
		int end = Math.min(offset + pageSize, entries.size());
		replyJson(exchange, 200, "{\"entries\":[" + String.join(",", entries.subList(offset, end)) + "],\"cursor\":" + quote(end + ":" + dropboxPath)
				+ ",\"has_more\":" + (end < entries.size()) + "}");
	}

	private static void download(HttpExchange exchange, Path file) throws IOException {
		byte[] content = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
		reply(exchange, 200, "application/octet-stream", content);
	}

	/**
	 * Finds a Dropbox path ("" is the root) in the cloud folder; names match without regard to
	 * case, as path_lower does.
	 */
	private static Path resolve(String dropboxPath) throws IOException {
		Path file = cloud;
		for (String name : dropboxPath.split("/")) {
			if (!name.isEmpty()) {
				try (Stream<Path> children = Files.list(file)) {
					file = children.filter(child -> child.getFileName().toString().equalsIgnoreCase(name))
							.findFirst().orElseThrow(() -> new NoSuchFileException(dropboxPath));
				}
			}
		}
		return file;
	}

	private static String metadata(Path file) {
		try {
			String display = "/" + cloud.relativize(file).toString().replace('\\', '/');
			String lower = display.toLowerCase();
			String common = ",\"name\":" + quote(file.getFileName().toString()) + ",\"id\":" + quote("id:" + Integer.toHexString(lower.hashCode()))
					+ ",\"path_lower\":" + quote(lower) + ",\"path_display\":" + quote(display);
			if (Files.isDirectory(file)) {
				return "{\".tag\":\"folder\"" + common + "}";
			}

			FileTime lastModified = Files.getLastModifiedTime(file);
			String modified = lastModified.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
			String rev = String.format("%016x", lastModified.toMillis());
			return "{\".tag\":\"file\"" + common + ",\"client_modified\":" + quote(modified) + ",\"server_modified\":" + quote(modified)
					+ ",\"rev\":" + quote(rev) + ",\"size\":" + Files.size(file) + "}";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String account() {
		String user = System.getProperty("user.name");
		return "{\"account_id\":" + quote(accountId) + ",\"name\":{\"given_name\":" + quote(user) + ",\"surname\":\"\",\"familiar_name\":" + quote(user)
				+ ",\"display_name\":" + quote(user) + ",\"abbreviated_name\":" + quote(user.substring(0, 1).toUpperCase()) + "}"
				+ ",\"email\":" + quote(user + "@localhost") + ",\"email_verified\":true,\"disabled\":false,\"locale\":\"de\""
				+ ",\"referral_link\":\"https://www.dropbox.com/referrals/stub\",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"}"
				+ ",\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
	}

	private static String formParam(String form, String name) {
		for (String pair : form.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2 && parts[0].equals(name)) {
				return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/**
	 * Reads "path" (or "cursor") from the JSON argument; the SDK writes non-ASCII as \\uXXXX.
	 */
	private static String argPath(String json) {
		Matcher matcher = pathArg.matcher(json == null ? "" : json);
		if (!matcher.find()) {
			return "";
		}
		return jsonEscape.matcher(matcher.group(1)).replaceAll(escape -> Matcher.quoteReplacement(escape.group(1).length() == 5
				? String.valueOf((char) Integer.parseInt(escape.group(1).substring(1), 16)) : escape.group(1)));
	}

	/**
	 * A JSON string in plain ASCII, so that it can stand in a header too.
	 */
	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	private static void replyJson(HttpExchange exchange, int status, String json) throws IOException {
		reply(exchange, status, "application/json", json);
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		reply(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, content.length);
		exchange.getResponseBody().write(content);
		exchange.close();
	}
}
