/*
 * Holds a request URI, a type defaulting to SERVLET, a thread id, a start time and a duration.
 */
package com.mellatix.jp_agent.bean;

import java.util.Date;

public class ProfilerBean implements Comparable<ProfilerBean> {
			
			String requestURI = null;
			String type = "SERVLET";
			long thread_id = 0;
			/**
			 * Set to the moment the bean is constructed.
			 */
			Date start_time = new Date();
			long duration = 0;
			
			@Override
			public int compareTo(ProfilerBean o) {
				return 0;
			}
			
			
}
