package com.drasator;

/**
 * Interface for all Drasator Errors used throughout Drasator
 */
public interface ErrorCode{
	public String getFormattedString();
	public Severity getSeverity();
	public String getCategory();
	
	/*Each ErrorCode will have a severity level associated with it
	 * There are four separate levels and the standard way is to use : 
	 * 	WARNING
	 *  OPERATION_FAILURE
	 *  CRITICAL
	 *  FATAL
	 * As for the impact each one of these levels will make on Drasator's functioning 
	 */
	public enum Severity{
		/**
		 * The codes run "1" to "4" in the order listed, so a higher code means a more severe
		 * level.
		 */
		WARNING("1"),
		OPERATION_FAILURE("2"),
		CRITICAL("3"),
		FATAL("4");
		
		private final String formattedVersion;
		
		private Severity(String theFormattedVersion){
			formattedVersion = theFormattedVersion;
		}
		
		public String getEncodedString(){
			return formattedVersion;
		}
	};
}
