package com.mellatix.jp_agent.manager;

import com.mellatix.jp_agent.utils.Constants;
import com.mellatix.jp_agent.utils.UtilsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Centralized place handling all the logs created under the Mellatix Java Profiler. This makes use of Simple Log4J API
 * to create and maintain the log.
 *
 */
public class LogManager {
	/**
	 * Writes to the agent's log file once loadLog4JProperties has returned its appender, and to
	 * no file before or without it. Every log method below writes through it.
	 */
	static Logger mellatixJPLogger = Logger.getLogger("myJavaProfilerLogger");
	// This flag is used to enable or disable the same for all the methods/functions involved at various places. Default disable
	static volatile boolean bEnableMethodCallLog = false;
	
	static String LOG4J_PROPERTIES_FILE = null;
	
	static Thread thLogRefresh=null,thParent=null;
	
	private static volatile boolean LOG_JSP_METHOD_TRACE = false;
	private static volatile boolean LOG_SERVLET_METHOD_TRACE = false;
	private static volatile boolean LOG_RESTLET_METHOD_TRACE = false;
	private static volatile boolean LOG_STRUTS_METHOD_TRACE = false;
	private static volatile boolean LOG_MYSQL_METHOD_TRACE = false;
	private static volatile boolean LOG_EJB_METHOD_TRACE = false;
	private static volatile boolean LOG_METHOD_TRACE = false;
	private static volatile boolean LOG_CUSTOM_MESSAGE = false;

	
	
