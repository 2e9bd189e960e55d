/*
 * Builds an ErrorParser from SkeletonErrorParser by filling in its four hooks: making a throwable
 * from a code, checking code syntax, listing the known codes, and matching a throwable to a code.
 * The test then checks that parse, errorFor and parseCode agree with one another and return empty
 * results for unknown, malformed or null input.
 */
package com.drasator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SkeletonErrorParserTest {
	enum Codes implements ErrorCode {
		DISK("E-101", Severity.CRITICAL), NET("E-202", Severity.WARNING);

		private final String mCode;
		private final Severity mSeverity;

		Codes(String theCode, Severity theSeverity) {
			mCode = theCode;
			mSeverity = theSeverity;
		}

		public String getFormattedString() { return mCode; }
		public Severity getSeverity() { return mSeverity; }
		public String getCategory() { return "test"; }
	}

	/** A parser as a caller writes one: the code leads the message, e.g. "E-101: disk full". */
	static final ErrorParser PARSER = new SkeletonErrorParser() {
		protected Throwable toThrowable(ErrorCode ec, String hedgeWords) {
			return new IllegalStateException(ec.getFormattedString() + ": " + hedgeWords);
		}

		protected boolean canBeParsed(String ec) {
			// A code needs "E-" followed by exactly three digits, so "bad" fails here before any
			// lookup.
			return ec.matches("E-\\d{3}");
		}

		protected ErrorCode[] getErrorCodes() {
			return Codes.values();
		}

		protected boolean codeMatches(ErrorCode ec, Throwable t) {
			// Matching is a prefix check on the message, so "E-202: timed out" maps to NET, and a
			// throwable with no message matches no code.
			return t.getMessage() != null && t.getMessage().startsWith(ec.getFormattedString());
		}
	};

	@Test
	public void parseErrorForAndParseCode() {
		assertSame(Codes.NET, PARSER.parse(new RuntimeException("E-202: timed out")).get());
		assertFalse(PARSER.parse(new RuntimeException("no code")).isPresent());

		Throwable aError = PARSER.errorFor(Codes.DISK, "disk full").get();
		assertEquals("E-101: disk full", aError.getMessage());
		// The error from errorFor parses back to DISK because toThrowable puts the code first,
		// which is what codeMatches looks for.
		assertSame(Codes.DISK, PARSER.parse(aError).get());

		assertSame(Codes.DISK, PARSER.parseCode("E-101").get());
		// "E-999" has valid syntax but is not among the listed codes, so the result is empty.
		assertFalse(PARSER.parseCode("E-999").isPresent());
		assertFalse(PARSER.parseCode("bad").isPresent());
		// Null input gives empty results instead of throwing.
		assertFalse(PARSER.parseCode(null).isPresent());
		assertFalse(PARSER.errorFor(null, "x").isPresent());
	}
}
