/*
 * Installs a set of update files, then restarts the application, with every step logged to a
 * timestamped file named from system properties. main reads and checks each required property,
 * waits a fixed time, and moves each file from the source tree into the target tree. If no move
 * failed it deletes the source tree, sets the Linux start script executable, and finally runs the
 * restart command. All helpers share the log writer and the static moveFailed flag, which moveFile
 * sets and main reads.
 */
package com.norlanix.updater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <pre>
 * This program updates StockMarketEye. 
 * 
 * Properties:
 * -Dsme.update.log.dir=[log_dir_path] Required
 * -Dsme.update.restart.cmd="[cmd_line]" Required
 * -Dsme.update.move.from=[move_from_path] Required
 * -Dsme.update.move.to=[move_to_path] Required
 * -Dsme.update.delay.millis=5000 Millis Required (a fixed delay of 5000 is used)
 * 
 * The restart command is executed after the updater is complete. 
 * move.from is the location where the new SME files are located. 
 * move.to is the location where the new SME files get installed. The new
 * files replace the files to be modified. 
 * 
 * </pre>
 */
public class Update {

	public static final String PROP_RESTART_CMD = "sme.update.restart.cmd";
	public static final String PROP_MOVE_FROM = "sme.update.move.from";
	public static final String PROP_MOVE_TO = "sme.update.move.to";
	public static final String PROP_DELAY = "sme.update.delay.millis";
	public static final String PROP_LOG_DIR = "sme.update.log.dir";
	public static final long DELAY = 5000;
	/**
	 * Used only for the log file name; colons are avoided so the name is valid on every platform.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * Millisecond timestamp written before every log line by out.
	 */
	private static final SimpleDateFormat SDFTS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Set by moveFile on any failed rename; main then keeps moveFrom so its files are not lost.
	 */
	private static boolean moveFailed = false;
	
