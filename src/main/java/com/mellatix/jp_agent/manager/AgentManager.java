package com.mellatix.jp_agent.manager;

import com.mellatix.jp_agent.utils.Constants;
import com.mellatix.jp_agent.utils.UtilsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Centralized place to handle operations of the Java Profiler, like getting the configurations from the Mellatix Collector,
 * deciding which classes are profiled and running the periodic garbage collection.
 *
 */
public class AgentManager {
	// Packages which are always profiled
	private static String profileInternalIncludePackage[]	= {"com/mysql/jdbc/StatementImpl"};
	
	private static String profileIncludePackage[]	= {};
	private static String profileExcludePackage[] = {"com/mellatix/ss_profiler/",
							"com/mellatix/jp_agent/",
							"java/", "javax/",
							"sun/", "commons/",
							"net/", "websocket/", "com/sun/",
							"com/mysql/",
							"com/postgresql/",
							"com/noelios/"
							};
	
	// The one garbage collection thread, started by the first runGarbageCollectionRountine call
	private static Thread threadGC = null;
	
	
	/**
	 * Method to connect the collector at the time of starting profile and get the configurations
	 * @param Constants.AGENT_TYPE agent_type
	 * @param String strAgentGUID
	 * @param HashMap hmResponse
	 * @return boolean true when the collector responds with success
	 * @throws Throwable
	 */
	public static boolean getConfigurationsFromCollector(Constants.AGENT_TYPE agent_type, String strAgentGUID, HashMap<String, String> hmResponse) throws Throwable {
		int statusCode					= 0;
		boolean bReturn					= false;
		String responseJSONStream		= null;
		
		String strKey, strValue;
		String[] saJOParams, saKeyValue;
		saJOParams = saKeyValue = null;
		strKey = strValue = null;
		
		HttpClient client				= null;
		PostMethod method				= null;
		
		try {
			//Create an instance of HttpClient.
		    client = new HttpClient();

			//Create a method instance.
			method = new PostMethod(Constants.WEBSERVICE_URL+"/getConfigurations");
			
			// Set parameters
			method.setParameter("agent_type", agent_type.toString());
			method.setParameter("guid", strAgentGUID);

			//Execute the method.
			statusCode = client.executeMethod(method);

			LogManager.infoLog("statusCode: "+statusCode);
			// A non-200 status is only logged. The body is still parsed, and the result depends
			// solely on the "success" key.
			if (statusCode != HttpStatus.SC_OK) {
				LogManager.errorLog("Method failed: " + method.getStatusLine());
			}

			// Read JSON response as a string
			responseJSONStream = method.getResponseBodyAsString();
			
			// If the response looks like a JSON object, parse its key-value pairs
			if(responseJSONStream.length() > 1 && responseJSONStream.startsWith("{")) {
				// Strips the outer braces before splitting on commas, e.g.
				// {"success":"true","x":"1"} becomes "success":"true","x":"1". Only flat,
				// single-level objects give usable pairs; a value is all that follows the first
				// colon of its pair, and a part with no colon (as of an empty object) is no pair.
				responseJSONStream = responseJSONStream.substring(1, responseJSONStream.length() - 1);
				saJOParams = responseJSONStream.split(",");
				for(int i=0; i<saJOParams.length; i++) {
					saKeyValue = saJOParams[i].split(":", 2);
					if(saKeyValue.length < 2)
						continue;
					strKey = saKeyValue[0].trim();
					if(strKey.startsWith("\"") && strKey.endsWith("\""))
						strKey = strKey.substring(1, strKey.length() - 1);
					
					strValue = saKeyValue[1].trim();
					if(strValue.startsWith("\"") && strValue.endsWith("\""))
						strValue = strValue.substring(1, strValue.length() - 1);
					
					// Pairs go into the caller's map, so repeated keys overwrite earlier values
					// and keys from earlier calls stay.
					hmResponse.put(strKey, strValue);
				}
				
				// If Java Agent is sucessfully configured(registered)
				if((hmResponse.get("success")+"").equals("true"))
					bReturn = true;
				else
					bReturn = false;
			} else {	// If the collector's response is not fine, continue
				bReturn = false;
			}
		} catch (Throwable e) {
			LogManager.errorLog("Exception in sendFirstRequest: " + e.getMessage());
			// Failures are logged and then rethrown, so the caller decides whether the agent
			// starts without configuration.
			throw e;
		} finally {
			if(method != null)
				method.releaseConnection();
		}
		
		return bReturn;
	}
	
	
	/**
	 * Reads comma-separated include and exclude prefixes from profiler_config.properties under
	 * MELLATIX_HOME; a missing key adds none. Any failure is logged and rethrown.
	 */
	public static void populateProfilablePackages() throws Exception {
		Properties		prop		= new Properties();
		InputStream		is			= null;
		String[]		saTemp		= null;
		
		String strIncludes = null, strExcludes = null;
		
		try {
			is = new FileInputStream(Constants.MELLATIX_HOME + File.separator + "profiler_config.properties");
			prop.load(is);
			
			// Load profileIncludePackage
			strIncludes = prop.getProperty("PROFILE_INCLUDE_PACKAGE", "");
			if(strIncludes.length() > 0) {
				saTemp = strIncludes.split(",");
				UtilsFactory.trim(saTemp);
				// Configured entries are appended to the built-in lists, so the properties file
				// can add prefixes but never remove the default exclusions.
				profileIncludePackage = UtilsFactory.addToArray(profileIncludePackage, saTemp);
			}
			
			// Load profileExcludePackage
			strExcludes = prop.getProperty("PROFILE_EXCLUDE_PACKAGE", "");
			if(strExcludes.length() > 0) {
				saTemp = strExcludes.split(",");
				UtilsFactory.trim(saTemp);
				profileExcludePackage = UtilsFactory.addToArray(profileExcludePackage, saTemp);
			}
			
			// Log the packages to be included.
			for(int i=0; i<profileIncludePackage.length; i++) {
				LogManager.infoLog("profileIncludePackage[]: "+profileIncludePackage[i]);
			}
			
			// Log the packages to be excluded.
			for(int i=0; i<profileExcludePackage.length; i++) {
				LogManager.infoLog("profileExcludePackage[]: "+profileExcludePackage[i]);
			}
		} catch(Exception e) {
			LogManager.errorLog("Exception in loadSessionConstants: " + e.getMessage());
			throw e;
		} finally {
			if(is != null)
				is.close();
		}
	}
	
