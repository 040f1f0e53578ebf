/*
 * Drives ServiceHandler's static notify and serial-id methods directly, with fixed thread ids
 * 900001 to 900003 and made-up stack traces, then reads what they queued. drainRecords empties
 * queProfileCounters and parses each string with AgentRun.parse. record picks a parsed record by
 * key/value pairs, and trace builds the StackTraceElement arrays. The other test classes reuse
 * setUp, drainRecords and record, so all of them share ServiceHandler's static queue and maps.
 * Each test uses its own thread ids so its serial ids do not mix with those of another test.
 */
package com.mellatix.jp_agent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.mellatix.jp_agent.AgentRun;
import com.mellatix.jp_agent.utils.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of ServiceHandler that the request jobs rest on, called as the instrumented code
 * calls them, on made-up thread ids and call stacks.
 */
public class ServiceHandlerIT {
	
	/**
	 * Loads the settings of conf/ and its logging; no collector and no timer draining the queue here.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		Constants.loadConfigProperties();
		LogManager.initializePropertyConfigurator();
		// With the timer marked as started, the notify calls leave their strings in
		// queProfileCounters for drainRecords to take.
		ServiceHandler.bTimerStarted = true;
	}
	
	/**
	 * The records queued, each by its keys and unquoted values.
	 */
	public static List<Map<String, String>> drainRecords() {
		List<String> alQueued = new ArrayList<>();
		// drainTo moves every queued string out in one call, so the next drain sees only records
		// queued after this one.
		ServiceHandler.queProfileCounters.drainTo(alQueued);
		List<Map<String, String>> alRecords = new ArrayList<>();
		for(String strRecord : alQueued) {
			alRecords.add(AgentRun.parse(strRecord));
		}
		return alRecords;
	}
	
	/**
	 * The first record having the given values (key, value, ...).
	 */
	public static Map<String, String> record(List<Map<String, String>> alRecords, String... saKeyValues) {
		// The labelled continue moves to the next record at the first pair that does not match. A
		// key the record lacks gives null, which never equals a wanted value. saKeyValues must
		// have an even length, or saKeyValues[i + 1] throws ArrayIndexOutOfBoundsException.
		search: for(Map<String, String> hmRecord : alRecords) {
			for(int i = 0; i < saKeyValues.length; i += 2) {
				if( !saKeyValues[i + 1].equals(hmRecord.get(saKeyValues[i])) ) {
					continue search;
				}
			}
			return hmRecord;
		}
		// An AssertionError fails the calling test, and its message shows both the pairs sought
		// and every record searched.
		throw new AssertionError("no record with " + java.util.Arrays.toString(saKeyValues) + " among " + alRecords);
	}
	
	/**
	 * A call stack as Thread.getStackTrace gives it, of "class.method" frames.
	 */
	private static StackTraceElement[] trace(String... saFrames) {
		StackTraceElement[] stes = new StackTraceElement[saFrames.length];
		for(int i = 0; i < saFrames.length; i++) {
			// The frame is split at its last dot. For example,
			// "org.apache.jsp.index_jsp._jspService" gives the class "org.apache.jsp.index_jsp"
			// and the method "_jspService". The file is null and the line is -1.
			stes[i] = new StackTraceElement(saFrames[i].substring(0, saFrames[i].lastIndexOf('.')), saFrames[i].substring(saFrames[i].lastIndexOf('.') + 1), null, -1);
		}
		return stes;
	}
	
