/*
 * Keeps per-thread profiling call stacks: hooks in JSP, servlet, EJB, plain-method and SQL code
 * call the static notify methods at start and end. Each start pushes a record, a LinkedHashMap
 * keyed by PROFILER_KEY, onto the calling thread's stack. Each end pops a record, fills in
 * wall-clock and nanosecond durations, turns the start Date into a quoted timestamp and adds the
 * record's toString() to queProfileCounters. A JVM thread gets a numeric serial id only when a
 * JSP, servlet or EJB call starts on it; that id keys its stack and its function-id counter, and
 * removeThreadId drops them when the record that created the id ends. The notify, update and
 * exception methods do their work under the lock on hmUniqueThreadIds, which also guards the
 * shared stackThread reference. The first call that is not SQL also tries to load configuration,
 * fetch the starting serial id from the collector and start a 5-second timer.
 */
package com.mellatix.jp_agent.manager;

import com.mellatix.jp_agent.utils.Constants;
import com.mellatix.jp_agent.utils.UtilsFactory;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Holds only static state and methods, so one set of stacks and ids serves every thread that
 * reaches this class.
 */
public class ServiceHandler {
	
	/**
	 * Each finished record is added here as its toString() text; the queue is unbounded so add
	 * never blocks, and take or poll return the least String first, not the oldest entry.
	 */
	public static PriorityBlockingQueue<String> queProfileCounters = new PriorityBlockingQueue<String>();
	
	/**
	 * Scratch reference to the stack being worked on; every notify method reassigns it under the
	 * hmUniqueThreadIds lock, so its value means something only inside that lock. isStacksSubsets
	 * and clearOldStack take a parameter of the same name that hides it.
	 */
	private static Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>> stackThread = null;
	/**
	 * Call stacks keyed by index 0 of getUniqueThreadSerialId's result: the serial id for a thread
	 * inside a JSP, servlet or EJB request, otherwise the thread name. The top of each stack is
	 * the innermost open call.
	 */
	private static LinkedHashMap<String, Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>> hmThreads = new LinkedHashMap<String, Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>>();
	
	/**
	 * Besides mapping thread ids to serial ids, this table is the monitor the notify methods
	 * synchronize on; Java monitors are reentrant, so nested calls on one thread, such as
	 * notifyEJBCallStarting calling notifyMethodCallStarting or clearOldStack calling
	 * handleException, do not block themselves.
	 */
	private static Hashtable<String, Long> hmUniqueThreadIds = new Hashtable<String, Long>(); // To hold the values as Thread Ids from JVM as key & 0-n nos as value.
	/**
	 * The initiator (JSP, SERVLET or EJB) whose call created each thread's serial id;
	 * removeThreadId releases the id only for that same initiator.
	 */
	private static Hashtable<String, String> hmThreadInitator = new Hashtable<String, String>();
	/**
	 * The nanosecond time passed with the call that created each serial id; it equals that call's
	 * APPROX_NANO_SEC_START, which lets removeThreadId tell the creating record apart from nested
	 * records of the same type.
	 */
	private static Hashtable<String, Long> hmThreadInitiatedNanoTime = new Hashtable<String, Long>();
	/**
	 * The value is the next CALLEE_METHOD_ID to hand out for that serial id; it starts at 1 when
	 * the id is created.
	 */
	private static HashMap<String, Long> hmStacksLastFunctionId = new HashMap<String, Long>(); // To hold the occured/latest function Id
	/**
	 * Set only after the startup sequence in getUniqueThreadSerialId finishes; if any step throws
	 * it stays false and the next call that is not SQL runs the whole sequence again.
	 */
	public static boolean bTimerStarted = false;
	public static Timer timerProfilerManager = null;
	
	/**
	 * Last serial id handed out; seeded from the collector's lastThreadId at startup and
	 * incremented before each new id, so with a seed of 41 the first request thread gets 42.
	 */
	public static Long lUniqueThreadSerialId = 0l;
	
