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
		ServiceHandler.bTimerStarted = true;
	}
	
	/**
	 * The records queued, by the class.method of each.
	 */
	static Map<String, Map<String, String>> drainRecords() {
		List<String> alRecords = new ArrayList<>();
		ServiceHandler.queProfileCounters.drainTo(alRecords);
		Map<String, Map<String, String>> hmRecords = new java.util.HashMap<>();
		for(String strRecord : alRecords) {
			Map<String, String> hmRecord = AgentRun.parse(strRecord);
			hmRecords.put(hmRecord.get("TYPE") + " " + hmRecord.get("CLASS_NAME") + "." + hmRecord.get("METHOD_NAME"), hmRecord);
		}
		return hmRecords;
	}
	
	/**
	 * A call stack as Thread.getStackTrace gives it, of "class.method" frames.
	 */
	private static StackTraceElement[] trace(String... saFrames) {
		StackTraceElement[] stes = new StackTraceElement[saFrames.length];
		for(int i = 0; i < saFrames.length; i++) {
			stes[i] = new StackTraceElement(saFrames[i].substring(0, saFrames[i].lastIndexOf('.')), saFrames[i].substring(saFrames[i].lastIndexOf('.') + 1), null, -1);
		}
		return stes;
	}
	
	@Test
	public void ejbIsNestedOnlyWhileTheOpenRequestIsOnItsCallStack() {
		long lThreadId = 900001;
		ServiceHandler.queProfileCounters.clear();
		ServiceHandler.notifyServletCallStarting("/shop", null, "localhost", "a/Shop", "doGet", "()V", lThreadId, 100, trace("java.lang.Thread.getStackTrace", "a.Shop.doGet"));
		
		StackTraceElement[] stesInside = trace("java.lang.Thread.getStackTrace", "a.Bean.order", "a.Shop.doGet");
		ServiceHandler.notifyEJBCallStarting("a/Bean", "order", "()V", lThreadId, 200, stesInside);
		ServiceHandler.notifyEJBCallEnding("a/Bean", "order", "()V", lThreadId, 300, stesInside);
		
		StackTraceElement[] stesElsewhere = trace("java.lang.Thread.getStackTrace", "a.Bean.order", "a.Timer.run");
		ServiceHandler.notifyEJBCallStarting("a/Bean", "order", "()V", lThreadId, 400, stesElsewhere);
		ServiceHandler.notifyEJBCallEnding("a/Bean", "order", "()V", lThreadId, 500, stesElsewhere);
		
		Map<String, Map<String, String>> hmRecords = drainRecords();
		Map<String, String> hmServlet = hmRecords.get("SERVLET a.Shop.doGet");
		assertEquals("EXCEPTION", hmServlet.get("EXCEPTION_TYPE"));
		assertEquals(hmServlet.get("THREAD_ID"), hmRecords.get("METHOD a.Bean.order").get("THREAD_ID"));
		assertEquals(hmServlet.get("CALLEE_METHOD_ID"), hmRecords.get("METHOD a.Bean.order").get("CALLER_METHOD_ID"));
		assertNotEquals(hmServlet.get("THREAD_ID"), hmRecords.get("EJB a.Bean.order").get("THREAD_ID"));
		assertEquals("-1", hmRecords.get("EJB a.Bean.order").get("CALLER_METHOD_ID"));
	}
	
	@Test
	public void serialIdIsReleasedOnlyByItsInitiatorAtItsStartTime() throws Exception {
		String strThreadId = "900002";
		String strSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SERVLET", 100)[1];
		
		ServiceHandler.removeThreadId(strThreadId, "JSP", 100l);
		ServiceHandler.removeThreadId(strThreadId, "SERVLET", 101l);
		assertEquals(strSerialId, ServiceHandler.getUniqueThreadSerialId(strThreadId, "METHOD", 200)[1]);
		
		ServiceHandler.removeThreadId(strThreadId, "SERVLET", 100l);
		assertEquals("-1", ServiceHandler.getUniqueThreadSerialId(strThreadId, "METHOD", 300)[1]);
		Field fieldLastFunctionIds = ServiceHandler.class.getDeclaredField("hmStacksLastFunctionId");
		fieldLastFunctionIds.setAccessible(true);
		assertFalse(((Map<?, ?>)fieldLastFunctionIds.get(null)).containsKey(strSerialId));
	}
}
