package com.mellatix.jp_agent.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Properties;

/**
 * Settings and fixed values of the Mellatix Java Profiler agent. The settings are read from
 * profiler_config.properties under the folder named by the MELLATIX_HOME environment variable.
 */
public class Constants {
	/**
	 * Null when the variable is unset; the config path then starts with "null".
	 */
	public static String MELLATIX_HOME = System.getenv("MELLATIX_HOME");
	
	public static String LOG4J_FILENAME = null;
	public static String WEBSERVICE_URL = null;
	public static String TOMCAT_AGENT_GUID = null;
	
	// This host's name and address, as "name/address"
	public static String strLocalHost_Name_IP = null;
	
	public enum AGENT_TYPE {
		JAVA_PROFILER
	}
	
	public enum PROFILER_KEY {
		THREAD_ID, TYPE, LOCALHOST_NAME_IP, START_TIME, DURATION_MS, APPROX_NANO_SEC_START, DURATION_NS,
		REQUEST_URI, REFERER_URI, CLASS_NAME, METHOD_NAME, METHOD_SIGNATURE, QUERY,
		CALLER_METHOD_ID, CALLEE_METHOD_ID, EXCEPTION_TYPE, EXCEPTION_MESSAGE, EXCEPTION_STACKTRACE
	}
	
	// Class annotations which make every method of the class an EJB call: the EJB beans and the web service
	public static String[] saEJBControllerAnnotations = {"Ljavax/ejb/Stateless;", "Ljavax/ejb/Stateful;", "Ljavax/ejb/Singleton;", "Ljavax/ejb/MessageDriven;", "Ljavax/jws/WebService;"};
	
	// HttpServlet methods which take a request and a response
	public static String[] saHttpServletMethods = {"service", "doGet", "doPost", "doPut", "doDelete", "doHead", "doOptions", "doTrace"};
	
	// Unique number of each class/method/signature, and the last number given
	public static HashMap<String, Long> hmMethodUniqueKey = new HashMap<String, Long>();
	/**
	 * The last number given out; 0 before any is given.
	 */
	public static long lMethodUniqueKey = 0;
	
	/**
	 * Loads the settings from profiler_config.properties under MELLATIX_HOME. Any failure is
	 * thrown, as the logger is not set up before this.
	 * @throws Exception
	 */
	public static void loadConfigProperties() throws Exception {
		Properties prop = new Properties();
		// The stream is opened before the try, so a missing file throws without reaching close.
		InputStream is = new FileInputStream(MELLATIX_HOME + File.separator + "profiler_config.properties");
		
		try {
			prop.load(is);
			
			// A key missing from the file leaves its setting null.
			LOG4J_FILENAME = prop.getProperty("LOG4J_FILENAME");
			WEBSERVICE_URL = prop.getProperty("WEBSERVICE_URL");
			TOMCAT_AGENT_GUID = prop.getProperty("TOMCAT_AGENT_GUID");
			
			// InetAddress.toString gives "name/address"; a local host that cannot be resolved
			// throws out of this method.
			strLocalHost_Name_IP = InetAddress.getLocalHost().toString();
		} finally {
			is.close();
		}
	}
}
