/*
 * Single validate hook; an implementation signals failure by throwing.
 */
package com.elnenia.mcs;

public interface OptionValidator {
	public void validate() throws Exception;
}