	/**
	 * Method to initialize logging of the Java Profiler
	 */
	public static void initializePropertyConfigurator() {
		DailyRollingFileAppender drfa = null;
		
		// The path is set before loading, so initialization runs once per JVM even when the
		// appender could not be created.
		if(LOG4J_PROPERTIES_FILE == null) {
			LOG4J_PROPERTIES_FILE = Constants.MELLATIX_HOME + File.separator + Constants.LOG4J_FILENAME;
			
			drfa = loadLog4JProperties();
			if(drfa != null) {
				// Attached to the root logger, so output from every logger in the JVM also reaches
				// this file.
				Logger.getRootLogger().addAppender(drfa);
				
				System.out.println("Logging Java Profiler logs in " + drfa.getFile());
			} else {
				System.out.println("Unable to initialize Log4J for Java Profiler.");
			}
			
			// Periodically reload the config and update the logging.
			reloadConfig(Thread.currentThread());
		}
	}
	
	
	/**
	 * Method to load properties for Log4j logging framework
	 * @return DailyRollingFileAppender configured from the properties file
	 */
	private static DailyRollingFileAppender loadLog4JProperties() {
		DailyRollingFileAppender drfa = null;
		File fileLogProps = null;
		Properties prop = new Properties();
		InputStream is = null;
		
		try {
			fileLogProps = new File(LOG4J_PROPERTIES_FILE);
			
			// Without the file there is no appender, and null is returned.
			if(fileLogProps.exists()) {
				drfa = new DailyRollingFileAppender();
				is = new FileInputStream(LOG4J_PROPERTIES_FILE);
				prop.load(is);
				
				drfa.setName("myJavaProfilerLogger");
				// The file path in the properties may contain #MY_JAVAPROFILER_HOME#, which is
				// replaced by MELLATIX_HOME. For example, #MY_JAVAPROFILER_HOME#/logs/p.log becomes
				// <MELLATIX_HOME>/logs/p.log.
				drfa.setFile(prop.getProperty("log4j.appender.myJavaProfilerLog.File").replace("#MY_JAVAPROFILER_HOME#", Constants.MELLATIX_HOME));
				drfa.setDatePattern(prop.getProperty("log4j.appender.myJavaProfilerLog.DatePattern"));
				
				drfa.setLayout(new PatternLayout(prop.getProperty("log4j.appender.myJavaProfilerLog.layout.ConversionPattern")));
				// Records below INFO are dropped by this appender whatever the logger levels are.
				drfa.setThreshold(Level.INFO);
				drfa.setAppend(true);
				
				// The settings above only take effect once activateOptions opens the file.
				drfa.activateOptions();
			}
		} catch(Exception e) {
			System.out.println("Exception in loadLog4JProperties: "+e.getMessage());
			e.printStackTrace();
			
			// Any failure returns null, which the caller reports as unable to initialize.
			drfa = null;
		} finally {
			prop.clear();
			try {
				if(is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return drfa;
	}
	
	
	/**
	 * Method to reload the log properties from the file periodically
	 */
	private static void reloadConfig(Thread threadParent) {
		thParent = threadParent;
		
		// Polls the log4j properties file every 10 seconds while the parent thread is alive. This
		// lets the trace flags and the method-call log switch change without a restart.
		thLogRefresh = new Thread() {
			@Override
			public void run() {
				Properties prop = new Properties();
				InputStream is = null;
				// Starts equal to the current flag, so nothing is announced until the file value
				// actually differs.
				boolean bTemp = bEnableMethodCallLog;
				String strLog = null;
				
				while(thParent.isAlive()) {
					try {
						File fileLog = new File(LOG4J_PROPERTIES_FILE);
						if(fileLog.exists()) {
							is = new FileInputStream(LOG4J_PROPERTIES_FILE);
							prop.load(is);
							
							strLog = prop.getProperty("ENABLE_METHOD_CALL_LOG");
							// A missing ENABLE_METHOD_CALL_LOG counts as false, so removing the
							// key disables method-call logging.
							strLog = strLog == null ? "false": strLog;
							LOG_JSP_METHOD_TRACE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_JSP_METHOD_TRACE"), "false"));
							LOG_SERVLET_METHOD_TRACE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_SERVLET_METHOD_TRACE"), "false"));
							LOG_RESTLET_METHOD_TRACE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_RESTLET_METHOD_TRACE"), "false"));
							LOG_STRUTS_METHOD_TRACE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_STRUTS_METHOD_TRACE"), "false"));
							LOG_MYSQL_METHOD_TRACE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_MYSQL_METHOD_TRACE"), "false"));
							LOG_EJB_METHOD_TRACE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_EJB_METHOD_TRACE"), "false"));
							LOG_METHOD_TRACE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_METHOD_TRACE"), "false"));
							LOG_CUSTOM_MESSAGE = Boolean.parseBoolean(UtilsFactory.replaceNull(prop.getProperty("LOG_CUSTOM_MESSAGE"), "false"));
							
							bTemp = Boolean.parseBoolean(strLog);
							
							// The change is announced only on a transition, not on every 10-second
							// poll.
							if(bTemp != bEnableMethodCallLog) {
								bEnableMethodCallLog = bTemp;
								System.out.println(new Date() + " Info ENABLE_METHOD_CALL_LOG is "+(bEnableMethodCallLog?"Enabled":"Disabled."));
								
								LogManager.infoLog("Info ENABLE_METHOD_CALL_LOG is "+(bEnableMethodCallLog?"Enabled":"Disabled."));
							}
						} else {
							System.out.println("Log file not found: "+ fileLog.getCanonicalPath());
						}
						
						// A missing file is looked for again after the same wait. Rechecked so the
						// thread does not sleep another 10 seconds after the parent has already ended.
						if(thParent.isAlive())
							Thread.sleep(10000);
					} catch(InterruptedException e) {
						// stopLogRefresh ends the polling
						break;
					} catch(Exception e) {
						System.out.println("Exception in reloadConfig: "+e.getMessage());
						e.printStackTrace();
					} finally {
						prop.clear();
						try {
							if(is != null)
								is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		
		thLogRefresh.start();
	}
	
	
	/**
	 * Method to stop infinite looping reload config thread.
	 */
	public static void stopLogRefresh() {
		if(thLogRefresh != null)
			thLogRefresh.interrupt();
	}
	
	
	/**
	 * Method With One Parameter just to log any Throwable
	 * @param Throwable th e
	 */
	public static void errorLog(Throwable th) {
		StringWriter stack = new StringWriter();
		PrintWriter pw = new PrintWriter(stack);
		
		try {
			th.printStackTrace(pw);
			
			// The stack trace is captured into a string so the whole exception is written as one
			// log entry tagged with the thread id.
			StringBuilder sb = new StringBuilder("Thread-Id: ").append(Thread.currentThread().getId()).append(" <> Exception: ").append(stack.toString());
			
			mellatixJPLogger.error(sb);
		} finally {
			try {
				pw.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				stack.close();
			} catch (IOException ignore) {
				ignore.printStackTrace();
			}
			pw = null;
			stack = null;
		}
	}
	
	
	/**
	 * Method With Two Parameter for logging Message along with any Throwable
	 * @param String strMessage
	 * @param Throwable th e
	 */
	public static void errorLog(String strMessage, Throwable th) {
		StringWriter stack = new StringWriter();
		PrintWriter pw = new PrintWriter(stack);
		
		try {
			th.printStackTrace(pw);
			
			StringBuilder sb = new StringBuilder("Exception Message: ").append(strMessage).append(" <> Thread-Id: ").append(Thread.currentThread().getId()).append(" <> Exception: ").append(stack.toString());
			
			mellatixJPLogger.error(sb);
		} finally {
			try {
				pw.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			try {
				stack.close();
			} catch (IOException ignore) {
				ignore.printStackTrace();
			}
			pw = null;
			stack = null;
		}
	}
	
	
	/**
	 * Method to log an error message
	 * @param String Exception
	 */
	public static void errorLog(String strException) {
		StringBuilder sb = new StringBuilder("Thread-Id: ").append(Thread.currentThread().getId()).append(" <> Exception: ").append(strException);
		
		mellatixJPLogger.error(sb);
	}
	
	
	/**
	 * Method to log any Exception along with the query which caused it
	 * @param Throwable th
	 * @param StringBuilder sbQuery
	 */
	public static void errorLog(Throwable th, StringBuilder sbQuery) {
		StringWriter stack = new StringWriter();
		PrintWriter pw = new PrintWriter(stack);
		
		try {
			// The query is written as its own entry before the stack trace, and the builder is
			// cleared and reused for the second entry.
			StringBuilder sb = new StringBuilder("Thread-Id: ").append(Thread.currentThread().getId()).append(" <> Exception in Query : ").append(sbQuery);
			mellatixJPLogger.error(sb);
			
			th.printStackTrace(pw);
			sb.setLength(0);
			sb.append("Thread-Id: ").append(Thread.currentThread().getId()).append(" <> Exception: ").append(stack.toString());
			mellatixJPLogger.error(sb);
		} finally {
			pw = null;
			stack = null;
		}
	}
	
	
	/**
	 * Method to log any information 
	 * @param String strInfo
	 */
	public static void infoLog(String strInfo) {
		StringBuilder sb = new StringBuilder("Thread-Id: ").append(Thread.currentThread().getId()).append(" <> Info : ").append(strInfo);
		
		mellatixJPLogger.info(sb);
	}
	
	
	/**
	 * Method to log the current call method call stack, as return the time stamp of the current method (assumes this is the starting of the method execution).
	 * @return start	Time stamp
	 */
	public static Date logMethodStart() {
		String strFunctionName = null;
		StackTraceElement ste = null;
		Date now = null;
		
		if(bEnableMethodCallLog) {
			now = new Date();
			
			StringBuilder sb = new StringBuilder();
			
			// Index 0 is getStackTrace and index 1 is this method, so index 2 is the method that
			// called logMethodStart.
			ste = Thread.currentThread().getStackTrace()[2];
			strFunctionName = ste.getClassName()+"."+ste.getMethodName();
			sb.append("Starting of ").append(strFunctionName).append(" <> Thread-Id: ").append(Thread.currentThread().getId()).append(" <> ").append(now).append(" <> ").append(now.getTime());
			
			mellatixJPLogger.info(sb.toString());
		}
		
		// Returns null when method-call logging is off. logMethodEnd ignores a null start, so a
		// pair begun while disabled logs nothing even if logging is enabled in between.
		return now;
	}
	
	
	/**
	 * Method to log the current call, assuming this is end of the method execution. 
	 * @param Date start		Date which is the start time of the method execution
	 */
	public static void logMethodEnd(Date dateStart) {
		String strFunctionName = null;
		Date now = null;
		StackTraceElement ste = null;
		StringBuilder sb = null;
		
		if(bEnableMethodCallLog) {
			if(dateStart != null) {
				now = new Date();
				
				sb = new StringBuilder();
				
				// Same depth as in logMethodStart: index 2 is the caller of logMethodEnd.
				ste = Thread.currentThread().getStackTrace()[2];
				strFunctionName = ste.getClassName()+"."+ste.getMethodName();
				// Elapsed is plain millisecond subtraction, e.g. a start at 1000 and an end at
				// 1250 logs "Elapsed: 250 ms."
				sb.append("Ending of ").append(strFunctionName).append(" <> Thread-Id: ").append(Thread.currentThread().getId()).append(" <> ").append(now).append(" <> ").append(now.getTime()).append(" <> Elapsed: ").append(now.getTime() - dateStart.getTime()).append(" ms.");
				
				mellatixJPLogger.info(sb.toString());
			}
		}
	}
	
	
	/**
	 * Methods to log the trace messages, when the corresponding trace is enabled
	 */
	public static void logJSPCallStart(String strParams) {
		// Each trace method logs only while its flag is true. The flags are rewritten by the
		// reload thread on every poll of the properties file.
		if(LOG_JSP_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logJSPCallEnd(String strParams) {
		if(LOG_JSP_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logSERVLETCallStart(String strParams) {
		if(LOG_SERVLET_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logSERVLETCallEnd(String strParams) {
		if(LOG_SERVLET_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logRESTLETCallStart(String strParams) {
		if(LOG_RESTLET_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logRESTLETCallEnd(String strParams) {
		if(LOG_RESTLET_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logSTRUTSCallStart(String strParams) {
		if(LOG_STRUTS_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logSTRUTSCallEnd(String strParams) {
		if(LOG_STRUTS_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logMYSQLCallStart(String strParams) {
		if(LOG_MYSQL_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logMYSQLCallEnd(String strParams) {
		if(LOG_MYSQL_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logEJBCallStart(String strParams) {
		if(LOG_EJB_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logEJBCallEnd(String strParams) {
		if(LOG_EJB_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logMethodCallStart(String strParams) {
		if(LOG_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logMethodCallEnd(String strParams) {
		if(LOG_METHOD_TRACE)
			mellatixJPLogger.info(strParams);
	}
	
	public static void logCustomMessage(String strParams) {
		if(LOG_CUSTOM_MESSAGE)
			mellatixJPLogger.info(strParams);
	}
}
