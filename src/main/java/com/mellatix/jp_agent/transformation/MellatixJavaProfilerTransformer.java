package com.mellatix.jp_agent.transformation;

import com.mellatix.jp_agent.manager.AgentManager;
import com.mellatix.jp_agent.manager.LogManager;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public class MellatixJavaProfilerTransformer extends ClassLoader implements ClassFileTransformer {
	
	
	/**
	 * MellatixJavaProfilerTransformer - constructor to populate packages that needs to be profiled
	 * 
	 * @throws Exception
	 */
	public MellatixJavaProfilerTransformer() throws Exception {
		// populate the profilable packages.
		AgentManager.populateProfilablePackages();
	}
	
	/**
	 * transform - will be triggered when ever a class loaded by JVM
	 * 	Base: The overrided method by implement java.lang.instrument.ClassFileTransformer
	 */
	@Override
	public byte[] transform(ClassLoader loader, String strClassName, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classFileBuffer) throws IllegalClassFormatException {
		
		ClassReader cr = null;
		ClassWriter cw = null;
		ClassVisitor cv;
		byte[] baReturn = null;
		
		try {
			// Null class names are skipped. Classes ending in _jsp are instrumented regardless of
			// the include and exclude filters.
			if(strClassName != null && (strClassName.endsWith("_jsp") || AgentManager.isClassAllowedToProfile(strClassName))) {
				/**
				 * ClassReader object - which is to parse the class
				 * The constructor expects the byte code of the class as 1st argument
				 */
				cr = new ClassReader(classFileBuffer);
				
				/**
				 * ClassWriter - to write the profilable codes to specific methods and its complete 
				 * 	functional controls;
				 *  
				 * Here any modifications to be done to original codes will be prepared to append 
				 */
				cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
				
				// constructor to say what needs to be modified and where
				cv = new MellatixClassVisitor(cw, strClassName);
				
				/*
				 * In order to insert our code we must use our custom ASM adapter, 
				 * 	the AdviceAdapter.
				 * How to use:
				 * 
				 * a.) Set up a ClassWriter, based on a ClassReader.
				 * b.) Instantiate our custom class visitor and pass it the ClassWriter.
				 * c.) Let the ClassReader on the original class accept the custom class visitor.
				 * 
				 * ClassReader.accept takes care of everything. 
				 * 	The class is visited and our advice adapter is 
				 * 	introducing code into each method visit.
				 * 
				 * So, from here on the code just visits the 
				 * 	MellatixMethodAdviceAdapter of every method of this class
				 */
				cr.accept(cv, ClassReader.EXPAND_FRAMES);
				
				// Set only on success, so a filtered or failed class returns null.
				baReturn = cw.toByteArray();
			}
		} catch(Throwable e) {
			LogManager.errorLog("Exception in JavaProfilerTransformer.transform: while profiling: "+strClassName+" <> "+e.getMessage());
			
		}
		
		// A null return tells the JVM to keep the class bytes unchanged; failures are logged and
		// never thrown.
		return baReturn;
	}
}
