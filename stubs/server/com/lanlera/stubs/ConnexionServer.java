/*
 * Stand-in for the Connexion web service (the company portal's server), which is not available here.
 * A small working replacement that speaks the app's protocol over HTTP on this machine
 * (see "The Connexion protocol" in README.md): login, session check, password recovery, posts,
 * device registration and the post pages. Its users and posts are read from a data file
 * (sample-data.txt), one per line, fields split by '|':
 *   user|<username>|<password>|<uid>|<active, passive or expired>
 *   post|<username>|<id>|<type>|<isRead>|<isAnswered>|<expireMin>|<ptype>|<time>|<title>
 */
package com.lanlera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConnexionServer
{
	public static final String SERVICE_PATH = "/ConnexionService.aspx";
	public static final String POST_PATH = "/UpToDate.aspx";

	private static final String KEY = "YOUR_SECRET_KEY";
	private static final String KEY_V = "YOUR_SECRET_KEY_V";

	public static class User
	{
		public String name;
		public String password;
		public String uid;
		public String state;
		public final List<Post> posts = new ArrayList<Post>();
		// device id -> registration id|device name
		public final Map<String, String> devices = new HashMap<String, String>();
	}

	public static class Post
	{
		public int id;
		public int type;
		public int isRead;
		public int isAnswered;
		public int expireMin;
		public String ptype;
		public String time;
		public String title;
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final HttpServer http;

	private ConnexionServer() throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", this::handle);
	}

	/**
	 * Starts a server on a free port of this machine with the users and posts of the data file
	 */
	public static ConnexionServer start(File data) throws IOException
	{
		ConnexionServer server = new ConnexionServer();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
		{
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				server.add(line);
		}
		server.http.start();
		return server;
	}

	public String url()
	{
		return "http://localhost:" + http.getAddress().getPort() + "/";
	}

	public void stop()
	{
		http.stop(0);
	}

	/**
	 * Adds a user or a post, given as a line of the data file
	 */
	public synchronized void add(String line)
	{
		String[] f = line.split("\\|", 10);
		if (f[0].equals("user"))
		{
			User user = new User();
			user.name = f[1];
			user.password = f[2];
			user.uid = f[3];
			user.state = f[4];
			users.put(user.name, user);
		}
		else
		{
			Post post = new Post();
			post.id = Integer.parseInt(f[2]);
			post.type = Integer.parseInt(f[3]);
			post.isRead = Integer.parseInt(f[4]);
			post.isAnswered = Integer.parseInt(f[5]);
			post.expireMin = Integer.parseInt(f[6]);
			post.ptype = f[7];
			post.time = f[8];
			post.title = f[9];
			users.get(f[1]).posts.add(post);
		}
	}

	public synchronized User user(String name)
	{
		return users.get(name);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String body = null;
		try
		{
			if (exchange.getRequestMethod().equals("POST") && path.equals(SERVICE_PATH))
			{
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				body = encrypt(service(parameters(form)), KEY);
			}
			else if (exchange.getRequestMethod().equals("GET") && path.equals(POST_PATH))
			{
				body = postPage(parameters(exchange.getRequestURI().getRawQuery()).get("q"));
			}
		}
		catch (Exception e)
		{
			System.out.println("ConnexionServer: bad request " + path + ": " + e);
			body = null;
		}

		byte[] bytes = (body == null ? "Not Found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	// The form body and the query come unencoded, as the app writes them
	private static Map<String, String> parameters(String text)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return map;
	}

	private String service(Map<String, String> form) throws GeneralSecurityException
	{
		String name = decrypt(form.get("p2"), KEY);
		// token : p1 = guid|uid, p4 = guid|username, the same guid and p2's user
		String[] p1 = decrypt(form.get("p1"), KEY).split("\\|", 2);
		String[] p4 = decrypt(form.get("p4"), KEY_V).split("\\|", 2);
		if (p1.length < 2 || p4.length < 2 || !p1[0].equals(p4[0]) || !p4[1].equals(name))
			return "##INVALID_TOKEN##";

		User user = users.get(name);
		if (user == null)
			return "##USER_NOT_FOUND##";

		switch (form.get("p"))
		{
		case "2":
			if (!user.password.equals(decrypt(form.get("p3"), KEY)))
				return "##USER_NOT_FOUND##";
			return user.state.equals("passive") ? "##USER_IS_PASSIVE##" : "##UID##" + user.uid;
		case "13":
			if (user.state.equals("passive"))
				return "##USER_IS_PASSIVE##";
			if (user.state.equals("expired"))
				return resetPassword(user);
			return "##UID##" + user.uid;
		case "11":
			return resetPassword(user);
		case "3":
			return user.uid.equals(p1[1]) ? posts(user, form) : "##USER_NOT_FOUND##";
		case "1":
			user.devices.put(form.get("deviceid"), form.get("p11") + "|" + form.get("p12"));
			return "##USER_UPDATE_OK##";
		case "8":
			user.devices.remove(form.get("deviceid"));
			return "##USER_UPDATE_OK##";
		default:
			return "##UNKNOWN_OPERATION##";
		}
	}

	// A new password, which the portal would send by e-mail
	private String resetPassword(User user)
	{
		user.password = UUID.randomUUID().toString().substring(0, 8);
		user.state = "active";
		System.out.println("ConnexionServer: new password of " + user.name + ": " + user.password);
		return "##USER_RESET_PASSWORD_OK##";
	}

	private String posts(User user, Map<String, String> form)
	{
		StringBuilder xml = new StringBuilder("<UpToDateList>");
		for (Post post : user.posts)
		{
			if ("1".equals(form.get("get_unread_posts")) && post.isRead == 1)
				continue;
			if ("1".equals(form.get("get_expired_posts")) && post.expireMin < 0)
				continue;
			xml.append("<UpToDateItem>");
			element(xml, "UserUpToDateID", post.id);
			element(xml, "title", post.title);
			element(xml, "time", post.time);
			element(xml, "type", post.type);
			element(xml, "isRead", post.isRead);
			element(xml, "isAnswered", post.isAnswered);
			element(xml, "expireMin", post.expireMin);
			element(xml, "ptype", post.ptype);
			xml.append("</UpToDateItem>");
		}
		return xml.append("</UpToDateList>").toString();
	}

	private static void element(StringBuilder xml, String name, Object value)
	{
		xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// q = id|ptype|username|uid : the user's post as a page, and the post is read
	private String postPage(String q) throws GeneralSecurityException
	{
		String[] f = decrypt(q, KEY).split("\\|");
		User user = users.get(f[2]);
		if (user == null || !user.uid.equals(f[3]))
			return null;
		for (Post post : user.posts)
		{
			if (String.valueOf(post.id).equals(f[0]))
			{
				post.isRead = 1;
				return "<html><head><title>" + escape(post.title) + "</title></head><body><h1>" + escape(post.title)
					+ "</h1><p>" + escape(post.time) + "</p></body></html>";
			}
		}
		return null;
	}

	// AES keyed with the SHA-256 of the key text, URL-safe Base64 without padding
	public static String encrypt(String text, String key) throws GeneralSecurityException
	{
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	public static String decrypt(String text, String key) throws GeneralSecurityException
	{
		byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getUrlDecoder().decode(text));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}
}
