/*
 * A Struts action that writes one line to the response writer; the transformer tests call execute
 * directly and expect a SERVLET record for /hello.do.
 */
package com.mellatix.sampleapp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A Struts action of the application.
 */
public class HelloAction extends Action {
	
	/**
	 * Writes a greeting; no forward.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.getWriter().println("hello from struts");
		// A null forward; the tests call execute directly, not through Struts.
		return null;
	}
}
