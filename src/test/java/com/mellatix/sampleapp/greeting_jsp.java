package com.mellatix.sampleapp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class of the shape Jasper gives a JSP page (a name ending in _jsp, _jspService), for the
 * transformers that a caller registers in place of the ASM one.
 */
public class greeting_jsp {
	
	/**
	 * Writes the greeting page.
	 */
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// A plain method call made from inside the page, with "jsp" giving 30.
		response.getWriter().println("greeting, price "+ new Catalog().price("jsp"));
	}
}