	@Test
	public void ejbIsNestedOnlyWhileTheOpenRequestIsOnItsCallStack() {
		long lThreadId = 900001;
		ServiceHandler.queProfileCounters.clear();
		// Frame 0 is getStackTrace itself, as in a real call. This servlet call is never ended,
		// and the assertions below expect its record to carry EXCEPTION_TYPE "EXCEPTION".
		ServiceHandler.notifyServletCallStarting("/shop", null, "localhost", "a/Shop", "doGet", "()V", lThreadId, 100, trace("java.lang.Thread.getStackTrace", "a.Shop.doGet"));
		
		// The bean frame sits above a.Shop.doGet, so the open servlet request is on this call
		// stack.
		StackTraceElement[] stesInside = trace("java.lang.Thread.getStackTrace", "a.Bean.order", "a.Shop.doGet");
		ServiceHandler.notifyEJBCallStarting("a/Bean", "order", "()V", lThreadId, 200, stesInside);
		ServiceHandler.notifyEJBCallEnding("a/Bean", "order", "()V", lThreadId, 300, stesInside);
		
		// Same thread id, but the stack runs through a.Timer.run instead of the servlet.
		StackTraceElement[] stesElsewhere = trace("java.lang.Thread.getStackTrace", "a.Bean.order", "a.Timer.run");
		ServiceHandler.notifyEJBCallStarting("a/Bean", "order", "()V", lThreadId, 400, stesElsewhere);
		ServiceHandler.notifyEJBCallEnding("a/Bean", "order", "()V", lThreadId, 500, stesElsewhere);
		
		List<Map<String, String>> alRecords = drainRecords();
		Map<String, String> hmServlet = record(alRecords, "CLASS_NAME", "a.Shop");
		Map<String, String> hmNested = record(alRecords, "TYPE", "METHOD", "CLASS_NAME", "a.Bean");
		Map<String, String> hmRoot = record(alRecords, "TYPE", "EJB", "CLASS_NAME", "a.Bean");
		assertEquals("EXCEPTION", hmServlet.get("EXCEPTION_TYPE"));
		// The nested call shares the servlet's THREAD_ID, and its caller is the servlet's callee
		// id. The call outside the request gets its own THREAD_ID and the root caller -1.
		assertEquals(hmServlet.get("THREAD_ID"), hmNested.get("THREAD_ID"));
		assertEquals(hmServlet.get("CALLEE_METHOD_ID"), hmNested.get("CALLER_METHOD_ID"));
		assertNotEquals(hmServlet.get("THREAD_ID"), hmRoot.get("THREAD_ID"));
		assertEquals("-1", hmRoot.get("CALLER_METHOD_ID"));
		
		// Inside a JSP page, whose record holds no class name
		long lJspThreadId = 900003;
		// The page's _jspService frame is what the EJB stack below has under the bean, since the
		// JSP record offers no class name.
		ServiceHandler.notifyJSPCallStarting("/index.jsp", null, "localhost", lJspThreadId, 600, trace("java.lang.Thread.getStackTrace", "org.apache.jsp.index_jsp._jspService"));
		StackTraceElement[] stesInJsp = trace("java.lang.Thread.getStackTrace", "a.Bean.order", "org.apache.jsp.index_jsp._jspService");
		ServiceHandler.notifyEJBCallStarting("a/Bean", "order", "()V", lJspThreadId, 700, stesInJsp);
		ServiceHandler.notifyEJBCallEnding("a/Bean", "order", "()V", lJspThreadId, 800, stesInJsp);
		ServiceHandler.notifyJSPCallEnding("/index.jsp", lJspThreadId, 900);
		
		alRecords = drainRecords();
		Map<String, String> hmJsp = record(alRecords, "TYPE", "JSP", "REQUEST_URI", "/index.jsp");
		Map<String, String> hmInJsp = record(alRecords, "TYPE", "METHOD", "CLASS_NAME", "a.Bean");
		// This page was ended through notifyJSPCallEnding, and its record is expected to have no
		// EXCEPTION_TYPE key.
		assertEquals(null, hmJsp.get("EXCEPTION_TYPE"));
		assertEquals(hmJsp.get("THREAD_ID"), hmInJsp.get("THREAD_ID"));
		assertEquals(hmJsp.get("CALLEE_METHOD_ID"), hmInJsp.get("CALLER_METHOD_ID"));
	}
	
	@Test
	public void serialIdIsReleasedOnlyByItsInitiatorAtItsStartTime() throws Exception {
		String strThreadId = "900002";
		// Index 1 of the returned array is the serial id; the request is keyed by thread id, type
		// SERVLET and start time 100.
		String strSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SERVLET", 100)[1];
		// Records a method call under the serial id before any release is tried.
		ServiceHandler.notifyMethodCallStarting("a/Shop", "price", "()V", Long.parseLong(strThreadId), 150);
		
		// A release with the wrong type (JSP) or the wrong start time (101) must leave the id in
		// place, so a later lookup still finds the same serial id.
		ServiceHandler.removeThreadId(strThreadId, "JSP", 100l);
		ServiceHandler.removeThreadId(strThreadId, "SERVLET", 101l);
		assertEquals(strSerialId, ServiceHandler.getUniqueThreadSerialId(strThreadId, "METHOD", 200)[1]);
		
		// Only the matching type and start time release the id, after which a lookup on that
		// thread gives "-1".
		ServiceHandler.removeThreadId(strThreadId, "SERVLET", 100l);
		assertEquals("-1", ServiceHandler.getUniqueThreadSerialId(strThreadId, "METHOD", 300)[1]);
		// The two private static maps are read through reflection, and neither may still hold an
		// entry for the released serial id.
		for(String strField : new String[] {"hmStacksLastFunctionId", "hmThreads"}) {
			Field field = ServiceHandler.class.getDeclaredField(strField);
			field.setAccessible(true);
			assertFalse(strField, ((Map<?, ?>)field.get(null)).containsKey(strSerialId));
		}
	}
}