	/**
	 * Method to check whether the class name is allowed to engage in profiling.
	 * @param strClassName
	 * @return true if the class is to be profiled
	 */
	public static boolean isClassAllowedToProfile(String strClassName) {
		boolean bMatched = false;
		
		// Is allowed while added intervally.
		bMatched = UtilsFactory.isStartingWith(profileInternalIncludePackage, strClassName);
		if(bMatched) {
			return bMatched;
		}
		
		// Is not valid, if exists in profileExcludePackage
		bMatched = UtilsFactory.isStartingWith(profileExcludePackage, strClassName);
		if(bMatched) {
			return false;
		}
		
		// Is allowed only if exists in profileIncludePackage
		bMatched = UtilsFactory.isStartingWith(profileIncludePackage, strClassName);
		
		return bMatched;
	}
	
	
	/**
	 * Method to perform the periodic garbage collection. Its thread is started once: later calls,
	 * as of each retried start-up while the collector is down, find it running.
	 */
	public static synchronized void runGarbageCollectionRountine() {
		if(threadGC != null)
			return;
		
		try {
			threadGC = new Thread(new Runnable() {
				@Override
				public void run() {
					while(true) {
						try {
							// 300000 ms is five minutes between forced collections. An interrupt
							// is printed and the loop continues, so this thread ends only with the
							// JVM.
							Thread.sleep(300000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						System.gc();
						
						LogManager.infoLog("JavaProfiler called System.GC");
					}
				}
			});
			// A daemon thread, so the endless loop does not keep the JVM alive at shutdown.
			threadGC.setDaemon(true);
			threadGC.start();
		} catch(Throwable e) {
			LogManager.errorLog("Exception in runGarbageCollectionRountine: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		UtilsFactory.clearCollectionHieracy(null);
		
		super.finalize();
	}
}
