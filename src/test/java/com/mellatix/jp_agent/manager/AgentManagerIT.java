/*
 * Checks two rules of AgentManager's start-up against the shared settings that ServiceHandlerIT
 * loads. The first test points Constants.WEBSERVICE_URL at a local HTTP server on a free port and
 * sets that server's answer before each call. It then checks what getConfigurationsFromCollector
 * copies into the given map and what it returns. The second test checks that starting the
 * garbage-collection routine a second time adds no thread.
 */
package com.mellatix.jp_agent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellatix.jp_agent.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of AgentManager that the agent's start-up rests on, called as the start-up calls them.
 */
public class AgentManagerIT {
	
	@BeforeClass
	public static void setUp() throws Exception {
		// Fills Constants from the configuration before the first test saves and replaces
		// WEBSERVICE_URL, so the saved value is the configured one.
		ServiceHandlerIT.setUp();
	}
	
	@Test
	public void collectorAnswerKeepsWholeValuesAndAnEmptyOneIsNoSuccess() throws Throwable {
		// A one-element array lets the handler lambda read whatever answer each case sets later,
		// since a captured local must be effectively final.
		String[] saAnswer = new String[1];
		// Port 0 has the system pick a free port, which is read back through
		// server.getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] baAnswer = saAnswer[0].getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, which is what the body write sends.
			exchange.sendResponseHeaders(200, baAnswer.length);
			exchange.getResponseBody().write(baAnswer);
			exchange.close();
		});
		server.start();
		String strUrl = Constants.WEBSERVICE_URL;
		// The finally block puts the configured URL back and stops the server, so the other test
		// classes still see the configured value.
		Constants.WEBSERVICE_URL = "http://localhost:" + server.getAddress().getPort();
		try {
			HashMap<String, String> hmResponse = new HashMap<String, String>();
			saAnswer[0] = "{\"success\":\"true\",\"lastThreadId\":\"41\",\"collectorUrl\":\"http://collector:8090/c\"}";
			assertTrue(AgentManager.getConfigurationsFromCollector(Constants.AGENT_TYPE.JAVA_PROFILER, "guid", hmResponse));
			assertEquals("41", hmResponse.get("lastThreadId"));
			assertEquals("http://collector:8090/c", hmResponse.get("collectorUrl"));
			
			// An empty object has no success key, and the test expects false for it.
			saAnswer[0] = "{}";
			assertFalse(AgentManager.getConfigurationsFromCollector(Constants.AGENT_TYPE.JAVA_PROFILER, "guid", new HashMap<String, String>()));
		} finally {
			Constants.WEBSERVICE_URL = strUrl;
			server.stop(0);
		}
	}
	
	@Test
	public void garbageCollectionRoutineRunsOneThreadHoweverOftenStarted() {
		AgentManager.runGarbageCollectionRountine();
		// The count is taken after the first start, so the two counts match only if the second
		// call starts no further thread.
		int nThreads = Thread.activeCount();
		AgentManager.runGarbageCollectionRountine();
		
		assertEquals(nThreads, Thread.activeCount());
	}
}
