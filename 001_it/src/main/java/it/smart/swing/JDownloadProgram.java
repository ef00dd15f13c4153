/*
 * Checks for a newer program installer, first on the update server and then in the local installer
 * folder, and offers to install the highest build found. Build numbers come from installer file
 * names through getAppInfo and are compared with the running build. The chosen exe is downloaded
 * if needed, and install runs it and ends the program. When nothing newer exists, the user may
 * fall back to the given update action.
 */
package it.smart.swing;

import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.updater.Updater;
import it.smart.swing.util.JException;
import it.smart.swing.util.LResAction;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * JDownloadProgram.<br>
 * Automatic Download new Version of program.<br>
 */
public class JDownloadProgram {


	/**
	 * downloadProgram
	 */
	static void downloadProgram(Component parent,LResAction ACT_UPD) {
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
		monitor.setCurrent(LRes.getString("ACT_UPD_PROGRAM.LABEL"));
		try {
			Updater u = new Updater();

			boolean updateLocal = false;
			String dirToUpdate = "installer";
			u.testServerFileList(dirToUpdate, "");
			int n = u.fileToUpdate.size();

			Object[] arguments = null;
			String fileName = null;
			String buildN = ARes.getBuildN();
			for (Iterator serverIt = u.fileToUpdate.keySet().iterator(); serverIt.hasNext();) {
				String fileN = (String) serverIt.next();
				String[] arg = getAppInfo(fileN);
				String b = arg[1];
				// buildN is raised to each newer build, so the loop keeps only the highest; a
				// build part that is not a number throws and ends in the exception dialog.
				if (Integer.parseInt(b) > Integer.parseInt(buildN)) {
					arguments = arg;
					buildN = b;
					fileName = arg[2];
				}
			}
			File exeFile = null;
			if (arguments != null && fileName != null) {
				exeFile = new File(fileName);
				// The second server listing narrows the list to the chosen file, so only that file
				// is downloaded.
				u.clearList();
				u.testServerFileList(dirToUpdate, exeFile.getName());
			}

			ProgressUtil.stopMonitor(monitor);
			List exeList = FileUtil.getFileList(dirToUpdate, "exe");
			for (Iterator itf = exeList.iterator(); itf.hasNext();) {
				File f = (File) itf.next();
				String fileN = f.getName();
				String[] arg = getAppInfo(fileN);
				String b = arg[1];
				// A local installer replaces the server's choice only with a strictly higher
				// build, and then needs no download.
				if (Integer.parseInt(b) > Integer.parseInt(buildN)) {
					arguments = arg;
					buildN = b;
					fileName = dirToUpdate + "/" + arg[2];
					updateLocal = true;
					exeFile = new File(fileName);
				}
			}
			if (arguments == null) {
				n = JOptionPane.showConfirmDialog(parent, LRes.getString("UPD_PROGRAM_NOTFOUND"), ARes.getApplicationName(), JOptionPane.YES_NO_OPTION);
				if (n != JOptionPane.YES_OPTION)
					return;
				ACT_UPD.doClick(parent);
				return;
			}
			String text = MessageFormat.format(LRes.getString("UPD_PROGRAM_FOUND"), arguments);
			n = JOptionPane.showConfirmDialog(parent, text, ARes.getApplicationName(), JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION) {
				boolean ok = false;
				if (updateLocal) {
					ok = true;
				} else {
					ok = u.downloadUpdates(parent);
				}
				// When the download reports failure, the file is deleted instead of run.
				if (exeFile != null && exeFile.exists()) {
					if (ok) {

						install(exeFile);
						return;
					}
					exeFile.delete();
				}
			}

		} catch (Exception x) {
			ProgressUtil.stopMonitor(monitor); //fermo il monitor
			JException.showException(x);
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
	}

	/**
	 * @param exeFile
	 * @throws IOException 
	 */
	private static void install(File exeFile) throws IOException {
		String abs = exeFile.getAbsolutePath();
		// Run the installer and close program

		Runtime.getRuntime().exec(new String[] { abs });
		// The program exits without waiting for the installer process.
		System.exit(0);

	}

	/**
	 * @param fileName
	 * @return
	 */
	private static String[] getAppInfo(String fileName) {
		// Names that are not exe files get build 0, so they never beat a running build of 0 or
		// more.
		if (!fileName.endsWith(".exe")) {
			String[] arguments = new String[] { "0", "0", "0" };
			return arguments;
		}
		int index = fileName.lastIndexOf(".");
		String version = fileName.substring(0, index);
		if (version.endsWith("_jre"))
			version = version.substring(0, version.length() - "_jre".length());
		// App_1.2_345.exe and App_1.2_345_jre.exe both give version 1.2, build 345 and the full
		// name; version is cut from fileName with the same index, since the trimmed name is its
		// prefix.
		index = version.lastIndexOf("_");
		String buildN = version.substring(index + 1);
		version = fileName.substring(0, index);
		index = version.lastIndexOf("_");
		version = version.substring(index + 1);
		String[] arguments = new String[] { version, buildN, fileName };
		return arguments;
	}

}
