/*
 * Runs the updater's main class in a child JVM, configured only through -D system properties, then
 * checks the file system afterwards: that staged files replace installed ones, that the staging
 * folder goes or stays, that the restart command runs, and what the log holds. Each test gets
 * fresh folders from the TemporaryFolder rule, so tests share no state.
 */
package com.norlanix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the child's command line: the java binary of the running JVM, one -D option per
	 * "key=value" argument, and a classpath that is the location Update was loaded from, so the
	 * child runs the same compiled classes.
	 */
	private Process start(String... props) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		for (String p : props) {
			cmd.add("-D" + p);
		}
		cmd.add("-cp");
		cmd.add(Update.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		cmd.add(Update.class.getName());
		// Standard output is discarded, but standard error stays a pipe, so a test can read what
		// the updater reports there.
		return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static void write(File f, String text) throws IOException {
		// Creates missing parent folders, so nested paths such as lib/a.jar can be written
		// directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void appliesUpdateAndRestarts() throws Exception {
		File from = tmp.newFolder("staging");
		File to = tmp.newFolder("install");
		File logs = tmp.newFolder("logs");
		File marker = new File(tmp.getRoot(), "restarted");
		write(new File(from, "lib/a.jar"), "new jar");
		write(new File(from, "config.txt"), "new config");
		write(new File(from, "StockMarketEye.sh"), "#!/bin/sh");
		write(new File(to, "config.txt"), "old config");

		// The restart command creates the marker file, which is how the test learns that a restart
		// happened.
		Process p = start("sme.update.log.dir=" + logs, "sme.update.restart.cmd=touch;" + marker,
				"sme.update.move.from=" + from, "sme.update.move.to=" + to, "sme.update.delay.millis=5000");
		// The updater is expected to exit with status 0.
		assertEquals(0, p.waitFor());

		assertEquals("new jar", read(new File(to, "lib/a.jar")));
		assertEquals("new config", read(new File(to, "config.txt")));
		// A replaced file must leave no .bak copy behind.
		assertFalse(new File(to, "config.txt.bak").exists());
		assertFalse(from.exists());
		// The restart command is started without waiting for it.
		for (int i = 0; i < 50 && !marker.exists(); i++) {
			// Polls up to 50 times at 100 ms, so the restart gets about five seconds to create the
			// marker.
			Thread.sleep(100);
		}
		assertTrue(marker.exists());
		// The script was written with default permissions, so this checks that the updater made it
		// executable.
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(new File(to, "StockMarketEye.sh").toPath())));
		File[] logFiles = logs.listFiles();
		// Exactly one log file is expected, with a name starting "update-".
		assertEquals(1, logFiles.length);
		assertTrue(logFiles[0].getName().startsWith("update-"));
		String log = read(logFiles[0]);
		assertTrue(log.contains("moveAllFiles start"));
		assertTrue(log.contains("Moved " + new File(from, "config.txt").getAbsolutePath()));
		assertTrue(log.contains("restartSME end"));
	}

	@Test
	public void keepsStagingWhenAFileFailsToMove() throws Exception {
		File from = tmp.newFolder("staging");
		File to = tmp.newFolder("install");
		File logs = tmp.newFolder("logs");
		write(new File(from, "lib/a.jar"), "new jar");
		write(new File(from, "config.txt"), "new config");
		// A file where the update has a folder: lib/a.jar can't be renamed into it.
		write(new File(to, "lib"), "old file");

		// A restart command that does nothing, since this test only checks the moved files.
		Process p = start("sme.update.log.dir=" + logs, "sme.update.restart.cmd=true",
				"sme.update.move.from=" + from, "sme.update.move.to=" + to, "sme.update.delay.millis=5000");
		assertEquals(0, p.waitFor());

		// The config file still moves although lib/a.jar fails, and the unmoved jar keeps the
		// staging folder.
		assertEquals("new config", read(new File(to, "config.txt")));
		assertEquals("new jar", read(new File(from, "lib/a.jar")));
	}

	@Test
	public void reportsMissingProperty() throws Exception {
		File from = tmp.newFolder("staging");
		File to = tmp.newFolder("install");
		write(new File(from, "a.txt"), "new");

		Process p = start("sme.update.restart.cmd=true", "sme.update.move.from=" + from,
				"sme.update.move.to=" + to, "sme.update.delay.millis=5000");
		// Standard error is read to its end before waiting, so the child can't block on a full
		// pipe.
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());

		assertTrue(err.contains("Missing property: sme.update.log.dir"));
		// Without the log folder nothing is moved, yet the exit status is still 0.
		assertTrue(new File(from, "a.txt").exists());
		assertFalse(new File(to, "a.txt").exists());
	}
}