	/**
	 * Returns two strings for a JVM thread id: index 0 is the hmThreads key and log name, index 1
	 * the THREAD_ID written into records. A mapped thread gets its existing serial id; an unmapped
	 * thread gets a new one only for JSP, SERVLET or EJB, and otherwise -1 with the current
	 * thread's name at index 0. Example: a SERVLET start on thread 17 after a seed of 41 returns
	 * {"42","42"}, while a METHOD call on an unmapped thread named worker-3 returns
	 * {"worker-3","-1"}.
	 */
	public static String[] getUniqueThreadSerialId(String strThreadId, String strInitiator, long lThreadInitiatedNanoTime) {
		long lNewThreadId = -1;
		String[] saNewThreadId = new String[2]; // Thread name to be used in log file and Thread Id to be used as key in DB
		
		// Filled by getConfigurationsFromCollector; only its success and lastThreadId entries are
		// read.
		HashMap<String, String> hmResponse = new HashMap<String, String>();
		
		// SQL hooks never start the agent; only a call with another initiator runs this startup,
		// and only while bTimerStarted is false.
		if( !bTimerStarted && !strInitiator.equals("SQL_METHOD")) {
			TimerTask ttProfilerStack;
			
			try {
				Constants.loadConfigProperties();
				LogManager.initializePropertyConfigurator();
				
				// Starts the Garbage collection Routine
				AgentManager.runGarbageCollectionRountine();
				
				//Get start ID from collector
				AgentManager.getConfigurationsFromCollector(Constants.AGENT_TYPE.JAVA_PROFILER, Constants.TOMCAT_AGENT_GUID, hmResponse);
				
				// String.valueOf turns a missing success entry into "null", so only an explicit
				// "true" replaces the seed and otherwise numbering goes on from the current value.
				// A lastThreadId that is missing or not a number makes parseLong throw, which
				// skips the timer and leaves bTimerStarted false.
				if (String.valueOf(hmResponse.get("success")).equals("true")) {
					lUniqueThreadSerialId = Long.parseLong(hmResponse.get("lastThreadId"));
				}
				
				timerProfilerManager = new Timer();
				ttProfilerStack = new ProfilerStackTimerManager(Thread.currentThread(), timerProfilerManager);
				// schedule with a delay and a period runs the task first after 1 ms and then again
				// 5000 ms after each run, on the Timer's own background thread.
				timerProfilerManager.schedule(ttProfilerStack, 1, 5000);
				
				bTimerStarted = true;
				
			} catch (Throwable e) {
				// Catching Throwable keeps any startup failure, errors included, from reaching the
				// caller; the lookup below still runs, and startup is tried again on a later call.
				LogManager.errorLog("in getUniqueThreadSerialId.bTimerStarted: "+e.getMessage(), e);
			}
		}
		
		// Lookup, allocation and the four related puts happen as one step relative to
		// removeThreadId, which takes the same lock.
		synchronized(hmUniqueThreadIds) {
			if( hmUniqueThreadIds.containsKey(strThreadId) ) { // If the Thread Id is present already
				lNewThreadId = hmUniqueThreadIds.get(strThreadId);
			} else {
				// Only these three request types open a serial id; METHOD, SQL_METHOD and
				// EXCEPTION calls on an unmapped thread fall through to -1.
				if( strInitiator.equals("JSP") || strInitiator.equals("SERVLET") || strInitiator.equals("EJB") ) {
					lNewThreadId = ++lUniqueThreadSerialId;
					hmUniqueThreadIds.put(strThreadId, lUniqueThreadSerialId);
					LogManager.logCustomMessage("hmUniqueThreadIds: " + hmUniqueThreadIds);
					hmThreadInitator.put(strThreadId, strInitiator);
					hmThreadInitiatedNanoTime.put(strThreadId, lThreadInitiatedNanoTime);
					// Function ids for a new serial id start at 1, so the request's own record
					// gets CALLEE_METHOD_ID 1.
					hmStacksLastFunctionId.put(Long.toString(lUniqueThreadSerialId), 1l);
					
					lNewThreadId = lUniqueThreadSerialId;
				} else {
					lNewThreadId = -1;
				}
			}
		}
		
		// A thread with no serial id is keyed and logged by its current name, but its records
		// still carry -1 as THREAD_ID.
		if( lNewThreadId == -1 ) {
			saNewThreadId[0] = Thread.currentThread().getName();
		} else
			saNewThreadId[0] = Long.toString(lNewThreadId);
		
		saNewThreadId[1] = Long.toString(lNewThreadId);
		
		return saNewThreadId;
	}

