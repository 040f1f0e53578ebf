package com.mellatix.sampleapp;

import javax.ejb.Stateless;

/**
 * An EJB bean of the application.
 */
@Stateless
public class OrderBean {
	
	/**
	 * Places an order for the item and gives its number.
	 */
	public int placeOrder(String strItem) {
		// Masked to the low 16 bits, so the number lies between 0 and 65535.
		return strItem.hashCode() & 0xffff;
	}
}
