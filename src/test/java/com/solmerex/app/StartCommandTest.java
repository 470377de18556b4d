/*
 * Calls AppHost.Run directly rather than main, so no System.exit ends the test JVM; the calls file
 * property is set and System.out is captured around the run.
 */
package com.solmerex.app;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The README's start command, fed one call from a file. */
@RunWith(SharedHessianRunner.class)
public class StartCommandTest {

	@Test
	public void printsWhatTheTestPagesCallbackReceives() throws Exception {
		File calls = File.createTempFile("calls", ".txt");
		FileOutputStream out = new FileOutputStream(calls);
		out.write("XrCallIndexTestPlugin|tester::secret|com.solmerex.app.xldzxr.srcprog.XrIndexTestActivity\n".getBytes("UTF-8"));
		out.close();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("apphost.calls", calls.getPath());
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new AppHost.Run().run();
		} finally {
			// Restored in finally, so a failing run leaves behind neither the captured output, nor
			// the property, nor the temp file for later tests.
			System.setOut(console);
			System.clearProperty("apphost.calls");
			calls.delete();
		}
		// The leading newline makes the match a whole printed line, since the MainActivity shows
		// line is printed first.
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("\nOK dafafsfsdfsfdsf\n"));
	}
}
