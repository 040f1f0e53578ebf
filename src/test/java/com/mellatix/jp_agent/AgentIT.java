/*
 * Integration tests that run the sample application in its own JVM with the built agent jar
 * attached and check the records that reach the collector process. The AgentRun started once in
 * start is shared by most tests, so records from every test build up in one file; each test
 * therefore finds its own record with an awaitRecord predicate instead of counting records or
 * taking the last one. Tests that need another setup open their own AgentRun in try-with-resources
 * so its processes are stopped. Records are tied together through THREAD_ID and the
 * CALLER_METHOD_ID and CALLEE_METHOD_ID pair, with -1 expected as the caller of a top-level
 * record.
 */
package com.mellatix.jp_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellatix.jp_agent.manager.ServiceHandler;
import com.mellatix.jp_agent.transformation.MellatixJAJavaProfilerTransformer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the agent, each run from its start: the sample application in a JVM with the built
 * agent jar attached, its records read at the collector stand-in.
 */
public class AgentIT {
	/**
	 * Descriptor of a void method taking a request and a response; the servlet record's
	 * METHOD_SIGNATURE must match it character for character.
	 */
	private static final String SERVLET_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	
	private static AgentRun run;
	
	/**
	 * Starts the collector stand-in, which has kept a record of THREAD_ID 41, and the sample application.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// The kept line gives the collector an existing THREAD_ID of 41, which
		// serialIdsGoOnFromTheCollectorsLastThreadId depends on. Both flags are true, so
		// MELLATIX_HOME and the log settings are present, and the constructor returns only after
		// the application prints its listening text.
		run = new AgentRun("{THREAD_ID=41, TYPE=\"SERVLET\", REQUEST_URI=\"/earlier\"}\n", true, true, "com.mellatix.sampleapp.SampleApplication", "Sample application listening");
	}
	
	@AfterClass
	public static void stop() {
		// Forcibly stops the collector and the application; the temporary home folder stays on
		// disk.
		run.close();
	}
	
	@Test
	public void agentStartsAndLogsInItsHome() throws Exception {
		// awaitOutput returns the whole output file, so the agent lines printed before the awaited
		// text are included.
		String strOut = AgentRun.awaitOutput(run.pathOutput, "Sample application listening");
		
		assertTrue(strOut.contains("Java Profiler Agent started instrumenting"));
		assertTrue(strOut.contains("Logging Java Profiler logs in " + run.pathHome.resolve("logs/mellatix_java_profiler.log")));
	}
	
	@Test
	public void agentWithoutHomePrintsTheErrorAndTheMainRuns() throws Exception {
		// With bWithHome false the JVM has no MELLATIX_HOME. The constructor returning shows that
		// ServiceHandler's main still printed its text, and the error line shows that premain
		// failed without stopping it.
		try (AgentRun runNoHome = new AgentRun("", false, true, "com.mellatix.jp_agent.manager.ServiceHandler", "\"com.spcg.servlet.InitServlet\"\"init\"\"()V\"")) {
			AgentRun.awaitOutput(runNoHome.pathOutput, "Exception in JavaProfilerAgent.premain");
		}
	}
	
	@Test
	public void agentWithoutLogSettingsProfilesAndReadsThemOnceWritten() throws Exception {
		// With bWithLogSettings false the log settings file is not copied. The application must
		// still start, report the failed log setup and record requests.
		try (AgentRun runNoLog = new AgentRun("", true, false, "com.mellatix.sampleapp.SampleApplication", "Sample application listening")) {
			assertTrue(AgentRun.awaitOutput(runNoLog.pathOutput, "Sample application listening").contains("Unable to initialize Log4J for Java Profiler."));
			assertEquals(200, runNoLog.get("/hello"));
			runNoLog.awaitRecord(r -> "/hello".equals(r.get("REQUEST_URI")));
			
			// The file is written while the application runs. The awaited message shows the agent
			// picks up settings written after start-up.
			Files.write(runNoLog.pathHome.resolve("mellatix_jp_log4j.properties"), "ENABLE_METHOD_CALL_LOG=true\n".getBytes(StandardCharsets.UTF_8));
			AgentRun.awaitOutput(runNoLog.pathOutput, "ENABLE_METHOD_CALL_LOG is Enabled");
		}
	}
	
	@Test
	public void onlyIncludedClassesGiveRecords() throws Exception {
		// Makes sure at least one record exists before the scan, even if this test runs first.
		run.get("/hello");
		run.awaitRecord(r -> "/hello".equals(r.get("REQUEST_URI")));
		
		for(Map<String, String> hmRecord : run.records()) {
			// A record without CLASS_NAME falls back to an allowed prefix, so it always passes.
			String strClass = hmRecord.getOrDefault("CLASS_NAME", "com.mellatix.sampleapp.");
			assertTrue(strClass, strClass.startsWith("com.mellatix.sampleapp.") || strClass.equals("com.mysql.jdbc.StatementImpl") || strClass.endsWith("_jsp"));
		}
	}
	
	@Test
	public void methodRecordIsLinkedToItsCaller() throws Exception {
		run.get("/hello");
		Map<String, String> hmServlet = run.awaitRecord(r -> "/hello".equals(r.get("REQUEST_URI")));
		// THREAD_ID ties the method record to this request rather than to a /hello request from
		// another test.
		Map<String, String> hmMethod = run.awaitRecord(r -> "METHOD".equals(r.get("TYPE")) && "com.mellatix.sampleapp.Catalog".equals(r.get("CLASS_NAME")) && hmServlet.get("THREAD_ID").equals(r.get("THREAD_ID")));
		
		assertEquals("price", hmMethod.get("METHOD_NAME"));
		assertEquals("(Ljava/lang/String;)I", hmMethod.get("METHOD_SIGNATURE"));
		// The method's caller id must be the servlet record's own callee id.
		assertEquals(hmServlet.get("CALLEE_METHOD_ID"), hmMethod.get("CALLER_METHOD_ID"));
		assertTrue(Long.parseLong(hmMethod.get("DURATION_NS")) > 0);
		// The servlet call encloses the method call, so its duration must be strictly longer.
		assertTrue(Long.parseLong(hmServlet.get("DURATION_NS")) > Long.parseLong(hmMethod.get("DURATION_NS")));
	}
	
	@Test
	public void servletRecordHasItsUriAndReferer() throws Exception {
		// The local referer is sent as a full URL, but the record is expected to hold only its
		// path, /shop/start.
		assertEquals(200, run.get("/hello", "Referer", "http://localhost:" + run.nAppPort + "/shop/start"));
		Map<String, String> hmServlet = run.awaitRecord(r -> "/shop/start".equals(r.get("REFERER_URI")));
		
		assertEquals("SERVLET", hmServlet.get("TYPE"));
		assertEquals("/hello", hmServlet.get("REQUEST_URI"));
		assertEquals("com.mellatix.sampleapp.ShopServlet", hmServlet.get("CLASS_NAME"));
		assertEquals("doGet", hmServlet.get("METHOD_NAME"));
		assertEquals(SERVLET_DESC, hmServlet.get("METHOD_SIGNATURE"));
		// A servlet with no enclosing call is expected to have -1 as its caller.
		assertEquals("-1", hmServlet.get("CALLER_METHOD_ID"));
		
		// An outside referer is expected to be kept whole, query string included.
		assertEquals(200, run.get("/hello", "Referer", "https://www.example.org/search?q=shop"));
		assertEquals("/hello", run.awaitRecord(r -> "https://www.example.org/search?q=shop".equals(r.get("REFERER_URI"))).get("REQUEST_URI"));
	}
	
	@Test
	public void jspPageGivesJspRecord() throws Exception {
		assertEquals(200, run.get("/index.jsp", "Referer", "http://localhost:" + run.nAppPort + "/hello"));
		Map<String, String> hmJsp = run.awaitRecord(r -> "JSP".equals(r.get("TYPE")) && "/hello".equals(r.get("REFERER_URI")));
		
		assertEquals("/index.jsp", hmJsp.get("REQUEST_URI"));
		assertEquals("-1", hmJsp.get("CALLER_METHOD_ID"));
	}
	
	@Test
	public void ejbIsRootOnItsOwnAndMethodInsideRequest() throws Exception {
		// No request is sent first: the sample application is expected to call the bean on its
		// own, giving a top-level EJB record whose REQUEST_URI is class and method.
		Map<String, String> hmRoot = run.awaitRecord(r -> "EJB".equals(r.get("TYPE")));
		assertEquals("OrderBean.placeOrder", hmRoot.get("REQUEST_URI"));
		assertEquals("com.mellatix.sampleapp.OrderBean", hmRoot.get("CLASS_NAME"));
		assertEquals("-1", hmRoot.get("CALLER_METHOD_ID"));
		
		run.get("/hello");
		Map<String, String> hmServlet = run.awaitRecord(r -> "/hello".equals(r.get("REQUEST_URI")));
		// Inside a request the same bean appears as a METHOD record linked to the servlet.
		Map<String, String> hmNested = run.awaitRecord(r -> "com.mellatix.sampleapp.OrderBean".equals(r.get("CLASS_NAME")) && hmServlet.get("THREAD_ID").equals(r.get("THREAD_ID")));
		assertEquals("METHOD", hmNested.get("TYPE"));
		assertEquals(hmServlet.get("CALLEE_METHOD_ID"), hmNested.get("CALLER_METHOD_ID"));
	}
	
	@Test
	public void strutsActionGivesRequestRecord() throws Exception {
		assertEquals(200, run.get("/hello.do"));
		Map<String, String> hmAction = run.awaitRecord(r -> "com.mellatix.sampleapp.HelloAction".equals(r.get("CLASS_NAME")));
		
		assertEquals("SERVLET", hmAction.get("TYPE"));
		assertEquals("/hello.do", hmAction.get("REQUEST_URI"));
		assertEquals("execute", hmAction.get("METHOD_NAME"));
	}
	
	@Test
	public void restletResourceGivesRequestRecord() throws Exception {
		// Also awaited without a request, so the application is expected to call the resource
		// itself.
		Map<String, String> hmResource = run.awaitRecord(r -> "com.mellatix.sampleapp.OrderResource".equals(r.get("CLASS_NAME")));
		
		assertEquals("SERVLET", hmResource.get("TYPE"));
		assertEquals("/orders/7", hmResource.get("REQUEST_URI"));
		assertEquals("represent", hmResource.get("METHOD_NAME"));
		assertEquals("(Lorg/restlet/resource/Variant;)Lorg/restlet/resource/Representation;", hmResource.get("METHOD_SIGNATURE"));
	}
	
	@Test
	public void mysqlQueryGivesSqlRecordInsideItsRequest() throws Exception {
		assertEquals(200, run.get("/query"));
		Map<String, String> hmServlet = run.awaitRecord(r -> "/query".equals(r.get("REQUEST_URI")));
		// The query is found by its SQL text, and the following checks tie it to the /query
		// request by thread and caller id.
		Map<String, String> hmQuery = run.awaitRecord(r -> "SELECT 'mellatix' AS greeting".equals(r.get("QUERY")));
		
		assertEquals("SQL_METHOD", hmQuery.get("TYPE"));
		assertEquals("com.mysql.jdbc.StatementImpl", hmQuery.get("CLASS_NAME"));
		assertEquals("executeQuery", hmQuery.get("METHOD_NAME"));
		assertEquals(hmServlet.get("THREAD_ID"), hmQuery.get("THREAD_ID"));
		assertEquals(hmServlet.get("CALLEE_METHOD_ID"), hmQuery.get("CALLER_METHOD_ID"));
	}
	
	@Test
	public void unfinishedRequestClosedAsExceptionButNotAcrossForward() throws Exception {
		// Both requests are sent before any record is read, so each record is found by its URI
		// rather than by its order.
		assertEquals(500, run.get("/fail"));
		assertEquals(200, run.get("/forward"));
		
		Map<String, String> hmFailed = run.awaitRecord(r -> "/fail".equals(r.get("REQUEST_URI")));
		assertEquals("EXCEPTION", hmFailed.get("EXCEPTION_TYPE"));
		
		Map<String, String> hmForward = run.awaitRecord(r -> "/forward".equals(r.get("REQUEST_URI")));
		Map<String, String> hmJsp = run.awaitRecord(r -> "JSP".equals(r.get("TYPE")) && hmForward.get("THREAD_ID").equals(r.get("THREAD_ID")));
		assertEquals("/index.jsp", hmJsp.get("REQUEST_URI"));
		// The forward reaches a JSP on the same thread, but the forwarding request must not be
		// closed as an exception.
		assertEquals(null, hmForward.get("EXCEPTION_TYPE"));
	}
	
	@Test
	public void serialIdsGoOnFromTheCollectorsLastThreadId() throws Exception {
		// 42 is one more than the 41 kept by the collector at start.
		assertEquals("42", run.awaitRecord(r -> "EJB".equals(r.get("TYPE"))).get("THREAD_ID"));
	}
	
	@Test
	public void traceSwitchFlippedInTheFileTakesEffect() throws Exception {
		Path pathLog = run.pathHome.resolve("logs/mellatix_java_profiler.log");
		Path pathProps = run.pathHome.resolve("mellatix_jp_log4j.properties");
		String strProps = new String(Files.readAllBytes(pathProps), StandardCharsets.UTF_8);
		// Only the trace switch in the copied settings file is changed; the rest of the file is
		// kept.
		Files.write(pathProps, strProps.replace("LOG_SERVLET_METHOD_TRACE=false", "LOG_SERVLET_METHOD_TRACE=true").getBytes(StandardCharsets.UTF_8));
		
		// Repeats requests for up to 25 tries, one second apart, because the change is picked up
		// some time after the write.
		for(int i = 0; i < 25 && !new String(Files.readAllBytes(pathLog), StandardCharsets.UTF_8).contains("Starting servlet request: /hello"); i++) {
			run.get("/hello");
			Thread.sleep(1000);
		}
		assertTrue(new String(Files.readAllBytes(pathLog), StandardCharsets.UTF_8).contains("Starting servlet request: /hello"));
	}
	
	@Test
	public void testingMainsPrintTheQuotingAndTheAgentsLocation() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream psOut = System.out;
		// Captures standard output for both mains; the finally block restores it even if a main
		// throws.
		System.setOut(new PrintStream(baos, true));
		try {
			ServiceHandler.main(new String[0]);
			MellatixJAJavaProfilerTransformer.main(new String[0]);
		} finally {
			System.setOut(psOut);
		}
		
		// \R matches any line break, so the check does not depend on the platform's separator.
		String[] saLines = baos.toString().split("\\R");
		assertEquals("\"com.spcg.servlet.InitServlet\"\"init\"\"()V\"", saLines[0]);
		// The second line is the first with each double quote escaped by a backslash.
		assertEquals("\\\"com.spcg.servlet.InitServlet\\\"\\\"init\\\"\\\"()V\\\"", saLines[1]);
		assertEquals("\"" + saLines[1] + "\"", saLines[2]);
		// The transformer's main prints where its class was loaded from, which must be the agent
		// jar named by the agent.jar property.
		assertEquals("getClass().getProtectionDomain().getCodeSource().getLocation().toURI(): " + new java.io.File(System.getProperty("agent.jar")).toURI(), saLines[3]);
	}
}
