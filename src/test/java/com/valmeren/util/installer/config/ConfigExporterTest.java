/*
 * Runs ConfigExporter against a temporary install folder and checks both outcomes of install.
 * After prepare, install leaves the existing AlertConfiguration.xml in place, copies it into the
 * backup's filesystem folder, writes LogConfiguration.xml and creates the Logs/Logger and
 * Logs/Alerts folders. With no backup directory, install returns false and sets an error message.
 * The install folder and its system property are set once for the class, before any ConfigExporter
 * exists.
 */
package com.valmeren.util.installer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cordys.bcp.installer.interfaces.IOperationContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigExporterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by both tests and never cleared, so files written by one test stay for the other.
	 */
	static File install;

	@BeforeClass
	public static void installDir() throws Exception {
		install = tmp.newFolder("install");
		// ConfigExporter takes its paths from the install directory when it is loaded
		System.setProperty("CORDYS_INSTALL_DIR", install.getPath());
	}

	/**
	 * Minimal operation context: it hands the exporter a fixed backup directory and records every
	 * logged message in order, so a test can check the first one.
	 */
	static class Context implements IOperationContext {
		final List<String> log = new ArrayList<String>();
		final String backup;

		Context(String backup) {
			this.backup = backup;
		}

		public String getBackupDirectory() {
			return backup;
		}

		public void log(String message) {
			log.add(message);
		}
	}

	/** An install backs up the existing alert configuration, writes the logger one and makes the log folders. */
	@Test
	public void exportsLogAndAlertConfiguration() throws Exception {
		Files.write(new File(install, "AlertConfiguration.xml").toPath(), "<old/>".getBytes("UTF-8"));
		File backup = tmp.newFolder("backup", "filesystem");
		// The context gets the parent backup folder, while the check below reads from its
		// filesystem child.
		Context context = new Context(backup.getParent());
		ConfigExporter exporter = new ConfigExporter();
		assertTrue(exporter.prepare(context, 0, 0));
		assertTrue(exporter.install(context, 0, 0));

		assertEquals("<old/>", new String(Files.readAllBytes(new File(backup, "AlertConfiguration.xml").toPath()), "UTF-8"));
		assertEquals("<old/>", new String(Files.readAllBytes(new File(install, "AlertConfiguration.xml").toPath()), "UTF-8"));
		String logger = new String(Files.readAllBytes(new File(install, "LogConfiguration.xml").toPath()), "UTF-8");
		assertTrue(logger, logger.contains("<log4j:configuration"));
		assertTrue(new File(install, "Logs/Logger").isDirectory());
		assertTrue(new File(install, "Logs/Alerts").isDirectory());
		assertTrue(context.log.toString(), context.log.get(0).startsWith("The file AlertConfiguration.xml"));
		// on Linux every user may write into the log folders (the chmod that does it is not waited for)
		if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1) {
			for (String folder : new String[] { "Logs/Logger", "Logs/Alerts" }) {
				Path path = new File(install, folder).toPath();
				// Polls up to 50 times at 100 ms, about five seconds, then asserts once more so a
				// timeout reports the permissions actually found.
				for (int i = 0; i < 50 && !PosixFilePermissions.toString(Files.getPosixFilePermissions(path)).equals("rwxrwxrwx"); i++)
					Thread.sleep(100);
				assertEquals(folder, "rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)));
			}
		}
	}

	/** Without prepare there is no backup folder: install fails and says why. */
	@Test
	public void installWithoutPrepareFails() throws Exception {
		Files.write(new File(install, "AlertConfiguration.xml").toPath(), "<old/>".getBytes("UTF-8"));
		// The null backup directory is what makes install fail here; prepare is skipped.
		Context context = new Context(null);
		ConfigExporter exporter = new ConfigExporter();
		assertFalse(exporter.install(context, 0, 0));
		assertTrue(exporter.getErrorMessage(), exporter.getErrorMessage().startsWith("Exception while creating the Logger/Alert configFile"));
	}
}
