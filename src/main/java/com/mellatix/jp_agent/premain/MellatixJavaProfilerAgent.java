package com.mellatix.jp_agent.premain;

import com.mellatix.jp_agent.manager.AgentManager;
import com.mellatix.jp_agent.manager.LogManager;
import com.mellatix.jp_agent.transformation.MellatixJavaProfilerTransformer;
import com.mellatix.jp_agent.utils.Constants;

import java.lang.instrument.Instrumentation;

public class MellatixJavaProfilerAgent {
	/**
	   * JVM hook to statically load the javaagent at startup.
	   * 
	   * After the Java Virtual Machine (JVM) has initialized, the premain method
	   * will be called. Then the real application main method will be called.
	   * 
	   * @param args
	   * @param inst
	   * @throws Exception
	   */
	public static void premain(String args, Instrumentation inst) throws Exception {
		System.out.println("Java Profiler Agent started instrumenting.........");
		
		// Order matters: config properties must be loaded before the logger is set up, and both
		// before the transformer starts instrumenting classes.
		try {
			// load all property file data into memory
	      Constants.loadConfigProperties();
	      // initialize the PropertyConfigurator
	      LogManager.initializePropertyConfigurator();
	      // Run the Garbage collection thread which has the assigned object, to clear them
	      AgentManager.runGarbageCollectionRountine();
	      
	      // Any Throwable during setup is caught and printed, so the application still starts,
	      // possibly without the transformer registered.
	      inst.addTransformer(new MellatixJavaProfilerTransformer());
		} catch(Throwable t) {
			System.err.println("Exception in JavaProfilerAgent.premain: "+t.getMessage());
			t.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
