package com.mellatix.sampleapp;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.restlet.data.ClientInfo;
import org.restlet.data.Reference;
import org.restlet.data.Request;

/**
 * The small web application that the agent profiles in the tests and in the README's start:
 * an EJB bean and a Restlet resource called on their own, then a Tomcat with one request thread
 * serving the webapp folder: a servlet (/hello, /fail, /forward, /query), a JSP page (/index.jsp)
 * and a Struts action (/hello.do). Arguments: the HTTP port (8080).
 */
public class SampleApplication {
	
	/**
	 * Starts the application.
	 */
	public static void main(String[] args) throws Exception {
		// With no argument the port is 8080, and a port that is not a number throws.
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		
		// The bean and the resource are called directly, outside any request.
		System.out.println("EJB order: "+ new OrderBean().placeOrder("book"));
		System.out.println("Restlet order: "+ new OrderResource(new Request(new Reference("http://localhost/orders/7"), new ClientInfo("127.0.0.1"))).represent(null).getText());
		
		Tomcat tomcat = new Tomcat();
		// A new temporary base folder, so each run starts with an empty work folder.
		tomcat.setBaseDir(Files.createTempDirectory("sampleapp").toString());
		tomcat.setPort(nPort);
		// One request thread, so a second request runs on the thread of the first
		tomcat.getConnector().setProperty("maxThreads", "1");
		
		// The webapp folder comes from sampleapp.webapp, or from a path relative to the working
		// folder. The empty context path serves the webapp at the root.
		Context ctx = tomcat.addWebapp("", new File(System.getProperty("sampleapp.webapp", "src/test/webapp")).getAbsolutePath());
		((StandardJarScanner)ctx.getJarScanner()).setScanClassPath(false);
		
		tomcat.start();
		System.out.println("Sample application listening on http://localhost:"+ nPort +"/");
		// Blocks main until the server is shut down.
		tomcat.getServer().await();
	}
}
