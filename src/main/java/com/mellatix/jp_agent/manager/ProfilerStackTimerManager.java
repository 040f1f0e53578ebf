package com.mellatix.jp_agent.manager;

import com.mellatix.jp_agent.utils.Constants;
import com.mellatix.jp_agent.utils.UtilsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.ws.http.HTTPException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Reuses one HttpClient and one list across runs, so run must not execute concurrently on the same
 * instance.
 */
public class ProfilerStackTimerManager extends TimerTask {
	private final int MAX_DRAIN = 3000;
	ArrayList<String> alProfilerStack = new ArrayList<String>();
	
	HttpClient client = new HttpClient();
	
	private Timer timerParent = null;
	private Thread threadParent = null;
	
	public ProfilerStackTimerManager ( Thread thParent, Timer tmrParent ) {
		super();
		
		threadParent = thParent;
		timerParent = tmrParent;
	}
	
	/**
	 * First run is five seconds after the current time.
	 */
	public static Date getFirstRunTime() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, 5);
		
		LogManager.infoLog("ProfilerStackTimerManager thread(db insert) will start on "+calendar.getTime());
		
		return calendar.getTime();
	}
	
	/**
	 * Drain the queued profiler stack in batches of up to 3000 entries and post them
	 */
	@Override
	public void run() {
		boolean bRun = true;
		
		try {
			if( getProfilerStackSize() > 0 ) {
				LogManager.infoLog("Starting ProfilerStackTimerManager thread(db insert): "+(new Date())+" to send queue: "+getProfilerStackSize());
			}

			// The loop body runs once, then repeats only while the queue is still non-empty, so
			// each pass drains at most 3000 entries until the backlog is cleared.
			while(bRun || getProfilerStackSize() > 0) {
				// collecting newly added profiler stack
				if(collectProfilerStack() > 0) {
					// post collected profiler stack to mellatix server
					sendProfilerStack();
				}
				
				bRun = false;
			}
		} catch(Throwable t) {
			LogManager.errorLog("in ProfilerStackTimerManager.run: "+t.getMessage(), t);
		}
	}
	
	/**
	 * To find the size of the queProfileCounters queue
	 * @return
	 */
	private int getProfilerStackSize() {
		return ServiceHandler.queProfileCounters.size();
	}
	
	/**
	 * draining the element from JavaProfiler queue max 3000
	 */
	private int collectProfilerStack() {
		// Moves up to MAX_DRAIN entries into alProfilerStack and returns how many were moved; zero
		// means nothing is posted this pass.
		return ServiceHandler.queProfileCounters.drainTo(alProfilerStack, MAX_DRAIN);
	}
	
	/**
	 * Send the collected profiler stack to Mellatix Server
	 */
	private void sendProfilerStack() {
		String responseJSONStream = null;
		PostMethod method = null;
		try {
			method = new PostMethod(Constants.WEBSERVICE_URL+"/collectProfilerStack");
			
			method.setParameter("guid", Constants.TOMCAT_AGENT_GUID);
			method.setParameter("agent_type", "JAVA_PROFILER");
			method.setParameter("timer_thread_id", Long.toString(Thread.currentThread().getId()));

			LogManager.infoLog("JavaProfiler sent: "+alProfilerStack.size());
			
			// The list's toString gives "[a, b, c]", so entries are joined with ", " and not
			// escaped or quoted.
			method.setParameter("profiler_array_json", alProfilerStack.toString());
			
			// Execute the method.
	        int statusCode = client.executeMethod(method);
	        LogManager.infoLog("statusCode: "+statusCode);
	        
	        // A non-200 reply is only logged; the batch is still cleared in finally and is not
	        // re-queued.
	        if (statusCode != HttpStatus.SC_OK) {
	        	LogManager.errorLog("Method failed: " + method.getStatusLine());
			}
	        
	        try {
    			responseJSONStream = method.getResponseBodyAsString();
    			LogManager.infoLog("responseJSONStream: "+responseJSONStream);

    		} catch (HTTPException he) {
    			LogManager.errorLog("HTTP Exception: "+ he.getMessage(), he);
    		}
	        
        } catch (IOException ie) {
        	LogManager.errorLog("IO Exception: "+ ie.getMessage(), ie);
        	ie.printStackTrace();
        } catch (Exception e) {
        	LogManager.errorLog("Unknown Exception: "+e, e);
        	e.printStackTrace();
        } finally {
    		// Runs on success and on every failure, so alProfilerStack is empty before the next
    		// drain and a failed batch is dropped, and the client's connection is free again.
    		if(method != null)
    			method.releaseConnection();
    		UtilsFactory.clearCollectionHieracy(alProfilerStack);
        }
        
	}
	
	@Override
	protected void finalize() throws Throwable {
		LogManager.infoLog("ProfilerStackTimerManager thread stopped");
		super.finalize();
	}
}
