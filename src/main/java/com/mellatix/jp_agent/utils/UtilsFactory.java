package com.mellatix.jp_agent.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Small helpers shared by the agent's classes.
 */
public class UtilsFactory {
	
	/**
	 * Trims every element of the array in place.
	 * @param saValues
	 */
	public static void trim(String[] saValues) {
		// A null element throws NullPointerException, leaving the earlier elements already
		// trimmed.
		for(int i=0; i<saValues.length; i++) {
			saValues[i] = saValues[i].trim();
		}
	}
	
	/**
	 * Returns a new array holding the first array's elements followed by the second's.
	 * @param saFirst
	 * @param saSecond
	 * @return the joined array
	 */
	public static String[] addToArray(String[] saFirst, String[] saSecond) {
		// Either array being null throws. An empty array gives the other's elements, e.g. [a] and
		// [] give [a].
		String[] saReturn = new String[saFirst.length + saSecond.length];
		
		System.arraycopy(saFirst, 0, saReturn, 0, saFirst.length);
		System.arraycopy(saSecond, 0, saReturn, saFirst.length, saSecond.length);
		
		return saReturn;
	}
	
	/**
	 * Tells whether the string starts with any of the prefixes.
	 * @param saPrefixes
	 * @param str
	 * @return true if one prefix matches
	 */
	public static boolean isStartingWith(String[] saPrefixes, String str) {
		for(int i=0; i<saPrefixes.length; i++) {
			// An empty prefix matches every string; an empty prefix array gives false.
			if(str.startsWith(saPrefixes[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Tells whether the array holds the string.
	 * @param saValues
	 * @param str
	 * @return true if one element equals the string
	 */
	public static boolean isExists(String[] saValues, String str) {
		for(int i=0; i<saValues.length; i++) {
			// A null element throws, unless a match comes before it.
			if(saValues[i].equals(str)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the replacement when the string is null, else the string.
	 * @param str
	 * @param strReplacement
	 * @return
	 */
	public static String replaceNull(String str, String strReplacement) {
		return str == null ? strReplacement : str;
	}
	
	/**
	 * Wraps the string in double quotes, e.g. abc becomes "abc".
	 * @param str
	 * @return the quoted string
	 */
	public static String coverQuotes(String str) {
		// Quotes inside are not escaped, and null gives "null" in quotes.
		return "\""+str+"\"";
	}
	
	/**
	 * Formats the date as yyyy-MM-dd HH:mm:ss, with the milliseconds appended when asked.
	 * @param date
	 * @param bWithMilliSec
	 * @return the time stamp
	 */
	public static String getTimeStamp(Date date, boolean bWithMilliSec) {
		// A new formatter is made per call, since SimpleDateFormat keeps state and is not safe to
		// share between threads. The default time zone applies.
		return new SimpleDateFormat(bWithMilliSec ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format(date);
	}
	
	/**
	 * Clears the collection; a null collection is left alone.
	 * @param collection
	 */
	public static void clearCollectionHieracy(Collection<?> collection) {
		if(collection != null) {
			collection.clear();
		}
	}
}
