/*
 * Callback pair for the result of an HTTP task.
 */
package com.lorvatia.mrj.interf;

public interface HttpTaskHandler {
	 public void taskSuccessful(String result);
	 public void taskFailed();
}
