/*
 * Implements the three ErrorParser lookups as linear scans over the array a subclass returns from
 * getErrorCodes, and takes the first entry that matches. Subclasses supply the matching test, the
 * format check and how an exception is built. Each lookup returns an empty Optional when no entry
 * matches.
 */
package com.drasator;

import java.util.Optional;

public abstract class SkeletonErrorParser implements ErrorParser{
	@Override
	public Optional<ErrorCode> parse(final Throwable t){
		ErrorCode ec = null;
		// Array order decides which code wins when several match the same throwable.
		for (ErrorCode pec : getErrorCodes()) {
			if (codeMatches(pec, t)) {
				ec = pec;
				break;
			}
		}
		return Optional.ofNullable(ec);
	}
	
	@Override
	public Optional<Throwable> errorFor(final ErrorCode ec, final String errorMsg){
		Throwable t = null;
		if(ec != null){
			String errorCode = ec.getFormattedString();
			// A code whose formatted string fails canBeParsed gives an empty result without
			// scanning the array.
			if(canBeParsed(errorCode)){
				for (ErrorCode pec : getErrorCodes()){
					if(pec.getFormattedString().equals(errorCode)){
						t = toThrowable(pec, errorMsg);
						break;
					}
				}
			}
		}
		return Optional.ofNullable(t);
	}
	
	@Override
	public Optional<ErrorCode> parseCode(final String ec){
		ErrorCode errorCode = null;
		// A null string returns empty before canBeParsed is ever called.
		if (ec != null && canBeParsed(ec)) {
			for (ErrorCode pec : getErrorCodes()) {
				if (pec.getFormattedString().equals(ec)) {
					errorCode = pec;
					break;
				}
			}
		}
		return Optional.ofNullable(errorCode);
	}
	
	protected abstract Throwable toThrowable(final ErrorCode ec, final String hedgeWords);
	protected abstract boolean canBeParsed(final String ec);
	protected abstract ErrorCode[] getErrorCodes();
	protected abstract boolean codeMatches(final ErrorCode ec, final Throwable t);
}
