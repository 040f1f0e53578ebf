/*
 * Stand-in for Restlet 1.x, which no registry serves: only the members that the Mellatix agent
 * calls or names, so that a resource of the profiled application can be built and called.
 */
package org.restlet.resource;

/**
 * The text a resource gives back.
 */
public class Representation {
	private final String strText;
	
	/**
	 * Makes a representation holding the text.
	 */
	public Representation(String strText) {
		this.strText = strText;
	}
	
	/**
	 * The text held.
	 */
	public String getText() {
		return strText;
	}
}
