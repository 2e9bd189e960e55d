package com.drasator;

/**
 * Marks errors that can report whether they have already been logged.
 */
public interface LoggedError {
	/**
	 * this method returns a boolean letting the client know 
	 * if exception has been logged or not
	 * @return {@link LoggedError#isLogged()}
	 */
    public boolean isLogged();
}
