/*
 * Stand-in for the library's two servers, the update server (inc.sdk.example) and the BI server
 * (bi.sdk.example), which cannot be had here. stubs/hosts points both names at this machine.
 *
 *   java stubs/server/StubServer.java [folder] [port]     (folder: stubs/server, port: 80)
 *
 * POST /api.php, JSON "action":"reportApps": the app list (8 bytes, gzip, 8 bytes) is unpacked
 *   and appended as a line to <folder>/reported-apps.log; answers {"result":"1"}.
 * POST /api.php, JSON "action":"recommend": the apps of <folder>/apps.jsonl (one JSON object a
 *   line: pkgname, name, logo_url, url, size) but the asking "pkgname"; {"result":"1","apps":[..]}.
 * POST /api.php?action=upload_BI: BIData is decrypted with the MD5 of the base64 "Key" (AES/ECB),
 *   gunzipped, and its lines appended to <folder>/bi.log; answers {"result":"ok"}.
 * GET /files/<name>: the file <folder>/files/<name> (APKs and logos), at about 1.6 MB/s; 404
 *   when there is none.
 * Any other POST: 200 (the original-url requests). Every request is logged on standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
	static Path folder;

	public static void main(String[] args) throws IOException {
		folder = Paths.get(args.length > 0 ? args[0] : "stubs/server");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", StubServer::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		System.out.println("StubServer on port " + port + ", folder " + folder.toAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.length() + " chars");
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				Path file = folder.resolve("files").resolve(path.substring(path.lastIndexOf('/') + 1));
				if (path.startsWith("/files/") && Files.isRegularFile(file))
					sendSlowly(ex, Files.readAllBytes(file));
				else
					answer(ex, 404, "not found".getBytes());
			} else if (path.equals("/api.php") && query != null && query.contains("action=upload_BI")) {
				byte[] key = MessageDigest.getInstance("MD5").digest(Base64.getMimeDecoder().decode(field(body, "Key")));
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				byte[] data = cipher.doFinal(Base64.getMimeDecoder().decode(field(body, "BIData")));
				append("bi.log", gunzip(data) + "\n");
				answer(ex, 200, "{\"result\":\"ok\"}".getBytes());
			} else if (path.equals("/api.php") && "reportApps".equals(field(body, "action"))) {
				byte[] apps = field(body, "apps").getBytes(StandardCharsets.ISO_8859_1);
				byte[] gz = java.util.Arrays.copyOfRange(apps, 8, apps.length - 8);
				append("reported-apps.log", field(body, "selfpkg") + " " + gunzip(gz) + "\n");
				answer(ex, 200, "{\"result\":\"1\"}".getBytes());
			} else if (path.equals("/api.php") && "recommend".equals(field(body, "action"))) {
				List<String> apps = new ArrayList<>();
				for (String line : Files.readAllLines(folder.resolve("apps.jsonl"))) {
					String pkg = field(line, "pkgname");
					if (pkg != null && !pkg.equals(field(body, "pkgname")))
						apps.add(line.trim());
				}
				answer(ex, 200, ("{\"result\":\"1\",\"apps\":[" + String.join(",", apps) + "]}").getBytes(StandardCharsets.UTF_8));
			} else {
				answer(ex, 200, "{\"result\":\"1\"}".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer(ex, 500, String.valueOf(e).getBytes());
		}
	}

	static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends a file at about 1.6 MB/s, as over a network, so that a download can be paused. */
	static void sendSlowly(HttpExchange ex, byte[] body) throws IOException, InterruptedException {
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < body.length; i += 16384) {
				out.write(body, i, Math.min(16384, body.length - i));
				Thread.sleep(10);
			}
		}
	}

	static void append(String name, String text) throws IOException {
		Files.writeString(folder.resolve(name), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static String gunzip(byte[] data) throws IOException {
		return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The string value of "name" in a flat JSON text, unescaped; null when it is absent. */
	static String field(String json, String name) {
		int i = json.indexOf("\"" + name + "\"");
		if (i < 0)
			return null;
		i = json.indexOf('"', json.indexOf(':', i + name.length() + 2)) + 1;
		StringBuilder sb = new StringBuilder();
		for (char c; (c = json.charAt(i)) != '"'; i++) {
			if (c == '\\') {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 't') {
					c = '\t';
				} else if (c == 'b') {
					c = '\b';
				} else if (c == 'f') {
					c = '\f';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
