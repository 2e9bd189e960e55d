package com.drasator;

import java.util.Optional;

/**
 * Interface for Parsing and Modifying the Drasator Errors
 */

public interface ErrorParser{
	
	/**
	 * 
	 * @param t
	 * @return {@link #ErrorCode} 
	 * 			Return the {@link #ErrorCode} associated with the {@link #Throwable} after parsing {@link #Throwable#getMessage}
	 */
	public Optional<ErrorCode> parse(Throwable t);
	/**
	 * 
	 * @param ec
	 * @param errorMessage
	 * @return {@link #Throwable}
	 * 			Return the {@link #Throwable} associated with the {@link #ErrorCode} parsed and the {@link #errorMessage}
	 *			The string {@link #errorMessage} is the <b>hedge words<i> associated with any reason for the given error
	 */
	public Optional<Throwable> errorFor(ErrorCode ec, String errorMessage);
	/**
	 * Looks up the code whose formatted string equals ec; the result is empty when none matches.
	 */
	public Optional<ErrorCode> parseCode(String ec);
}
