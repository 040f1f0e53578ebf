package com.mellatix.sampleapp;

/**
 * A plain class of the application, profiled method by method.
 */
public class Catalog {
	
	/**
	 * The price of an item.
	 */
	public int price(String strItem) {
		// "book" gives 40 and "jsp" gives 30.
		return strItem.length() * 10;
	}
}
