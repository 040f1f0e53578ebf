/*
 * Stand-in for the Mellatix Collector web service, which can't be had here. It is not the
 * collector: it only answers the two calls the agent makes, so that the agent can run and its
 * records can be read.
 *
 *   java stubs/collector/MellatixCollectorStandIn.java PORT FILE
 *
 * POST .../getConfigurations answers {"success":"true","lastThreadId":"N"}, N being the largest
 * THREAD_ID of the records in FILE (0 when there are none), so serial ids go on across restarts.
 * POST .../collectProfilerStack takes the form fields guid, agent_type, timer_thread_id and
 * profiler_array_json, and appends each record of the array as one line to FILE (and prints it).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MellatixCollectorStandIn {
	private static final Pattern THREAD_ID = Pattern.compile("^\\{THREAD_ID=(-?\\d+)");
	
	private static Path pathRecords;
	
	/**
	 * Starts the stand-in on PORT, keeping the records in FILE.
	 */
	public static void main(String[] args) throws IOException {
		pathRecords = Paths.get(args[1]);
		if( !Files.exists(pathRecords) ) {
			Files.createFile(pathRecords);
		}
		
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", MellatixCollectorStandIn::handle);
		server.start();
		System.out.println("Mellatix Collector stand-in listening on port "+args[0]+", records in "+pathRecords);
	}
	
	/**
	 * Answers one call of the agent.
	 */
	private static void handle(HttpExchange exchange) throws IOException {
		String strPath = exchange.getRequestURI().getPath();
		Map<String, String> hmParams = readForm(exchange);
		String strResponse;
		int nStatus = 200;
		
		if( strPath.endsWith("/getConfigurations") ) {
			if( hmParams.get("guid") == null || hmParams.get("guid").isEmpty() ) {
				strResponse = "{\"success\":\"false\",\"message\":\"guid is missing\"}";
			} else {
				strResponse = "{\"success\":\"true\",\"lastThreadId\":\""+lastThreadId()+"\"}";
			}
		} else if( strPath.endsWith("/collectProfilerStack") ) {
			List<String> alRecords = splitRecords(hmParams.getOrDefault("profiler_array_json", ""));
			StringBuilder sbLines = new StringBuilder();
			for(String strRecord : alRecords) {
				System.out.println(strRecord);
				sbLines.append(strRecord).append('\n');
			}
			Files.write(pathRecords, sbLines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			strResponse = "{\"success\":\"true\",\"received\":\""+alRecords.size()+"\"}";
		} else {
			nStatus = 404;
			strResponse = "{\"success\":\"false\",\"message\":\"unknown call\"}";
		}
		
		byte[] baResponse = strResponse.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(nStatus, baResponse.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(baResponse);
		}
	}
	
	/**
	 * Decodes the url-encoded form of the request body (the agent's client sends ISO-8859-1 unless it names another charset).
	 */
	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> hmParams = new HashMap<>();
		String strContentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String strCharset = "ISO-8859-1";
		if( strContentType != null && strContentType.contains("charset=") ) {
			strCharset = strContentType.substring(strContentType.indexOf("charset=") + 8).trim();
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream is = exchange.getRequestBody()) {
			byte[] baBuffer = new byte[8192];
			for(int n; (n = is.read(baBuffer)) > 0; ) {
				baos.write(baBuffer, 0, n);
			}
		}
		
		for(String strPair : baos.toString(strCharset).split("&")) {
			int nEquals = strPair.indexOf('=');
			if( nEquals > 0 ) {
				hmParams.put(URLDecoder.decode(strPair.substring(0, nEquals), strCharset), URLDecoder.decode(strPair.substring(nEquals + 1), strCharset));
			}
		}
		return hmParams;
	}
	
	/**
	 * Splits "[{...}, {...}]" into its top-level {...} records; braces inside quoted values don't count.
	 */
	static List<String> splitRecords(String strArray) {
		List<String> alRecords = new ArrayList<>();
		int nDepth = 0, nStart = -1;
		boolean bInQuotes = false;
		
		for(int i = 0; i < strArray.length(); i++) {
			char c = strArray.charAt(i);
			if( c == '\\' && bInQuotes ) {
				i++;
			} else if( c == '"' ) {
				bInQuotes = !bInQuotes;
			} else if( !bInQuotes && c == '{' && nDepth++ == 0 ) {
				nStart = i;
			} else if( !bInQuotes && c == '}' && --nDepth == 0 ) {
				alRecords.add(strArray.substring(nStart, i + 1));
			}
		}
		return alRecords;
	}
	
	/**
	 * The largest THREAD_ID of the records kept so far, or 0.
	 */
	private static long lastThreadId() throws IOException {
		long lLast = 0;
		for(String strLine : Files.readAllLines(pathRecords, StandardCharsets.UTF_8)) {
			Matcher m = THREAD_ID.matcher(strLine);
			if( m.find() ) {
				lLast = Math.max(lLast, Long.parseLong(m.group(1)));
			}
		}
		return lLast;
	}
}
