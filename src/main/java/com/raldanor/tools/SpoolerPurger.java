package com.raldanor.tools;

import com.raldanor.common.User;
import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.SpoolerObjectInputStream;
import com.raldanor.server.spoolers.SpoolerRepositoryUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 
 * This implements a tool to remove unnecessary data from spooler repository
 * files while preserving user-set metadata
 * 
 */
public class SpoolerPurger {
	private static Log itsLog = new ConsoleLoggerManager(ConsoleLoggerManager.INFO).getLog("SpoolerPurger");
	private final SpoolerFactory itsSpoolerFactory;

	public SpoolerPurger() {
		itsSpoolerFactory = new DefaultSpoolerFactory(null);
	}

	private void findSpoolers(final File spoolerDir, final File newSpoolerDir) {
		itsLog.info("Reading repository file from ("
				+ spoolerDir.getAbsolutePath()
				+ ") and writng them back to ("
				+ newSpoolerDir.getAbsolutePath() + ")");

		final DirectoryScanner scanner = SpoolerRepositoryUtils.createDirectoryScanner();
		final File[] files = scanner.scan(spoolerDir);
		itsLog.info("Found ("
				+ (files == null ? 0 : files.length)
				+ ") files to process");

		// A null or empty scan result is treated as no files to process.
		if (files != null && files.length > 0) {
			final long t = System.currentTimeMillis();
			createSpoolers(files, newSpoolerDir);
			itsLog.info("processing time: " + (System.currentTimeMillis() - t)
					+ " ms");
		} else {
			itsLog.info("Exiting since there are no files to process");
		}

	}

	private void createSpoolers(final File[] files, final File spoolerDir) {
		for (File file : files) {
			try {
				// We need to create a Spooler object to purge it
				final Spooler sp = createSpooler(file);

				// Only purged spoolers are written to the new directory, so skipped files get no
				// copy there.
				if (doPurge(sp)) {
					itsLog.info("File (" + file.getAbsolutePath()
							+ ") was purged");

					// Now write it back
					write(sp, spoolerDir);

					itsLog.info("File (" + file.getAbsolutePath()
							+ ") was re-written to ("
							+ spoolerDir.getAbsolutePath() + ") directory");
				} else {

					itsLog.info("Skipped purging for repository file (" + file
							+ ")");
				}
			} catch (final IOException ioe) {
				// I/O and class lookup failures are logged per file and the loop moves on. Any
				// other exception ends the whole run.
				itsLog.info(
						"I/O trouble with (" + file + ")",
						ioe);
			} catch (final ClassNotFoundException cnfe) {
				itsLog.info(
						"Class not found ?!?!?! Offending file ("
								+ file + ")",
						cnfe);
			}
		}
	}

	public static void purge(final Log log, final Spooler spooler,
			final File file) {
		// This replaces the shared static log, so every later message from this class, including
		// those of SpoolerPurger instances, goes to the given log.
		itsLog = log;

		itsLog.debug("BEGIN");

		if (doPurge(spooler)) {
			itsLog.debug("file (" + file.getAbsolutePath() + ") was purged");

			// Now write it back into the same file
			write(spooler, file, true);

			itsLog.debug("file (" + file.getAbsolutePath()
					+ ") was re-written back to same place");
		} else {
			itsLog.debug("skipped purging for repository file (" + file
					+ ")");
		}

		itsLog.debug("END");
	}

	/**
	 * Purge this spooler
	 * 
	 * @param spooler
	 *            the spooler object
	 * @return true if the spooler was purged
	 */
	private static boolean doPurge(final Spooler spooler) {

		boolean wasPurged = false;

		// The spooler is purged if its user has session settings
		final User user = spooler.getUser();
		// Purging only clears the user's session settings in memory, and nothing reaches disk
		// until the spooler is saved. A missing user or empty settings leaves the spooler as it
		// was and returns false.
		if (user != null) {
			if (!user.getSessionSettings().isEmpty()) {
				user.clearSessionSettings();
				wasPurged = true;
			}
		}

		return wasPurged;
	}

	/**
	 * from spooler returns the new file
	 * 
	 * @param spooler
	 *            the spooler object
	 * @param spoolerDir
	 *            the new spooler repository directory
	 */
	private static File getSpoolerFile(final Spooler spooler,
			final File spoolerDir) {

		final String baseDir = spooler.getBaseDir();
		// The target path is the working directory relative to the base dir. For example, base
		// /spool and working dir /spool/a/b give a/b under the new directory. The working
		// directory must lie below the base dir for this cut to be right.
		String name = spooler.getWorkingDirectory().getAbsolutePath();
		name = name.substring(baseDir.length() + 1);

		// Compose new path
		final File file = new File(spoolerDir, name);

		// A failed mkdirs only logs a warning; opening the file afterwards then fails and is
		// logged by write.
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				itsLog.warn(
						"Unable to create dir ("
								+ file.getParentFile() + ")");
			}
		}

		return file;
	}

	private void write(final Spooler spooler, final File spoolerDir) {
		write(spooler, spoolerDir, false);
	}

	/**
	 * Writes back the spooler modifying the location given by the spooler
	 * directory
	 * 
	 * @param spooler
	 *            the spooler
	 * @param spoolerDir
	 *            the new modified location
	 * @param useFile
	 *            true to use 'spoolerDir' as a real file, false otherwise
	 */
	private static void write(final Spooler spooler, final File spoolerDir,
			final boolean useFile) {

		ObjectOutputStream out = null;
		File file = spoolerDir;
		try {
			// With useFile the given file is overwritten in place. Otherwise the target is derived
			// from the spooler and the new directory.
			file = useFile ? spoolerDir : getSpoolerFile(spooler,
					spoolerDir);

			out = new ObjectOutputStream(new FileOutputStream(file));

			spooler.save(out);

		} catch (final IOException ioe) {
			// Write failures are logged here and not rethrown to the caller.
			itsLog.warn(
					"I/O trouble writing back file ("
							+ file.getAbsolutePath() + ")",
					ioe);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (final IOException ignore) {
					itsLog.debug(
							"I/O trouble closing file ObjectOutputStream for file ("
									+ file.getAbsolutePath() + ")",
							ignore);

				}
			}
		}
	}

	/**
	 * creates a spooler from the repository file
	 * 
	 * @param file
	 *            the file entry
	 * @return the spooler read from the file
	 * @throws IOException
	 *             if an I/O trouble occurs
	 * @throws ClassNotFoundException
	 *             if we were not able to lookup a class in the classpath
	 */
	private Spooler createSpooler(final File file)
			throws IOException, ClassNotFoundException {
		// The input stream is closed even when the factory throws.
		try (ObjectInputStream in = new SpoolerObjectInputStream(
				new FileInputStream(file))) {
			return itsSpoolerFactory.create(in);
		}
	}

	/**
	 * Main
	 * 
	 * @param args
	 *            the repository directory and the new repository directory
	 */
	public static void main(final String[] args) {
		// Exactly two arguments are required, the source repository and then the target directory.
		// Anything else prints usage and exits with status 1.
		if (args.length == 2) {
			// Initalize utilities: spoolers find their directories through them
			Utils.loadUtils(new ServerUtils(""));
			final SpoolerPurger purger = new SpoolerPurger();
			purger.findSpoolers(new File(args[0]), new File(args[1]));
		} else {
			System.err.println("Wrong input parameters");
			System.err.println("Usage: java "
					+ SpoolerPurger.class.getName()
					+ " repository_dir_path new_repository_dir_path");
			System.exit(1);
		}
	}
}
