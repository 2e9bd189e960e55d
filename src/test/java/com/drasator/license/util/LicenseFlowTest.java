/*
 * Tests LicenseFlow, covering {name} substitution in messages and errors, the JSON round trip of
 * variables, prompts, license bytes and the terminated flag, and every Condition operator. It also
 * tests LicensePrompt.present: once in-process where nothing is asked, and once in a child JVM run
 * under script, which gives the child a pseudo-terminal and a scripted answer.
 */
package com.drasator.license.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Assume;
import org.junit.Test;

public class LicenseFlowTest {
	private static LicensePrompt keyPrompt() {
		// The prompt is asked only when product is non-empty, accepts digits only, and ends the
		// flow once the answer key is "0".
		return new LicensePrompt("key", "Key for {product} {edition}?")
				.regex("[0-9]+")
				.condition(new Condition("!=", "{product}", ""))
				.terminateCondition(new Condition("=", "{key}", "0"));
	}

	@Test
	public void variablesMessageAndError() {
		LicenseFlow aFlow = new LicenseFlow().variable("product", "Store").message("Welcome to {product}, {user}");
		// Placeholders with no variable, such as {user}, stay in the text unchanged.
		assertEquals("Welcome to Store, {user}", aFlow.message());
		// A flow with no message gives an empty string, not null.
		assertEquals("", new LicenseFlow().message());
		assertFalse(aFlow.hasError());
		aFlow.error("{product} expired");
		assertTrue(aFlow.hasError());
		assertEquals("Store expired", aFlow.error());
	}

	@Test
	public void jsonRoundTripWithPrompts() {
		LicenseFlow aFlow = new LicenseFlow().variable("product", "Store").variable("edition", "dev").prompt(keyPrompt()).terminated(true);

		LicenseFlow aRead = LicenseFlow.fromJson(aFlow.toJson());
		assertFalse(aRead.hasError());
		assertTrue(aRead.terminated());
		assertEquals(aFlow.variables(), aRead.variables());

		List<LicensePrompt> aPrompts = aRead.getPrompts();
		assertEquals(1, aPrompts.size());
		LicensePrompt aPrompt = aPrompts.get(0);
		assertEquals("key", aPrompt.name());
		assertEquals("Key for {product} {edition}?", aPrompt.text());
		assertEquals("[0-9]+", aPrompt.regex());
		// No type was set on the prompt, so after the round trip it reports String.
		assertSame(String.class, aPrompt.type());
		assertEquals(1, aPrompt.conditions().size());
		// Conditions are read back as objects that still evaluate; product is "Store" in the read
		// flow, so "!=" against "" holds.
		assertTrue(aPrompt.conditions().get(0).test(aRead));
		// Setting key to "0" after the round trip makes the terminate condition true, which shows
		// it reads variables at test time.
		aRead.variable("key", "0");
		assertTrue(aPrompt.terminateConditions().get(0).test(aRead));
	}

	@Test
	public void jsonRoundTripWithLicenseOrError() {
		LicenseFlow aRead = LicenseFlow.fromJson(new LicenseFlow().variable("a", "1").license(new byte[] { 1, 2, 3 }).message("done {a}").toJson());
		assertArrayEquals(new byte[] { 1, 2, 3 }, aRead.license());
		assertEquals("done 1", aRead.message());

		assertEquals("refused", LicenseFlow.fromJson(new LicenseFlow().error("refused").toJson()).error());
		// Input that is not JSON yields a flow carrying an error instead of throwing.
		assertTrue(LicenseFlow.fromJson("not json").hasError());
	}

	@Test
	public void conditionOperators() {
		LicenseFlow aFlow = new LicenseFlow().variable("v", "10").variable("name", " Alpha ");
		assertTrue(new Condition("=", "{v}", "10").test(aFlow));
		assertFalse(new Condition("!=", "{v}", "10").test(aFlow));
		// "=" ignores case: "abc" equals "ABC".
		assertTrue(new Condition("=", "abc", "ABC").test(aFlow));
		// The test expects " Alpha " to be trimmed and compared without case, so it starts with
		// "al" and ends with "PHA".
		assertTrue(new Condition("startsWith", "{name}", "al").test(aFlow));
		assertFalse(new Condition("notStartsWith", "{name}", "al").test(aFlow));
		assertTrue(new Condition("endsWith", "{name}", "PHA").test(aFlow));
		assertTrue(new Condition("notEndsWith", "{name}", "x").test(aFlow));
		// numeric when both sides are numbers, string order otherwise
		assertTrue(new Condition(">", "{v}", "9").test(aFlow));
		// "9x" is not a number, so the comparison is by string: "10" sorts before "9x" because '1'
		// < '9', making ">" false and "<" true.
		assertFalse(new Condition(">", "{v}", "9x").test(aFlow));
		assertTrue(new Condition("<", "{v}", "9x").test(aFlow));
		// Both sides are numbers here, so 10 and 10.0 compare as equal.
		assertTrue(new Condition(">=", "{v}", "10.0").test(aFlow));
		assertTrue(new Condition("<=", "b", "b").test(aFlow));
		// An unknown operator such as "~" evaluates to false.
		assertFalse(new Condition("~", "a", "a").test(aFlow));
	}

	@Test
	public void presentWithoutConsoleOrWithFailedConditionAsksNothing() {
		LicenseFlow aFlow = new LicenseFlow().variable("product", "Store");
		// With no console to ask on, present returns the same flow and sets neither key nor
		// terminated.
		assertSame(aFlow, keyPrompt().present(aFlow));
		assertEquals(null, aFlow.variable("key"));
		assertFalse(aFlow.terminated());
	}

	/** Run in a terminal by {@link #presentAsksOnTheConsoleUntilTheAnswerMatches}. */
	public static void main(String[] theArgs) {
		// This is the child process's entry point; the RESULT line is what the parent test
		// searches for.
		LicenseFlow aFlow = keyPrompt().present(new LicenseFlow().variable("product", "Store").variable("edition", "dev"));
		System.out.println("RESULT key=" + aFlow.variable("key") + " terminated=" + aFlow.terminated());
	}

	@Test
	public void presentAsksOnTheConsoleUntilTheAnswerMatches() throws Exception {
		// Skipped where the script utility is absent.
		Assume.assumeTrue(new File("/usr/bin/script").canExecute());
		String aJava = System.getProperty("java.home") + "/bin/java";
		String aCommand = aJava + " -cp " + System.getProperty("java.class.path") + " " + LicenseFlowTest.class.getName();
		// script runs the command in a pseudo-terminal (-q quiet, -e pass on the exit code, -c
		// command) and discards its typescript to /dev/null; stderr is merged so all text is read
		// from one stream.
		Process aProcess = new ProcessBuilder("/usr/bin/script", "-qec", aCommand, "/dev/null").redirectErrorStream(true).start();
		try (OutputStream aIn = aProcess.getOutputStream()) {
			// "abc" fails the regex and forces a repeat; "0" matches and also meets the terminate
			// condition.
			aIn.write("abc\n0\n".getBytes(StandardCharsets.UTF_8));
			aIn.flush();
			// If the child has not exited within 60 seconds, waitFor returns false and the test
			// fails.
			assertTrue(aProcess.waitFor(60, TimeUnit.SECONDS));
		}
		String aOutput = IOUtils.toString(aProcess.getInputStream(), StandardCharsets.UTF_8);
		assertTrue(aOutput, aOutput.contains("Key for Store dev?"));
		assertTrue(aOutput, aOutput.contains("Invalid input; must match regex [0-9]+"));
		assertTrue(aOutput, aOutput.contains("RESULT key=0 terminated=true"));
	}
}
