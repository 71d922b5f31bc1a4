// Stand-in for the Captira server (not to be had here): a small HTTP server on loopback that answers
// CaptiraApi's requests (GetAllInfo, CheckIn) from its own state, written from CaptiraApi's side of the exchange.
package com.captira.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Answers POST {base}/GetAllInfo and POST {base}/CheckIn (form-encoded, with the deviceId of a known device)
 * with a {@code <CaptiraResponse>}: the device's scheduled check-in, {@code <Success>true</Success>} for a stored
 * check-in, or {@code <Error>message</Error>} (HTTP 400/404/405) for a bad request.
 */
public class CaptiraServer {
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private final HttpServer mServer;
	private final Set<String> mDevices = new HashSet<>();
	private final Map<String, String[]> mScheduledCheckIns = new HashMap<>(); // deviceId -> {id, date}
	private final List<Map<String, String>> mCheckIns = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/**
	 * Starts the server on 127.0.0.1 (port 0: any free port).
	 */
	public CaptiraServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/captira/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
	}

	/** The address to store as CaptiraApi.PREF_BASE_URL */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/captira";
	}

	/** Registers a device, as Captira's registration would */
	public synchronized void addDevice(String deviceId) {
		mDevices.add(deviceId);
	}

	/** Schedules the device's next check-in */
	public synchronized void scheduleCheckIn(String deviceId, String checkInId, Date date) {
		mScheduledCheckIns.put(deviceId, new String[]{checkInId, newDateFormat().format(date)});
	}

	/** The check-ins received so far: their form fields */
	public List<Map<String, String>> getCheckIns() {
		return mCheckIns;
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring("/captira/".length());
		Map<String, String> params = readForm(exchange.getRequestBody());
		String[] scheduled = mScheduledCheckIns.get(params.get("deviceId"));
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "<Error>Only POST is accepted</Error>");
		} else if (!method.equals("GetAllInfo") && !method.equals("CheckIn")) {
			send(exchange, 404, "<Error>Unknown method " + escape(method) + "</Error>");
		} else if (!mDevices.contains(params.get("deviceId"))) {
			send(exchange, 400, "<Error>Device not registered</Error>");
		} else if (method.equals("GetAllInfo")) {
			send(exchange, 200, scheduled == null ? "" : "<CheckIn><Id>" + escape(scheduled[0]) + "</Id><Date>" + scheduled[1] + "</Date></CheckIn>");
		} else if (params.get("photo") == null || params.get("photo").isEmpty()) {
			send(exchange, 400, "<Error>The check-in has no photo</Error>");
		} else if (!isNumber(params.get("latitude")) || !isNumber(params.get("longitude"))) {
			send(exchange, 400, "<Error>The check-in has no location</Error>");
		} else if (params.containsKey("checkInId") && (scheduled == null || !scheduled[0].equals(params.get("checkInId")))) {
			send(exchange, 400, "<Error>No check-in " + escape(params.get("checkInId")) + " is scheduled</Error>");
		} else {
			mCheckIns.add(params);
			if (params.containsKey("checkInId")) {
				mScheduledCheckIns.remove(params.get("deviceId"));
			}
			send(exchange, 200, "<Success>true</Success>");
		}
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String content) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CaptiraResponse>" + content + "</CaptiraResponse>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NullPointerException | NumberFormatException e) {
			return false;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static SimpleDateFormat newDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Arguments: PORT DEVICE_ID [CHECK_IN_ID [MINUTES_FROM_NOW]]: serves that device, with that check-in scheduled.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Arguments: PORT DEVICE_ID [CHECK_IN_ID [MINUTES_FROM_NOW]]");
			System.exit(2);
		}
		CaptiraServer server = new CaptiraServer(Integer.parseInt(args[0]));
		server.addDevice(args[1]);
		if (args.length > 2) {
			long minutes = args.length > 3 ? Long.parseLong(args[3]) : 60;
			server.scheduleCheckIn(args[1], args[2], new Date(System.currentTimeMillis() + minutes * 60000L));
		}
		System.out.println("Captira stand-in serving device " + args[1] + " at " + server.getBaseUrl());
	}
}
