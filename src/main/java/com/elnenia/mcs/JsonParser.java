package com.elnenia.mcs;

import org.json.JSONException;

/**
 * Interface for JSON parsing operations in the system.
 * Provides method for parsing JSON string and getting formatted error messages.
 */
public interface JsonParser {

	/**
     * Parses a JSON string into a JsonParser object.
     * 
     * @param json The JSON string to be parsed.
     * @return A JsonParser object representing the parsed JSON string.
     * @throws Exception If any error occurs during the parsing.
     */
	public JsonParser parseJson(String json) throws Exception;

	/**
     * Returns a formatted string representing a JSONException.
     * 
     * @param e The JSONException object which needs to be processed.
     * @return A formatted string of the JSONException.
     */
	public String getParsingErrorMessage(JSONException e);
}
