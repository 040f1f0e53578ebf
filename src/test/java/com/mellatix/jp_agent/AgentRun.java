package com.mellatix.jp_agent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the collector stand-in of stubs/collector and a JVM with the built agent jar
 * attached, started as the README says, each in its own process, with a MELLATIX_HOME made from
 * conf/ that points the agent at the stand-in.
 */
public class AgentRun implements AutoCloseable {
	/**
	 * Matches key=value pairs, where a value is either a double-quoted string that may hold
	 * backslash escapes or runs to the next comma or brace. E.g. {THREAD_ID=41, TYPE="SERVLET"}
	 * gives THREAD_ID 41 and TYPE "SERVLET" before unquoting.
	 */
	private static final Pattern FIELD = Pattern.compile("(\\w+)=(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}]*)");
	/**
	 * The java launcher of the JVM running the tests, so both processes use the same Java.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	
	public final Path pathHome, pathRecords, pathOutput;
	/**
	 * The port is free when checked, and the application is told to listen on it.
	 */
	public final int nAppPort = freePort();
	private final List<Process> alProcesses = new ArrayList<>();
	
	/**
	 * Starts the collector stand-in with the given records already kept, then the main class with
	 * the agent attached and the application port as argument (without MELLATIX_HOME when
	 * bWithHome is false, without the log settings in it when bWithLogSettings is false), and
	 * waits until it prints the awaited text.
	 */
	public AgentRun(String strKeptRecords, boolean bWithHome, boolean bWithLogSettings, String strMainClass, String strAwaited) throws Exception {
		pathHome = Files.createTempDirectory("mellatix_home");
		pathRecords = pathHome.resolve("records.txt");
		pathOutput = pathHome.resolve("app.out");
		// Written before the collector starts, so it begins with these records kept.
		Files.write(pathRecords, strKeptRecords.getBytes(StandardCharsets.UTF_8));
		
		int nCollectorPort = freePort();
		if( bWithLogSettings ) {
			// Left out when bWithLogSettings is false, so the agent runs without a log settings
			// file.
			Files.copy(Paths.get("conf/mellatix_jp_log4j.properties"), pathHome.resolve("mellatix_jp_log4j.properties"));
		}
		String strConfig = new String(Files.readAllBytes(Paths.get("conf/profiler_config.properties")), StandardCharsets.UTF_8);
		Files.write(pathHome.resolve("profiler_config.properties"), strConfig.replace("localhost:8090", "localhost:" + nCollectorPort).getBytes(StandardCharsets.UTF_8));
		
		// The collector is started first and awaited, so it is listening before the agent starts.
		start(pathHome.resolve("collector.out"), null, "Mellatix Collector stand-in listening", JAVA, "stubs/collector/MellatixCollectorStandIn.java", "" + nCollectorPort, pathRecords.toString());
		
		// The test classpath provides the sample application; the port is its only argument.
		start(pathOutput, bWithHome ? pathHome : null, strAwaited, JAVA, "-javaagent:" + System.getProperty("agent.jar"), "-cp", System.getProperty("java.class.path"), strMainClass, "" + nAppPort);
	}
	
	/**
	 * Starts a process writing to the output file, and waits until it prints the awaited text.
	 */
	private void start(Path pathOut, Path pathMellatixHome, String strAwaited, String... saCommand) throws Exception {
		// stderr goes into the same file, so errors can be awaited like normal output.
		ProcessBuilder pb = new ProcessBuilder(saCommand).redirectErrorStream(true).redirectOutput(pathOut.toFile());
		// An inherited MELLATIX_HOME is removed, so a run without home really has none.
		pb.environment().remove("MELLATIX_HOME");
		if( pathMellatixHome != null ) {
			pb.environment().put("MELLATIX_HOME", pathMellatixHome.toString());
		}
		alProcesses.add(pb.start());
		if( strAwaited != null ) {
			awaitOutput(pathOut, strAwaited);
		}
	}
	
	/**
	 * Waits up to 60 s for the text in the output file, and gives the output.
	 */
	public static String awaitOutput(Path pathOut, String strAwaited) throws Exception {
		// 600 tries 100 ms apart make 60 s in all; the whole file is reread each time.
		for(int i = 0; i < 600; i++) {
			String strOut = new String(Files.readAllBytes(pathOut), StandardCharsets.UTF_8);
			if( strOut.contains(strAwaited) ) {
				return strOut;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("'" + strAwaited + "' not printed in " + pathOut + ":\n" + new String(Files.readAllBytes(pathOut), StandardCharsets.UTF_8));
	}
	
	/**
	 * GETs the path of the profiled application with the given headers (name, value, ...), and gives the status.
	 */
	public int get(String strPath, String... saHeaders) throws Exception {
		HttpURLConnection con = (HttpURLConnection)new URL("http://localhost:" + nAppPort + strPath).openConnection();
		// Headers come in name, value pairs; an odd count throws on the last name.
		for(int i = 0; i < saHeaders.length; i += 2) {
			con.setRequestProperty(saHeaders[i], saHeaders[i + 1]);
		}
		int nStatus = con.getResponseCode();
		// Responses of 400 and above have their body in the error stream, which may be null; the
		// body is read to the end.
		try (InputStream is = nStatus < 400 ? con.getInputStream() : con.getErrorStream()) {
			while( is != null && is.read() >= 0 );
		}
		return nStatus;
	}
	
	/**
	 * Waits up to 30 s for a record at the collector that matches, and gives it.
	 */
	public Map<String, String> awaitRecord(Predicate<Map<String, String>> predicate) throws Exception {
		// 300 tries 100 ms apart make 30 s. The first matching record in file order is returned,
		// including records from earlier tests.
		for(int i = 0; i < 300; i++) {
			for(Map<String, String> hmRecord : records()) {
				if( predicate.test(hmRecord) ) {
					return hmRecord;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no such record at the collector among:\n" + String.join("\n", Files.readAllLines(pathRecords)));
	}
	
	/**
	 * The records the collector stand-in has kept, each as its keys and unquoted values.
	 */
	public List<Map<String, String>> records() throws Exception {
		List<Map<String, String>> alRecords = new ArrayList<>();
		for(String strLine : Files.readAllLines(pathRecords, StandardCharsets.UTF_8)) {
			alRecords.add(parse(strLine));
		}
		return alRecords;
	}
	
	/**
	 * One record, as ServiceHandler writes it, by its keys and unquoted values.
	 */
	public static Map<String, String> parse(String strRecord) {
		Map<String, String> hmRecord = new LinkedHashMap<>();
		Matcher m = FIELD.matcher(strRecord);
		while( m.find() ) {
			// Strips one quote at each end; escapes inside stay as written.
			hmRecord.put(m.group(1), m.group(2).replaceAll("^\"|\"$", ""));
		}
		return hmRecord;
	}
	
	/**
	 * A port that is free now.
	 */
	private static int freePort() {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Stops the processes.
	 */
	@Override
	public void close() {
		for(Process p : alProcesses) {
			// destroyForcibly ends the processes without a shutdown; the temporary home is left in
			// place.
			p.destroyForcibly();
		}
	}
}