	/**
	 * Releases a thread's serial id, stack and function counter, but only when strCaller and
	 * lApproxNanoSecStart equal the initiator and start time stored when the id was created; ends
	 * of nested records of another type or start time leave the mapping alone. Example: a JSP id
	 * created at nano 500 is released by ("JSP", 500) but not by ("SERVLET", 500) or ("JSP", 900).
	 */
	public static void removeThreadId(String strThreadId, String strCaller, Long lApproxNanoSecStart) {
		synchronized(hmUniqueThreadIds) {
			try {
				// The initiator test runs first, so for an unmapped thread it fails on the null
				// initiator and the missing nano time is never unboxed.
				if( strCaller.equals(hmThreadInitator.get(strThreadId)) && hmThreadInitiatedNanoTime.get(strThreadId).longValue() == lApproxNanoSecStart.longValue() ) {
					// hmStacksLastFunctionId and hmThreads are keyed by the serial id, which is the value removed here
					String strSerialId = Long.toString(hmUniqueThreadIds.remove(strThreadId));
					hmStacksLastFunctionId.remove(strSerialId);
					hmThreads.remove(strSerialId);
					hmThreadInitator.remove(strThreadId);
					hmThreadInitiatedNanoTime.remove(strThreadId);
				}
				
			} catch (Exception e) {
				LogManager.errorLog("in removeThreadId: "+e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns the next function id and advances the counter, so successive calls for serial 42
	 * give 1, 2, 3. A key with no counter, such as the thread name of an unmapped thread, gets -1
	 * and nothing is stored. There is no lock here; each caller in this class already holds the
	 * hmUniqueThreadIds lock.
	 */
	private static Long getNextStackFunctionSerialId(String strThreadSerialId) {
		Long lReturn = 0l;
		
		if( hmStacksLastFunctionId.containsKey(strThreadSerialId) ) { // If the stack id is present already
			lReturn = hmStacksLastFunctionId.get(strThreadSerialId);
			hmStacksLastFunctionId.put(strThreadSerialId, lReturn+1);
		} else {
			lReturn = -1l;
		}
		
		return lReturn;
	}

	/**
	 * Tells whether each record on the stack, from top to bottom, matches a frame of stes, taken
	 * in order from the innermost call outward, which means the current call runs inside the calls
	 * already on the stack. Records match by class and method name; frames may be skipped between
	 * matches. A null or empty stack gives false.
	 */
	private static boolean isStacksSubsets(Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>> stackThread, StackTraceElement[] stes, String strCallPoint) {
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = null;
		StackTraceElement ste = null;
		String strStackClassName = null;
		String strStackMethodName = null;
		
		if( stackThread == null || stackThread.size() == 0 ) {
			return false;
		}
		
		// A JSP record holds no class or method name: the _jspService frame of its page matches it.
		int idxLocalStack = stackThread.size()-1;
		// Start with the top (innermost) record; idxLocalStack then points at the next record
		// down.
		hmProfileCounter = stackThread.get(idxLocalStack--);
		// replaceAll strips the quotes coverQuotes added, so a stored "com.x.Web" equals a frame's
		// com.x.Web; a record with no CLASS_NAME gives an empty string that matches any class, and
		// one with no METHOD_NAME, as a JSP record has, matches a _jspService frame.
		strStackClassName = ((String)hmProfileCounter.getOrDefault(Constants.PROFILER_KEY.CLASS_NAME, "")).replaceAll("\"", "");
		strStackMethodName = ((String)hmProfileCounter.getOrDefault(Constants.PROFILER_KEY.METHOD_NAME, "_jspService")).replaceAll("\"", "");
		
		// Walk the stack trace, matching the local stack entries from top to bottom
		for(int idxStackTrace = 1; idxStackTrace < stes.length; idxStackTrace++) {
			// The loop starts at index 1, so frame 0 is never compared; higher indexes are outer
			// callers, the same order as records from top to bottom.
			ste = stes[idxStackTrace];
			
			if( (strStackClassName.isEmpty() || strStackClassName.equals(ste.getClassName())) && strStackMethodName.equals(ste.getMethodName()) ){
				// At END a one-record stack is never treated as nested: notifyEJBCallEnding then
				// pops and reports that record itself and may release the thread's id.
				if( strCallPoint.equals("END") && stackThread.size() == 1 ) {
					return false;
				}
				
				// The check comes before loading the next record, so true is returned on the frame
				// that matches the bottom record; with two records, the top must match one frame
				// and the bottom a later one.
				if(idxLocalStack == -1) {
					return true;
				}
				
				// Move to the next older record only after a match; it is searched for in the
				// frames that follow.
				hmProfileCounter = stackThread.get(idxLocalStack--);
				strStackClassName = ((String)hmProfileCounter.getOrDefault(Constants.PROFILER_KEY.CLASS_NAME, "")).replaceAll("\"", "");
				strStackMethodName = ((String)hmProfileCounter.getOrDefault(Constants.PROFILER_KEY.METHOD_NAME, "_jspService")).replaceAll("\"", "");
			}
		}
		
		// Running out of frames before the bottom record matched means the stacks do not line up.
		return false;
	}
	
	/**
	 * Called when a new JSP, servlet or EJB request starts on a thread whose stack is not empty.
	 * Unless the trace holds a forward through a dispatcher, the leftover records are closed as
	 * exceptions and removeThreadId is asked to release the id, and true tells the caller to fetch
	 * an id again and start a fresh stack. With a forward the old records stay and the new request
	 * nests on them; an empty stack also gives false.
	 */
	public static boolean clearOldStack(Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>> stackThread, StackTraceElement[] stes, String strThreadId, String strInitiator) {
		boolean bClearStackRequired = false;
		
		if( stackThread.size() > 0 ) {
			LogManager.infoLog("old stackThread.size(): " + stackThread.size());
			LogManager.infoLog("old stackThread: " + stackThread);
			
			bClearStackRequired = true;
			
			// If ApplicationDispatcher is in the stack means, Error Page forward or normal. 
			for(int nStackIndex = 0; nStackIndex < stes.length; nStackIndex++) {
				// endsWith accepts a dispatcher class ending in ApplicationDispatcher in any
				// package; only its forward method counts, and one such frame anywhere in the
				// trace keeps the old records.
				if( stes[nStackIndex].getClassName().endsWith("ApplicationDispatcher") && stes[nStackIndex].getMethodName().equals("forward") ) {
					bClearStackRequired = false;
					break;
				}
			}
			
			if( bClearStackRequired ) {
				// Holds the last record peeked, which after the loop is the bottom, oldest one;
				// its start time is what removeThreadId compares with the id's creation time.
				LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounterOld = new LinkedHashMap<Constants.PROFILER_KEY, Object>();
				
				// handleException pops the top entry of this thread's stack
				while(stackThread != null && stackThread.size() > 0) {
					// Only peeked here: handleException pops the record, finding this same stack
					// again in hmThreads under the thread's key, and that pop is what shortens the
					// loop.
					hmProfileCounterOld = stackThread.peek();
					
					// The thread id is parsed back from strThreadId, and the current nano time
					// closes each leftover record.
					handleException((String)hmProfileCounterOld.get(Constants.PROFILER_KEY.CLASS_NAME), (String)hmProfileCounterOld.get(Constants.PROFILER_KEY.METHOD_NAME), (String)hmProfileCounterOld.get(Constants.PROFILER_KEY.METHOD_SIGNATURE), Long.parseLong(strThreadId), System.nanoTime());
				}
				
				// strInitiator is the new request's type, so an id created by another type is
				// released only by handleException when it pops the creating record; in that case
				// this call finds no mapping and does nothing.
				removeThreadId(strThreadId, strInitiator, (Long)hmProfileCounterOld.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Opens a JSP request: gets or creates the thread's serial id and stack, clears a stale stack
	 * through clearOldStack, then pushes a JSP record that has no class or method name and is the
	 * root of the request's call tree.
	 */
	public static void notifyJSPCallStarting(String strRequestURI, String strRefererURL, String strRefererHost, long lThreadId, long lSystemNanoTime, StackTraceElement[] stes) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter;
		String strRefererURI = "";
		
		synchronized(hmUniqueThreadIds) {
			if(strRefererURL != null)
				strRefererURI = (strRefererHost == null || strRefererURL.indexOf(strRefererHost) < 0) ? strRefererURL : strRefererURL.substring(strRefererURL.indexOf(strRefererHost)+strRefererHost.length(), strRefererURL.length());
			
			try {
				// For a thread with no id this allocates one and records this call's nano time,
				// which is also the record's start time that notifyJSPCallEnding later matches.
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "JSP", lSystemNanoTime);
				
				LogManager.logJSPCallStart("Starting JSP request: "+strRequestURI+" in "+strThreadId+"-"+saThreadSerialId[0]+" (nano sec): "+lSystemNanoTime);
				
				if( hmThreads.containsKey(saThreadSerialId[0]) ) { // If the Thread Id is present already
					stackThread = hmThreads.get(saThreadSerialId[0]);
				} else {
					stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
					hmThreads.put(saThreadSerialId[0], stackThread);
				}
				
				// If clearOldStack released the old id, this second call allocates a new one; if
				// the old id belonged to another initiator or start time it survives and is
				// returned again. Either way the old stack is replaced by an empty one.
				if( clearOldStack(stackThread, stes, strThreadId, "JSP") ) {
					saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "JSP", lSystemNanoTime);
					stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
					hmThreads.put(saThreadSerialId[0], stackThread);
				}
				
				hmProfileCounter = new LinkedHashMap<Constants.PROFILER_KEY, Object>();
				
				// THREAD_ID holds the serial id unquoted while text fields go through coverQuotes,
				// so in the record's toString() numbers show bare and strings in double quotes.
				hmProfileCounter.put(Constants.PROFILER_KEY.THREAD_ID, saThreadSerialId[1]);
				hmProfileCounter.put(Constants.PROFILER_KEY.TYPE, UtilsFactory.coverQuotes("JSP"));
				hmProfileCounter.put(Constants.PROFILER_KEY.LOCALHOST_NAME_IP, UtilsFactory.coverQuotes(Constants.strLocalHost_Name_IP));
				// A Date is kept for now; the ending method measures DURATION_MS from it and only
				// then replaces it with a quoted timestamp string.
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, new Date());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, 0l);
				hmProfileCounter.put(Constants.PROFILER_KEY.APPROX_NANO_SEC_START, lSystemNanoTime);
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, 0l);
				hmProfileCounter.put(Constants.PROFILER_KEY.REQUEST_URI, UtilsFactory.coverQuotes(strRequestURI));
				hmProfileCounter.put(Constants.PROFILER_KEY.REFERER_URI, UtilsFactory.coverQuotes(strRefererURI));
				// -1 marks a root record with no caller.
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLER_METHOD_ID, -1);
				// A fresh serial id gives 1 here.
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLEE_METHOD_ID, getNextStackFunctionSerialId(saThreadSerialId[0]));
				
				stackThread.push(hmProfileCounter);
			} catch (Exception e) {
				LogManager.errorLog("in notifyJSPCallStarting: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Closes a JSP request: takes the top record as the JSP record with no name check, unlike the
	 * servlet and method endings, fills in the durations and quoted start timestamp, queues it,
	 * and finally releases the thread's id if that record created it.
	 */
	public static void notifyJSPCallEnding(String strRequestURI, long lThreadId, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = null;
		
		synchronized(hmUniqueThreadIds) {
			try {
				// For a mapped thread this returns the existing id; the nano time argument matters
				// only if a new id has to be created.
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "JSP", lSystemNanoTime);
				
				LogManager.logJSPCallEnd("Ending JSP request: "+strRequestURI+" in "+strThreadId+"-"+saThreadSerialId[0]+" (nano sec): "+lSystemNanoTime);
				
				stackThread = hmThreads.get(saThreadSerialId[0]);
				// A missing or empty stack makes this throw; the exception is logged and, with
				// nothing popped, the finally block releases nothing.
				hmProfileCounter = stackThread.pop();
				
				// Wall-clock milliseconds since the Date stored at start.
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, new Date().getTime() - ((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME)).getTime());
				// Difference of the nano times passed by the hooks; a start of 1,000,000 and an
				// end of 4,500,000 give 3,500,000.
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, lSystemNanoTime - (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				// Must come after both durations, because it turns START_TIME from a Date into a
				// String and a later Date cast would fail.
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, UtilsFactory.coverQuotes(UtilsFactory.getTimeStamp((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME), true)));
				
				// LinkedHashMap keeps first-insertion order, so re-putting DURATION_MS and
				// START_TIME leaves them at their original places in the text.
				queProfileCounters.add(hmProfileCounter.toString());
				
			} catch (Exception e) {
				LogManager.errorLog("in notifyJSPCallEnding: "+e.getMessage(), e);
			}finally{
				if(hmProfileCounter != null){
					// Runs even after an exception once a record was popped; a nested JSP record
					// with another start time does not match and releases nothing.
					removeThreadId(strThreadId, "JSP", (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				}
			}
		}
	}
	
	/**
	 * Same flow as notifyJSPCallStarting for a servlet request, except the record also stores the
	 * servlet's class, method and signature so the ending can find it by name.
	 */
	public static void notifyServletCallStarting(String strRequestURI, String strRefererURL, String strRefererHost, String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime, StackTraceElement[] stes) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter;
		String strRefererURI = "";
		
		synchronized(hmUniqueThreadIds) {
			if(strRefererURL != null)
				strRefererURI = (strRefererHost == null || strRefererURL.indexOf(strRefererHost) < 0) ? strRefererURL : strRefererURL.substring(strRefererURL.indexOf(strRefererHost)+strRefererHost.length(), strRefererURL.length());
			
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SERVLET", lSystemNanoTime);
				
				LogManager.logSERVLETCallStart("Starting servlet request: "+strRequestURI+" "+strClassName+"."+strMethodName.replaceAll("/", ".")+"("+strMethodSignature+") in "+strThreadId+"-"+saThreadSerialId[0]+" (nano sec): "+lSystemNanoTime);
				
				if( hmThreads.containsKey(saThreadSerialId[0]) ) { // If the Thread Id is present already
					stackThread = hmThreads.get(saThreadSerialId[0]);
				} else {
					stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
					hmThreads.put(saThreadSerialId[0], stackThread);
				}
				
				if( clearOldStack(stackThread, stes, strThreadId, "SERVLET") ) {
					saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SERVLET", lSystemNanoTime);
					stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
					hmThreads.put(saThreadSerialId[0], stackThread);
				}
				
				hmProfileCounter = new LinkedHashMap<Constants.PROFILER_KEY, Object>();
				
				hmProfileCounter.put(Constants.PROFILER_KEY.THREAD_ID, saThreadSerialId[1]);
				hmProfileCounter.put(Constants.PROFILER_KEY.TYPE, UtilsFactory.coverQuotes("SERVLET"));
				hmProfileCounter.put(Constants.PROFILER_KEY.LOCALHOST_NAME_IP, UtilsFactory.coverQuotes(Constants.strLocalHost_Name_IP));
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, new Date());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, 0l);
				hmProfileCounter.put(Constants.PROFILER_KEY.APPROX_NANO_SEC_START, lSystemNanoTime);
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, 0l);
				hmProfileCounter.put(Constants.PROFILER_KEY.REQUEST_URI, UtilsFactory.coverQuotes(strRequestURI));
				hmProfileCounter.put(Constants.PROFILER_KEY.REFERER_URI, UtilsFactory.coverQuotes(strRefererURI));
				
				// Slashes in the class name become dots, so com/x/Web is stored as "com.x.Web";
				// the endings convert their argument the same way before comparing.
				hmProfileCounter.put(Constants.PROFILER_KEY.CLASS_NAME, UtilsFactory.coverQuotes(strClassName.replaceAll("/", ".")));
				hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_NAME, UtilsFactory.coverQuotes(strMethodName));
				hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_SIGNATURE, UtilsFactory.coverQuotes(strMethodSignature));
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLER_METHOD_ID, -1);
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLEE_METHOD_ID, getNextStackFunctionSerialId(saThreadSerialId[0]));
				
				stackThread.push(hmProfileCounter);
			} catch (Exception e) {
				LogManager.errorLog("in notifyServletCallStarting: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Pops records until the one whose class, method and signature equal the arguments, so
	 * unclosed inner records above it are dropped without being queued; the match is closed and
	 * queued, and the finally block releases the id if it created it.
	 */
	public static void notifyServletCallEnding(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = null;
		
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SERVLET", lSystemNanoTime);
				
				LogManager.logSERVLETCallEnd("Ending servlet request: "+strThreadId+"-"+saThreadSerialId[0]+" (nano sec): "+lSystemNanoTime);
				
				stackThread = hmThreads.get(saThreadSerialId[0]);
				
				// The stored fields are joined and stripped of quotes and the argument class is
				// dotted, so com/x/Web, doGet and a signature compare equal to "com.x.Web""doGet"
				// plus the quoted signature. If nothing matches, the stack empties and pop throws;
				// hmProfileCounter then still holds the last popped record, which the finally
				// block passes to removeThreadId.
				do {
					hmProfileCounter = stackThread.pop();
				} while( !(strClassName.replaceAll("/", ".")+strMethodName+strMethodSignature).equals(((String)hmProfileCounter.get(Constants.PROFILER_KEY.CLASS_NAME)+(String)hmProfileCounter.get(Constants.PROFILER_KEY.METHOD_NAME)+(String)hmProfileCounter.get(Constants.PROFILER_KEY.METHOD_SIGNATURE)).replaceAll("\\\"", "")) );
				
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, new Date().getTime() - ((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME)).getTime());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, lSystemNanoTime - (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				
				// Replaced only after both durations have read the Date.
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, UtilsFactory.coverQuotes(UtilsFactory.getTimeStamp((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME), true)));
				
				queProfileCounters.add(hmProfileCounter.toString());
				
			} catch (Exception e) {
				LogManager.errorLog("in notifyServletCallEnding: "+e.getMessage(), e);
			}finally{
				if(hmProfileCounter != null){
					removeThreadId(strThreadId, "SERVLET", (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				}
			}
		}
	}
	
	/**
	 * Starts an EJB call. If the thread's records all line up with frames of stes, the call runs
	 * inside an open request and is recorded as a plain method; otherwise it opens a new EJB
	 * request, like the servlet path but with no referer.
	 */
	public static void notifyEJBCallStarting(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime, StackTraceElement[] stes) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter;
		
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "EJB", lSystemNanoTime);
				
				LogManager.logEJBCallStart("Starting EJB request: "+strClassName+"."+strMethodName.replaceAll("/", ".")+"("+strMethodSignature+") in "+strThreadId+"-"+saThreadSerialId[0]+" (nano sec): "+lSystemNanoTime);
				
				if( hmThreads.containsKey(saThreadSerialId[0]) ) { // If the Thread Id is present already
					stackThread = hmThreads.get(saThreadSerialId[0]);
				} else {
					stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
					hmThreads.put(saThreadSerialId[0], stackThread);
				}
				
				// The monitor is reentrant, so calling notifyMethodCallStarting while holding it
				// is allowed; the method record carries the EJB's names, so the matching ending
				// can pop it by name.
				if( isStacksSubsets(stackThread, stes, "START") ) {
					notifyMethodCallStarting(strClassName, strMethodName, strMethodSignature, lThreadId, lSystemNanoTime);
				} else {
					// Also reached for an empty stack, where clearOldStack does nothing and the
					// record below becomes the root.
					if( clearOldStack(stackThread, stes, strThreadId, "EJB") ) {
						saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "EJB", lSystemNanoTime);
						stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
						hmThreads.put(saThreadSerialId[0], stackThread);
					}
					
					hmProfileCounter = new LinkedHashMap<Constants.PROFILER_KEY, Object>();
					
					hmProfileCounter.put(Constants.PROFILER_KEY.THREAD_ID, saThreadSerialId[1]);
					hmProfileCounter.put(Constants.PROFILER_KEY.TYPE, UtilsFactory.coverQuotes("EJB"));
					hmProfileCounter.put(Constants.PROFILER_KEY.LOCALHOST_NAME_IP, UtilsFactory.coverQuotes(Constants.strLocalHost_Name_IP));
					hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, new Date());
					hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, 0l);
					hmProfileCounter.put(Constants.PROFILER_KEY.APPROX_NANO_SEC_START, lSystemNanoTime);
					hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, 0l);
					// REQUEST_URI is the simple class name plus the method: com/x/OrderBean and
					// place give OrderBean.place.
					hmProfileCounter.put(Constants.PROFILER_KEY.REQUEST_URI, UtilsFactory.coverQuotes(strClassName.substring(strClassName.lastIndexOf("/")+1)+"."+strMethodName));
					
					hmProfileCounter.put(Constants.PROFILER_KEY.CLASS_NAME, UtilsFactory.coverQuotes(strClassName.replaceAll("/", ".")));
					hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_NAME, UtilsFactory.coverQuotes(strMethodName));
					hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_SIGNATURE, UtilsFactory.coverQuotes(strMethodSignature));
					hmProfileCounter.put(Constants.PROFILER_KEY.CALLER_METHOD_ID, -1);
					hmProfileCounter.put(Constants.PROFILER_KEY.CALLEE_METHOD_ID, getNextStackFunctionSerialId(saThreadSerialId[0]));
					
					stackThread.push(hmProfileCounter);
				}
			} catch (Exception e) {
				LogManager.errorLog("in notifyEJBCallStarting: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Ends an EJB call. A stack that still lines up with stes is treated as nested and closed
	 * through notifyMethodCallEnding, leaving hmProfileCounter null so no id is released;
	 * otherwise records are popped down to the matching EJB record, which is queued and may
	 * release the thread's id.
	 */
	public static void notifyEJBCallEnding(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime, StackTraceElement[] stes) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = null;
		
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "EJB", lSystemNanoTime);
				
				LogManager.logEJBCallEnd("Ending EJB request: "+strClassName+"."+strMethodName.replaceAll("/", ".")+"("+strMethodSignature+") in "+strThreadId+"-"+saThreadSerialId[0]+"; (nano sec): "+lSystemNanoTime);
				
				stackThread = hmThreads.get(saThreadSerialId[0]);
				
				if( isStacksSubsets(stackThread, stes, "END") ) {
					notifyMethodCallEnding(strClassName, strMethodName, strMethodSignature, lThreadId, lSystemNanoTime);
				} else {
					do {
						hmProfileCounter = stackThread.pop();
					} while( !(strClassName.replaceAll("/", ".")+strMethodName+strMethodSignature).equals(((String)hmProfileCounter.get(Constants.PROFILER_KEY.CLASS_NAME)+(String)hmProfileCounter.get(Constants.PROFILER_KEY.METHOD_NAME)+(String)hmProfileCounter.get(Constants.PROFILER_KEY.METHOD_SIGNATURE)).replaceAll("\\\"", "")) );
					
					hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, new Date().getTime() - ((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME)).getTime());
					hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, lSystemNanoTime - (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
					
					hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, UtilsFactory.coverQuotes(UtilsFactory.getTimeStamp((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME), true)));
					
					queProfileCounters.add(hmProfileCounter.toString());
				}
			} catch (Exception e) {
				LogManager.errorLog("in notifyEJBCallEnding: "+e.getMessage(), e);
			}finally{
				if(hmProfileCounter != null){
					removeThreadId(strThreadId, "EJB", (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				}
			}
		}
	}

	/**
	 * Pushes a METHOD record for an instrumented method and never creates a serial id: on a thread
	 * outside a request the record goes on a stack keyed by the thread name, with THREAD_ID and
	 * CALLEE_METHOD_ID -1. CALLER_METHOD_ID is the CALLEE_METHOD_ID of the record on top, which
	 * links calls into a tree: under a servlet record with id 1 a method gets caller 1 and id 2,
	 * and a method it calls gets caller 2 and id 3.
	 */
	public static void notifyMethodCallStarting(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter;
		
		long lCallerMethodId = -1l;
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "METHOD", lSystemNanoTime);
				
				LogManager.logMethodCallStart("Starting fun(): "+strClassName+"."+strMethodName.replaceAll("/", ".")+"("+strMethodSignature+") in "+strThreadId+"-"+saThreadSerialId[0]+"; (nano sec): "+lSystemNanoTime);
				
				hmProfileCounter = new LinkedHashMap<Constants.PROFILER_KEY, Object>();
				
				hmProfileCounter.put(Constants.PROFILER_KEY.THREAD_ID, saThreadSerialId[1]);
				hmProfileCounter.put(Constants.PROFILER_KEY.TYPE, UtilsFactory.coverQuotes("METHOD"));
				hmProfileCounter.put(Constants.PROFILER_KEY.LOCALHOST_NAME_IP, UtilsFactory.coverQuotes(Constants.strLocalHost_Name_IP));
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, new Date());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, 0l);
				hmProfileCounter.put(Constants.PROFILER_KEY.APPROX_NANO_SEC_START, lSystemNanoTime);
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, 0l);
				
				hmProfileCounter.put(Constants.PROFILER_KEY.CLASS_NAME, UtilsFactory.coverQuotes(strClassName.replaceAll("/", ".")));
				hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_NAME, UtilsFactory.coverQuotes(strMethodName));
				hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_SIGNATURE, UtilsFactory.coverQuotes(strMethodSignature));
				
				if( hmThreads.containsKey(saThreadSerialId[0]) ) { // If the Thread Id is present already
					stackThread = hmThreads.get(saThreadSerialId[0]);
				} else {
					stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
					hmThreads.put(saThreadSerialId[0], stackThread);
				}
				
				// Each record pushed by this class stores CALLEE_METHOD_ID as the Long from
				// getNextStackFunctionSerialId, so the cast holds; an empty stack makes this
				// record a root with caller -1.
				if(stackThread.size() != 0)
					lCallerMethodId = (Long)stackThread.peek().get(Constants.PROFILER_KEY.CALLEE_METHOD_ID);
				else
					lCallerMethodId = -1;
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLER_METHOD_ID, lCallerMethodId);
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLEE_METHOD_ID, getNextStackFunctionSerialId(saThreadSerialId[0]));
				
				stackThread.push(hmProfileCounter);
			} catch (Exception e) {
				LogManager.errorLog("in notifyMethodCallStarting: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Pops down to the record whose class, method and signature match, dropping any unclosed
	 * records above it, then queues it with its durations. It never releases the thread's id; if
	 * no record matches, the stack is emptied and the exception is only logged.
	 */
	public static void notifyMethodCallEnding(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "METHOD", lSystemNanoTime);
				
				LogManager.logMethodCallEnd("Ending fun(): "+strClassName+"."+strMethodName.replaceAll("/", ".")+"("+strMethodSignature+") in "+strThreadId+"-"+saThreadSerialId[0]+"; (nano sec): "+lSystemNanoTime);
				
				stackThread = hmThreads.get(saThreadSerialId[0]);
				
				LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = null;
				do {
					hmProfileCounter = stackThread.pop();
				} while( !(strClassName.replaceAll("/", ".")+strMethodName+strMethodSignature).equals(((String)hmProfileCounter.get(Constants.PROFILER_KEY.CLASS_NAME)+(String)hmProfileCounter.get(Constants.PROFILER_KEY.METHOD_NAME)+(String)hmProfileCounter.get(Constants.PROFILER_KEY.METHOD_SIGNATURE)).replaceAll("\\\"", "")) );
				
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, new Date().getTime() - ((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME)).getTime());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, lSystemNanoTime - (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, UtilsFactory.coverQuotes(UtilsFactory.getTimeStamp((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME), true)));
				
				queProfileCounters.add(hmProfileCounter.toString());
				
			} catch (Exception e) {
				LogManager.errorLog("in notifyMethodCallEnding: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Start of a method instrumented by the Javassist transformers. A call with a parent class is a
	 * request method (servlet, Struts or Restlet shape) and opens a servlet request; one with a null
	 * parent class is a plain method. The transformer's method id is not part of the records.
	 */
	public static void notifyFunctionCallStarting(String strClassName, String strMethodName, String strMethodSignature, String strParentClassName, String strRequestURI, String strRefererURL, String strRefererHost, long lMethodId, long lThreadId, long lSystemNanoTime) {
		// Only the servlet path needs a stack trace, for clearOldStack's forward check, so it is
		// captured only there.
		if( strParentClassName != null ) {
			notifyServletCallStarting(strRequestURI, strRefererURL, strRefererHost, strClassName, strMethodName, strMethodSignature, lThreadId, lSystemNanoTime, Thread.currentThread().getStackTrace());
		} else {
			notifyMethodCallStarting(strClassName, strMethodName, strMethodSignature, lThreadId, lSystemNanoTime);
		}
	}
	
	/**
	 * End of a method instrumented by the Javassist transformers; closes what notifyFunctionCallStarting opened.
	 */
	public static void notifyFunctionCallEnding(String strClassName, String strMethodName, String strMethodSignature, String strParentClassName, long lThreadId, long lSystemNanoTime) {
		// The same parent-class test as at the start picks the ending, so both hooks of one method
		// must pass the parent class the same way or the wrong stack handling runs.
		if( strParentClassName != null ) {
			notifyServletCallEnding(strClassName, strMethodName, strMethodSignature, lThreadId, lSystemNanoTime);
		} else {
			notifyMethodCallEnding(strClassName, strMethodName, strMethodSignature, lThreadId, lSystemNanoTime);
		}
	}
	
	/**
	 * Pushes a SQL_METHOD record holding the query text. SQL calls neither trigger agent startup
	 * nor create a serial id, so they nest under whatever stack the thread has, or under its
	 * thread name with -1 ids. CALLER_METHOD_ID comes from the record on top of the stack,
	 * whatever lCallerMethodId was passed.
	 */
	public static void notifyQueryExecuteStarting(String strClassName, String strMethodName, String strMethodSignature, long lCallerMethodId, long lCalleeMethodId, long lThreadId, String strQuery, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter;
		
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SQL_METHOD", lSystemNanoTime);
				
				hmProfileCounter = new LinkedHashMap<Constants.PROFILER_KEY, Object>();
				
				hmProfileCounter.put(Constants.PROFILER_KEY.THREAD_ID, saThreadSerialId[1]);
				hmProfileCounter.put(Constants.PROFILER_KEY.TYPE, UtilsFactory.coverQuotes("SQL_METHOD"));
				hmProfileCounter.put(Constants.PROFILER_KEY.LOCALHOST_NAME_IP, UtilsFactory.coverQuotes(Constants.strLocalHost_Name_IP));
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, new Date());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, 0l);
				hmProfileCounter.put(Constants.PROFILER_KEY.APPROX_NANO_SEC_START, lSystemNanoTime);
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, 0l);
				
				hmProfileCounter.put(Constants.PROFILER_KEY.CLASS_NAME, UtilsFactory.coverQuotes(strClassName.replaceAll("/", ".")));
				hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_NAME, UtilsFactory.coverQuotes(strMethodName));
				hmProfileCounter.put(Constants.PROFILER_KEY.METHOD_SIGNATURE, UtilsFactory.coverQuotes(strMethodSignature));
				// Tabs and line breaks become spaces and each double quote gets a backslash before
				// coverQuotes wraps the text, so the value stays on one line with no bare inner
				// quote. \r\n is replaced before \n\r and \n so a CRLF gives one space, e.g.
				// select "a"<CRLF>from t becomes select \"a\" from t; a lone \r is left as it is.
				hmProfileCounter.put(Constants.PROFILER_KEY.QUERY, UtilsFactory.coverQuotes(strQuery.replaceAll("\t", " ").replaceAll("\r\n", " ").replaceAll("\n\r", " ").replaceAll("\n", " ").replaceAll("\\\"", "\\\\\"")));
				
				if( hmThreads.containsKey(saThreadSerialId[0]) ) { // If the Thread Id is present already
					stackThread = hmThreads.get(saThreadSerialId[0]);
				} else {
					stackThread = new Stack<LinkedHashMap<Constants.PROFILER_KEY, Object>>();
					hmThreads.put(saThreadSerialId[0], stackThread);
				}
				
				if(stackThread.size() != 0)
					lCallerMethodId = (Long)stackThread.peek().get(Constants.PROFILER_KEY.CALLEE_METHOD_ID);
				else
					lCallerMethodId = -1;
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLER_METHOD_ID, lCallerMethodId);
				hmProfileCounter.put(Constants.PROFILER_KEY.CALLEE_METHOD_ID, getNextStackFunctionSerialId(saThreadSerialId[0]));
				
				stackThread.push(hmProfileCounter);
			} catch (Exception e) {
				LogManager.errorLog("in notifyQueryExecuteStarting: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Replaces the QUERY of the top record with strSQL cleaned the same way; the top is the SQL
	 * record only if nothing was pushed since notifyQueryExecuteStarting. Pop and push leave the
	 * stack as it was, and a missing or empty stack is skipped.
	 */
	public static void updateQueryInNotification(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, String strSQL, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SQL_METHOD", lSystemNanoTime);
				
				stackThread = hmThreads.get(saThreadSerialId[0]);
				
				LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = null;
				if(stackThread != null && stackThread.size() > 0) {
					hmProfileCounter = stackThread.pop();
					
					hmProfileCounter.put(Constants.PROFILER_KEY.QUERY, UtilsFactory.coverQuotes(strSQL.replaceAll("\t", " ").replaceAll("\r\n", " ").replaceAll("\n\r", " ").replaceAll("\n", " ").replaceAll("\\\"", "\\\\\"")));
					
					stackThread.push(hmProfileCounter);
				}
			} catch (Exception e) {
				LogManager.errorLog("in updateQueryInNotification: "+e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Closes the top record without checking its name, so the SQL record must still be on top; the
	 * thread's id is never released here.
	 */
	public static void notifyQueryExecuteEnding(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		
		synchronized(hmUniqueThreadIds) {
			try {
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "SQL_METHOD", lSystemNanoTime);
				
				stackThread = hmThreads.get(saThreadSerialId[0]);
				
				// A missing or empty stack throws here and is only logged.
				LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = stackThread.pop();
				
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, new Date().getTime() - ((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME)).getTime());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, lSystemNanoTime - (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, UtilsFactory.coverQuotes(UtilsFactory.getTimeStamp((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME), true)));
				
				queProfileCounters.add(hmProfileCounter.toString());
				
			} catch (Exception e) {
				LogManager.errorLog("in notifyQueryExecuteEnding: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Closes the top record of the thread's stack as failed: durations and timestamp as for a
	 * normal end, plus a fixed exception type, a generic message and an empty stack trace. The
	 * class and method arguments are only logged, not matched, so each call closes exactly one
	 * record of any type.
	 */
	public static void handleException(String strClassName, String strMethodName, String strMethodSignature, long lThreadId, long lSystemNanoTime) {
		String strThreadId = Long.toString(lThreadId);
		String[] saThreadSerialId = null;		// Index 0 - Thread Name to be used in log file; Index 1 - Thread Id to be used in the Database
		
		synchronized(hmUniqueThreadIds) {
			try {
				// EXCEPTION never creates a serial id, so a thread without one is looked up by its
				// thread name.
				saThreadSerialId = ServiceHandler.getUniqueThreadSerialId(strThreadId, "EXCEPTION", lSystemNanoTime);
				
				LogManager.infoLog("Exception in fun(): "+strClassName+"."+strMethodName+" <> "+strThreadId+"-"+saThreadSerialId[0]+" (nano sec): "+lSystemNanoTime);
				
				stackThread = hmThreads.get(saThreadSerialId[0]);
				
				LinkedHashMap<Constants.PROFILER_KEY, Object> hmProfileCounter = null;
				hmProfileCounter = stackThread.pop();
				
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_MS, new Date().getTime() - ((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME)).getTime());
				hmProfileCounter.put(Constants.PROFILER_KEY.DURATION_NS, lSystemNanoTime - (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				hmProfileCounter.put(Constants.PROFILER_KEY.START_TIME, UtilsFactory.coverQuotes(UtilsFactory.getTimeStamp((Date)hmProfileCounter.get(Constants.PROFILER_KEY.START_TIME), true)));

				hmProfileCounter.put(Constants.PROFILER_KEY.EXCEPTION_TYPE, UtilsFactory.coverQuotes("EXCEPTION"));
				hmProfileCounter.put(Constants.PROFILER_KEY.EXCEPTION_MESSAGE, UtilsFactory.coverQuotes("Exception in this function or any of the called function."));
				hmProfileCounter.put(Constants.PROFILER_KEY.EXCEPTION_STACKTRACE, UtilsFactory.coverQuotes(""));
				
				queProfileCounters.add(hmProfileCounter.toString());
				
				// TYPE is compared in its quoted form, as coverQuotes stored it; for a JSP,
				// servlet or EJB record, removeThreadId may then release the id.
				if(hmProfileCounter.get(Constants.PROFILER_KEY.TYPE).equals("\"JSP\"")){
					removeThreadId(strThreadId, "JSP", (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				}else if(hmProfileCounter.get(Constants.PROFILER_KEY.TYPE).equals("\"SERVLET\"")){
					removeThreadId(strThreadId, "SERVLET", (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				}else if(hmProfileCounter.get(Constants.PROFILER_KEY.TYPE).equals("\"EJB\"")){
					removeThreadId(strThreadId, "EJB", (Long)hmProfileCounter.get(Constants.PROFILER_KEY.APPROX_NANO_SEC_START));
				}
			} catch (Exception e) {
				LogManager.errorLog("in handleException: "+e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Prints a sample quoted class, method and signature string three ways: raw, with each double
	 * quote escaped as the query cleaning does, and escaped then wrapped by coverQuotes.
	 */
	public static void main(String[] args) throws UnknownHostException {
		String str = "\"com.spcg.servlet.InitServlet\"\"init\"\"()V\"";
		
		System.out.println( str );
		// The pattern matches each double quote; the replacement, a doubled backslash then a quote
		// once the Java literal is read, emits one backslash before the quote.
		System.out.println( str.replaceAll("\\\"", "\\\\\"") );
		System.out.println( UtilsFactory.coverQuotes(str.replaceAll("\\\"", "\\\\\"")) );
	}
	
}
