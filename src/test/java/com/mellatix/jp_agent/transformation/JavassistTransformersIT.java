/*
 * Loads the sample application and Connector/J through TransformingLoader, which passes each
 * class's bytes to a ClassFileTransformer before defining it. The test then runs a JSP-shaped
 * page, servlet paths and a Struts action on proxy requests and responses, and reads the records
 * ServiceHandler queued. runThrough captures System.out to catch printed instrumentation errors.
 * assertRequestRecords holds the checks that both transformers must pass. webappLoader copies
 * renamed classes into a temporary folder, so they can be reached only through a URLClassLoader
 * parent.
 */
package com.mellatix.jp_agent.transformation;

import static com.mellatix.jp_agent.manager.ServiceHandlerIT.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mellatix.jp_agent.manager.ServiceHandler;
import com.mellatix.jp_agent.manager.ServiceHandlerIT;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

/**
 * The two Javassist transformers, registered by a caller in place of the ASM one: the sample
 * application and Connector/J are loaded through each, and run.
 */
public class JavassistTransformersIT {
	/**
	 * The same literal that ShopServlet's /query executes, so the SQL records are matched on it.
	 */
	private static final String SQL = "SELECT 'mellatix' AS greeting";
	
	@BeforeClass
	public static void setUp() throws Exception {
		// Loads the configuration and keeps the timer off, so records stay queued for
		// drainRecords.
		ServiceHandlerIT.setUp();
	}
	
	/**
	 * Defines the classes of the sample application and of Connector/J from the transformer's
	 * result, as the JVM does for a registered transformer.
	 */
	private static class TransformingLoader extends ClassLoader {
		private final ClassFileTransformer transformer;
		
		TransformingLoader(ClassFileTransformer transformer) {
			// The default parent is the test's own loader, which has the sample and Connector/J
			// classes on its class path.
			this(transformer, TransformingLoader.class.getClassLoader());
		}
		
		/**
		 * One that reads the classes through the given parent.
		 */
		TransformingLoader(ClassFileTransformer transformer, ClassLoader parent) {
			super(parent);
			this.transformer = transformer;
		}
		
