// Stand-in for the servers the code talks to, for runs and tests on this machine (none of them
// is rebuilt): the ad server (UDS/update_hd.php, answers signed as Connection checks), the shop
// backend (receipt check), the updates server and Facebook's Graph (also profile pictures). It
// answers each request with what the run or test gave it, and records every request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StandInServer implements AutoCloseable
{
	public static final String AD_PATH = "/UDS/update_hd.php";

	public static class Request
	{
		public final String method, path, query, body, contentHash, range;

		Request(String method, String path, String query, String body, String contentHash, String range)
		{
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.contentHash = contentHash;
			this.range = range;
		}

		public JSONObject json() throws Exception { return new JSONObject(body); }
	}

	public static class Answer
	{
		final int status;
		final byte[] body;
		final long delayMillis;

		public Answer(int status, byte[] body, long delayMillis)
		{
			this.status = status;
			this.body = body;
			this.delayMillis = delayMillis;
		}
	}

	private final HttpServer server;
	// "METHOD /path" -> answer; the ad server's answers are keyed "cm=<command>" instead
	private final Map<String, Answer> answers = new ConcurrentHashMap<>();
	public final List<Request> requests = new ArrayList<>();
	public volatile String adKey = "";

	public StandInServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

	public StandInServer answer(String key, int status, String body) { return answer(key, status, body.getBytes(StandardCharsets.UTF_8), 0); }

	public StandInServer answer(String key, int status, byte[] body, long delayMillis)
	{
		answers.put(key, new Answer(status, body, delayMillis));
		return this;
	}

	/** The ad server's answer to a command, signed with adKey. */
	public StandInServer answerAd(String command, String json) { return answer("cm=" + command, 200, json); }

	public synchronized List<Request> requests(String pathOrCommand) throws Exception
	{
		List<Request> found = new ArrayList<>();
		for(Request r : requests)
			if(r.path.equals(pathOrCommand) || (r.path.equals(AD_PATH) && ("cm=" + r.json().optString("cm")).equals(pathOrCommand)))
				found.add(r);
		return found;
	}

	public static String sha1(String text)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA1").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch(Exception e) { throw new IllegalStateException(e); }
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
		String body = bytes.toString("UTF-8");
		String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
		String hash = exchange.getRequestHeaders().getFirst("Content-Hash"), range = exchange.getRequestHeaders().getFirst("Range");
		synchronized(this) { requests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(), body, hash, range)); }

		Answer answer;
		boolean ad = path.equals(AD_PATH);
		if(ad)
		{
			String command = "";
			try { command = new JSONObject(body).optString("cm"); } catch(Exception ignored) {}
			// a request that is not signed with the secret key is refused
			answer = !sha1(adKey + body).equals(hash) ? new Answer(403, "{}".getBytes(), 0) : answers.get("cm=" + command);
		}
		else answer = answers.get(method + " " + path);
		if(answer == null) answer = new Answer(404, "{\"error\":{\"message\":\"no answer set\"}}".getBytes(), 0);
		if(answer.delayMillis > 0) try { Thread.sleep(answer.delayMillis); } catch(InterruptedException ignored) {}
		if(range != null && range.startsWith("bytes=") && answer.status == 200)
		{
			// a download that resumes gets the rest of the file from the offset it names
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			answer = new Answer(206, java.util.Arrays.copyOfRange(answer.body, Math.min(from, answer.body.length), answer.body.length), 0);
		}

		if(ad) exchange.getResponseHeaders().add("Content-Hash", sha1(adKey + new String(answer.body, StandardCharsets.UTF_8)));
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try(OutputStream out = exchange.getResponseBody()) { out.write(answer.body); }
	}

	@Override public void close() { server.stop(0); }
}
