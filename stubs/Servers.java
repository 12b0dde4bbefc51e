// Stand-in for the maker's info site, accounts service and mail agent, which can't be reached from here: serves the app's own URLs on 127.0.0.1, ports 80 and 443.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.net.ssl.*;

public class Servers
{
	static final Pattern EMAIL = Pattern.compile("\"email_address\"\\s*:\\s*\"([^\"@\\s]+@[^\"@\\s]+\\.[A-Za-z]{2,})\"");

	public static void main(String[] args) throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/androidtracker.nsf/registration-", x ->
		{
			Path page = Path.of("stubs", x.getRequestURI().getPath().replace("/androidtracker.nsf/", "") + ".html");
			boolean found = Files.exists(page);
			answer(x, found ? 200 : 404, found ? Files.readString(page) : "No page");
		});
		http.createContext("/androidtracker.nsf/email", x ->
		{
			System.out.println("mail " + x.getRequestURI().getQuery());
			answer(x, 200, "OK");
		});

		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/keystore.p12"), password);
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		Set<String> accounts = ConcurrentHashMap.newKeySet();
		https.createContext("/accounts", x ->
		{
			Matcher email = EMAIL.matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!email.find())
				answer(x, 400, "{\"error\":\"invalid email_address\"}");
			else
				answer(x, 200, accounts.add(email.group(1).toLowerCase()) ? "{\"status\":\"Created\"}" : "{\"status\":\"Resend\"}");
		});
		http.start();
		https.start();
		System.out.println("ready");
	}

	static void answer(HttpExchange x, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