		@Override
		protected Class<?> loadClass(String strName, boolean bResolve) throws ClassNotFoundException {
			// Only sample and com.mysql classes are read and transformed here. Every other class
			// is delegated, so ServiceHandler, the servlet API and JDK classes are the same Class
			// objects the test uses.
			if( !strName.startsWith("com.mellatix.sampleapp.") && !strName.startsWith("com.mysql.") ) {
				return super.loadClass(strName, bResolve);
			}
			// The per-name lock and findLoadedClass keep a class from being defined twice in this
			// loader, which defineClass would reject with a LinkageError.
			synchronized(getClassLoadingLock(strName)) {
				Class<?> cls = findLoadedClass(strName);
				if( cls == null ) {
					// The bytes are read as a resource, so the parent never defines the class
					// itself. If the resource is missing, the stream is null and the resulting
					// exception comes back as ClassNotFoundException.
					try (InputStream is = getParent().getResourceAsStream(strName.replace('.', '/') + ".class")) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						for(int n; (n = is.read()) >= 0; ) {
							baos.write(n);
						}
						byte[] baClass = baos.toByteArray();
						// The arguments are the slash-separated name, no class being redefined and
						// no protection domain, as for a first load.
						byte[] baTransformed = transformer.transform(this, strName.replace('.', '/'), null, null, baClass);
						// Defined here, the class has this loader as its defining loader, so the
						// classes it refers to in these packages come back through loadClass and
						// are transformed too.
						cls = defineClass(strName, baTransformed, 0, baTransformed.length);
					} catch(Exception e) {
						throw new ClassNotFoundException(strName, e);
					}
				}
				return cls;
			}
		}
	}
	
	/**
	 * A GET request for the path, from localhost.
	 */
	private static HttpServletRequest request(String strPath) {
		// Only getMethod, getRequestURI, getServletPath and getHeader are answered; every other
		// call returns null.
		return (HttpServletRequest)Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch(method.getName()) {
				case "getMethod": return "GET";
				case "getRequestURI": case "getServletPath": return strPath;
				// Only the "host" header has a value.
				case "getHeader": return args[0].equals("host") ? "localhost" : null;
				default: return null;
			}
		});
	}
	
	/**
	 * A response whose writer keeps the page.
	 */
	private static HttpServletResponse response() {
		// Every getWriter call returns this one writer, so a page's lines go to the same
		// StringWriter.
		PrintWriter pw = new PrintWriter(new StringWriter());
		return (HttpServletResponse)Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getWriter") ? pw : null);
	}
	
	/**
	 * Runs the JSP-shaped page, the servlet's /hello and /query and the Struts action of the sample
	 * application through the transformer, checks that it printed no instrumentation error, and gives the records.
	 */
	private static List<Map<String, String>> runThrough(ClassFileTransformer transformer) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream psOut = System.out;
		// An auto-flushing stream collects what the instrumented code prints; the finally block
		// restores the real System.out even when an invoke throws.
		System.setOut(new PrintStream(baos, true));
		try {
			ClassLoader loader = new TransformingLoader(transformer);
			// Initialising the driver class through this loader runs its static block in the
			// transformed class before /query asks DriverManager for a connection.
			Class.forName("com.mysql.jdbc.Driver", true, loader);
			// Cleared after the driver load, so only the calls below leave records.
			ServiceHandler.queProfileCounters.clear();
			
			Class<?> clsJsp = loader.loadClass("com.mellatix.sampleapp.greeting_jsp");
			clsJsp.getMethod("_jspService", HttpServletRequest.class, HttpServletResponse.class).invoke(clsJsp.newInstance(), request("/greeting.jsp"), response());
			Servlet servlet = (Servlet)loader.loadClass("com.mellatix.sampleapp.ShopServlet").newInstance();
			servlet.service(request("/hello"), response());
			// /query connects to the sampleapp.jdbc URL, or to the built-in default, and throws
			// ServletException if that database cannot be reached.
			servlet.service(request("/query"), response());
			Class<?> clsAction = loader.loadClass("com.mellatix.sampleapp.HelloAction");
			// The mapping and form are null, which HelloAction.execute never reads.
			clsAction.getMethod("execute", org.apache.struts.action.ActionMapping.class, org.apache.struts.action.ActionForm.class, HttpServletRequest.class, HttpServletResponse.class)
					.invoke(clsAction.newInstance(), null, null, request("/hello.do"), response());
		} finally {
			System.setOut(psOut);
		}
		// The captured output is the failure message, so a failed check shows everything that was
		// printed.
		assertFalse(baos.toString(), baos.toString().contains("Instrumentation msg") || baos.toString().contains("Exception in"));
		return ServiceHandlerIT.drainRecords();
	}
	
	/**
	 * Checks the records that both transformers give: the JSP page, the servlet request and the
	 * plain method called in it, and the Struts action.
	 */
	private static void assertRequestRecords(List<Map<String, String>> alRecords) {
		record(alRecords, "TYPE", "JSP", "REQUEST_URI", "/greeting.jsp");
		Map<String, String> hmServlet = record(alRecords, "TYPE", "SERVLET", "REQUEST_URI", "/hello", "CLASS_NAME", "com.mellatix.sampleapp.ShopServlet", "METHOD_NAME", "doGet");
		// The Catalog.price record must be nested in the /hello request, sharing its THREAD_ID and
		// naming the servlet's callee id as its caller.
		record(alRecords, "TYPE", "METHOD", "CLASS_NAME", "com.mellatix.sampleapp.Catalog", "METHOD_NAME", "price", "THREAD_ID", hmServlet.get("THREAD_ID"), "CALLER_METHOD_ID", hmServlet.get("CALLEE_METHOD_ID"));
		record(alRecords, "TYPE", "SERVLET", "REQUEST_URI", "/hello.do", "CLASS_NAME", "com.mellatix.sampleapp.HelloAction", "METHOD_NAME", "execute");
	}
	
	@Test
	public void javassistTransformerRecordsPagesRequestsCallsAndQueries() throws Exception {
		List<Map<String, String>> alRecords = runThrough(new MellatixJAJavaProfilerTransformer());
		
		assertRequestRecords(alRecords);
		// This transformer records the query under the java.sql.Statement interface.
		record(alRecords, "TYPE", "SQL_METHOD", "QUERY", SQL, "CLASS_NAME", "java.sql.Statement", "METHOD_NAME", "executeQuery");
	}
	
	@Test
	public void methodInstrumentationTransformerRecordsPagesRequestsMethodsAndQueries() throws Exception {
		List<Map<String, String>> alRecords = runThrough(new MellatixJAJavaProfilerTransformer_methodInstrumentation());
		
		assertRequestRecords(alRecords);
		// This transformer records the query under Connector/J's own StatementImpl class.
		record(alRecords, "TYPE", "SQL_METHOD", "QUERY", SQL, "CLASS_NAME", "com.mysql.jdbc.StatementImpl", "METHOD_NAME", "executeQuery");
	}
	
	/**
	 * The timeout fails the test after ten seconds instead of letting it run on.
	 */
	@Test(timeout = 10000)
	public void methodInstrumentationTransformerSkipsAMethodThatFailsTwice() throws Exception {
		ClassLoader loader = new TransformingLoader(new MellatixJAJavaProfilerTransformer_methodInstrumentation());
		ServiceHandler.queProfileCounters.clear();
		
		// Loading Rectangle through this loader also transforms its superclass Shape, whose
		// abstract area has no body. The test expects describe still to return "area 6" and a
		// METHOD record for Shape.describe.
		Object shape = loader.loadClass("com.mellatix.sampleapp.Shape$Rectangle").newInstance();
		assertEquals("area 6", shape.getClass().getMethod("describe").invoke(shape));
		record(ServiceHandlerIT.drainRecords(), "TYPE", "METHOD", "CLASS_NAME", "com.mellatix.sampleapp.Shape", "METHOD_NAME", "describe");
	}
	
	/**
	 * Classes as a web container's loader gives them: copied, under the new names the map gives,
	 * into a folder that no class path holds, and read through the transformer from there.
	 */
	private static ClassLoader webappLoader(ClassFileTransformer transformer, Map<String, String> hmNewNames, int nReaderFlags) throws Exception {
		Path pathClasses = Files.createTempDirectory("webapp_classes");
		for(Map.Entry<String, String> entry : hmNewNames.entrySet()) {
			ClassWriter cw = new ClassWriter(0);
			// ClassRemapper rewrites every reference to a mapped name, so the renamed classes
			// refer to one another. With SKIP_DEBUG the local variable tables are dropped.
			new ClassReader(JavassistTransformersIT.class.getResourceAsStream("/" + entry.getKey() + ".class")).accept(new ClassRemapper(cw, new SimpleRemapper(hmNewNames)), nReaderFlags);
			// The value is the new slash-separated name, so the file lands in the package folders
			// that URLClassLoader looks in.
			Path pathClass = pathClasses.resolve(entry.getValue() + ".class");
			Files.createDirectories(pathClass.getParent());
			Files.write(pathClass, cw.toByteArray());
		}
		// TransformingLoader reads bytes through its parent, and only the URLClassLoader on the
		// temporary folder has the renamed classes.
		return new TransformingLoader(transformer, new URLClassLoader(new URL[] {pathClasses.toUri().toURL()}, JavassistTransformersIT.class.getClassLoader()));
	}
	
	@Test
	public void transformersInstrumentClassesThatOnlyTheWebappLoaderHolds() throws Exception {
		Map<String, String> hmServletClasses = new HashMap<String, String>();
		for(String strClass : new String[] {"ShopServlet", "Catalog", "OrderBean"}) {
			// The new names still start with com.mellatix.sampleapp., so TransformingLoader
			// transforms them. Catalog and OrderBean are renamed too, so the servlet's calls
			// resolve inside the folder.
			hmServletClasses.put("com/mellatix/sampleapp/" + strClass, "com/mellatix/sampleapp/webapp/" + strClass);
		}
		Map<String, String> hmJspClasses = new HashMap<String, String>();
		hmJspClasses.put("com/mellatix/sampleapp/greeting_jsp", "com/mellatix/sampleapp/webapp/greeting_jsp");
		// The request type is renamed into the webapp package, so the page's parameter type exists
		// only in this loader. HttpServletResponse keeps its name, so the shared response proxy
		// still fits.
		hmJspClasses.put("javax/servlet/http/HttpServletRequest", "com/mellatix/sampleapp/webapp/HttpServletRequest");
		
		// Both transformers go through the same steps, each starting with an empty queue.
		for(ClassFileTransformer transformer : new ClassFileTransformer[] {new MellatixJAJavaProfilerTransformer(), new MellatixJAJavaProfilerTransformer_methodInstrumentation()}) {
			ServiceHandler.queProfileCounters.clear();
			// A servlet compiled without local variable tables
			ClassLoader loader = webappLoader(transformer, hmServletClasses, ClassReader.SKIP_DEBUG);
			((Servlet)loader.loadClass("com.mellatix.sampleapp.webapp.ShopServlet").newInstance()).service(request("/hello"), response());
			// A page whose request type only the loader holds, as the servlet API of a container
			loader = webappLoader(transformer, hmJspClasses, 0);
			// The renamed request type is loaded first, so both getMethod and the proxy can name
			// it.
			Class<?> clsRequest = loader.loadClass("com.mellatix.sampleapp.webapp.HttpServletRequest");
			Class<?> clsJsp = loader.loadClass("com.mellatix.sampleapp.webapp.greeting_jsp");
			// The proxy is made in the webapp loader so its interface resolves there; it answers
			// only getRequestURI.
			clsJsp.getMethod("_jspService", clsRequest, HttpServletResponse.class).invoke(clsJsp.newInstance(),
					Proxy.newProxyInstance(loader, new Class<?>[] {clsRequest}, (proxy, method, args) -> method.getName().equals("getRequestURI") ? "/greeting.jsp" : null), response());
			
			List<Map<String, String>> alRecords = ServiceHandlerIT.drainRecords();
			// The servlet record must carry the renamed class name.
			record(alRecords, "TYPE", "SERVLET", "REQUEST_URI", "/hello", "CLASS_NAME", "com.mellatix.sampleapp.webapp.ShopServlet");
			record(alRecords, "TYPE", "JSP", "REQUEST_URI", "/greeting.jsp");
		}
	}
}