	public static void main(String[] argv) throws IOException {
		
		// Read with a null writer because the log file cannot exist until this directory is known.
		String logDirStr = validateProperty(PROP_LOG_DIR, null);
		File logDir = new File(logDirStr);
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(logDir, "update-" + SDF.format(new Date())));
		} catch (IOException e) {
			System.err.println("Can't create update log file!");
			e.printStackTrace();
			// Logging then becomes a no-op, since out skips a null writer.
			writer = null;
		}
		out(writer, PROP_LOG_DIR + "=" + logDir.getAbsolutePath());
		
		String restartCmd = validateProperty(PROP_RESTART_CMD, writer);
		String moveFromStr = validateProperty(PROP_MOVE_FROM, writer);
		File moveFrom = new File(moveFromStr);
		String moveToStr = validateProperty(PROP_MOVE_TO, writer);
		File moveTo = new File(moveToStr);
		String delayStr = validateProperty(PROP_DELAY, writer);
		// The value must still parse as a long, or Long.valueOf throws before any file is touched.
		long delay = Long.valueOf(delayStr);
		// The sleep always uses DELAY, whatever value was passed.
		delay = DELAY;
		delay(delay, writer);
		// Order matters. moveFrom is deleted only after every file was moved, the chmod runs after
		// StockMarketEye.sh is in moveTo, and the restart comes last.
		moveAllFiles(moveFrom, moveTo, writer);
		if (!moveFailed) {
			deleteMoveFrom(moveFrom, writer);
		}
		executeHacks(moveFrom, moveTo, writer);
		restartSME(restartCmd, writer);
		if (writer != null) {
			writer.flush();
			writer.close();
		}
		System.exit(0);
	}

	private static String validateProperty(String prop, FileWriter writer) throws IOException {
		String propVal = System.getProperty(prop);
		if (propVal == null) {
			System.err.println("Missing property: " + prop);
			// Exits with status 0 before anything is moved, so a missing property leaves both
			// trees unchanged.
			System.exit(0);
		}
		propVal = stripQuotes(propVal.trim());
		out(writer, prop + "=" + propVal);
		return propVal;
	}

	private static String stripQuotes(String val) {
		// For example the value "\"/opt/app\"" becomes /opt/app; an unquoted value is returned
		// unchanged.
		if (val.startsWith("\"") && val.endsWith("\"")) {
			val = val.substring(1, val.length() - 1);
		}
		return val;
	}

	private static void restartSME(String restartCmd, FileWriter writer) throws IOException {
		
		out(writer, "restartSME start");
		// Each ';' separates one argument, so "sh;run.sh;-x" runs sh with two arguments and no
		// shell parsing. The updater does not wait for the new process.
		String[] cmds = restartCmd.split(";");
		try {
			Runtime.getRuntime().exec(cmds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		out(writer, "restartSME end");
	}

	private static void deleteMoveFrom(File moveFrom, FileWriter writer) throws IOException {

		out(writer, "deleteMoveFrom start");
		boolean delete = deleteDirectory(moveFrom);
		if (!delete) {
			out(writer, "  Delete of " + moveFrom.getAbsolutePath() + " failed.");
		}
		out(writer, "deleteMoveFrom end");
	}

	private static void executeHacks(File moveFrom, File moveTo, FileWriter writer) throws IOException {

		out(writer, "executeHacks start");
		String os = System.getProperty("os.name");
		// Only systems whose name contains neither "windows" nor "mac os x" take this branch.
		if ((os.toLowerCase().indexOf("windows") == -1) && (os.toLowerCase().indexOf("mac os x") == -1)) {

			// Linux
			File smeSh = new File(moveTo, "StockMarketEye.sh");
			if (smeSh.exists()) {
				String[] cmd = { "chmod", "755", smeSh.getAbsolutePath() };
				out(writer, "  " + toString(cmd, " "));
				try {
					// Waits for chmod so that the script is executable before restartSME launches
					// anything.
					Runtime.getRuntime().exec(cmd).waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				out(writer, "  Linux script file (" + smeSh.getAbsolutePath() + ") does not exist!");
			}
		}
		out(writer, "executeHacks end");
	}

	private static void moveRecursive(File component, File moveFrom, File moveTo, FileWriter writer) throws IOException {

		String moveFromPath = moveFrom.getAbsolutePath();
		// Path relative to moveFrom: with moveFrom /tmp/new and component /tmp/new/lib/a.jar this
		// gives /lib/a.jar, which resolves to moveTo/lib/a.jar. For the root call it is empty and
		// maps to moveTo itself.
		String compPath = component.getAbsolutePath().substring(moveFromPath.length());
		File moveToFile = new File(moveTo, compPath);
		if (component.isDirectory()) {
			// mkdirs returns false when the directory already exists; that result is only logged.
			boolean ret = moveToFile.mkdirs();
			out(writer, "  Mkdir (" + ret + "): " + compPath);
			File[] files = component.listFiles();
			for (File c : files) {
				moveRecursive(c, moveFrom, moveTo, writer);
			}
		}
		else {
			out(writer, "  Moving component: " + compPath);
			moveFile(component, moveToFile, writer);
		}
	}
	
	private static void moveAllFiles(File moveFrom, File moveTo, FileWriter writer) throws IOException {

		out(writer, "moveAllFiles start");
		if (moveFrom.exists()) {
			moveRecursive(moveFrom, moveFrom, moveTo, writer);
		}
		out(writer, "moveAllFiles end");
	}	

	private static void moveFile(File moveFromFile, File moveToFile, FileWriter writer) throws IOException {

		// Create backup of existing moveToFile
		boolean exists = false;
		File tmpMoveToFile = null;
		if (moveToFile.exists()) {
			exists = true;
			// The existing file is renamed to a .bak sibling so it can be put back if the move
			// fails.
			tmpMoveToFile = new File(moveToFile.getAbsoluteFile() + ".bak");
			boolean val = moveToFile.renameTo(tmpMoveToFile);
			if (!val) {
				out(writer, "    Failed to rename " + moveToFile.getAbsolutePath() + " to " + tmpMoveToFile.getAbsolutePath()); 
			}
		}
		boolean ret = moveFromFile.renameTo(moveToFile);
		if (!ret) {
			out(writer, "    Failed to copy " + moveFromFile.getAbsolutePath() + " to " + moveToFile.getAbsoluteFile()); 
			moveFailed = true;
			if (exists) {
				// Restores the original file from its backup so the target is left as it was.
				tmpMoveToFile.renameTo(moveToFile);
			}
		}
		else {
			out(writer, "    Moved " + moveFromFile.getAbsolutePath() + " to " + moveToFile.getAbsolutePath()); 
			// Cleanup renamed file
			if (exists) {
				// The backup is needed only until the new file is in place.
				tmpMoveToFile.delete();
			}
		}
	}


	private static void delay(long delay, FileWriter writer) throws IOException {
		
		out(writer, "Delay start.");
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		out(writer, "Delay end.");
	}
	
	/**
	 * Deletes all files and subdirectories under path. Returns true if all deletions
	 * were successful. A failed deletion does not stop the remaining deletions.
	 */
	private static boolean deleteDirectoryContents(File path) {
		boolean ret = true;
		if (path.exists()) {
			File[] files = path.listFiles();
			for (File element : files) {
				if (element.isDirectory()) {
					// &= keeps deleting the remaining entries after a failure while still
					// reporting false.
					ret &= deleteDirectory(element);
				} else {
					ret &= element.delete();
				}
			}
		}
		return ret;
	}

	/**
	 * Deletes all files and subdirectories under path and then path itself.
	 * Returns true if everything was deleted.
	 */
	public static boolean deleteDirectory(File path) {
		// path itself is deleted only when every entry below it was deleted, because &&
		// short-circuits.
		return deleteDirectoryContents(path) && path.delete();
	}

	private static void out(FileWriter writer, String msg) throws IOException {

		if (writer != null) {
			writer.write("[");
			writer.write(SDFTS.format(new Date()));
			writer.write("]");
			writer.write(msg);
			writer.write("\n");
			// Flushes every line so the log is complete even when the program ends through
			// System.exit.
			writer.flush();
		}
	}

    public static <E> String toString(E[] ary, String separator){
        StringBuilder buf = new StringBuilder();
        for (E e:ary){
            buf.append(e);
            buf.append(separator);
        }
        if (buf.length()>0) {
        	// Removes the one trailing separator character: {"chmod","755","/x"} with " " gives
        	// "chmod 755 /x".
        	buf.deleteCharAt(buf.length()-1);
        }
        return buf.toString();
    }	
}
