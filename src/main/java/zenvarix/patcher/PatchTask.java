/*
 * Runs an update: each Download runs in turn on the calling thread, and then each patch jar in
 * download/ is applied in list order by extracting its entries into the install location. After
 * each patch the component's revision is updated in PatchStatus and the whole status is saved, so
 * patches applied before a failure stay recorded. Progress is shown on the given bar and label and
 * written to patches/PATCH-LOG.txt. A patch flagged restartRequired makes the task exit the JVM
 * after ok() once all patches have been applied.
 */
package zenvarix.patcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import zenvarix.Platform;
import zenvarix.launcher.Download;
import zenvarix.util.FileUtil;

public class PatchTask implements Runnable {
	private String installLocation = ".";
	private boolean done = false;
	static Pattern addOnPattern = Pattern.compile("(AddOn/[^/]*)/.*");
	private static File PATCH_LOG = new File("patches/PATCH-LOG.txt");
	private PrintStream patchLog;
	Vector<PatchInfo> patches;
	Vector<Download> downloads;
	private JProgressBar progressBar;
	private JLabel statusLabel;
	/**
	 * Set by applyPatch for any patch that carries the restartRequired flag.
	 */
	boolean restartRequired = false;
	
	public PatchTask(Vector<PatchInfo> patches, Vector<Download> downloads,  JProgressBar progressBar, JLabel statusLabel) {
		this.patches = patches;
		this.downloads = downloads;
		this.progressBar = progressBar;
		this.statusLabel = statusLabel;
	}
	        
	public void run() {
		try {
			progressBar.setVisible(true);
			progressBar.setMaximum(100);
                        
                        for (Download download : downloads) {
                            download.run();
                        }
			
			// Creates or truncates the log on every run; if the patches directory is missing, this
			// throws and is reported like any other failure.
			patchLog = new PrintStream(PATCH_LOG);
			
			for (PatchInfo patchInfo : patches) {
				applyPatch(patchInfo);
				                        
				// The component must already have an entry in the status map; if it does not, this
				// throws and ends the run.
				PatchStatus.getPatchStatuses().get(patchInfo.component).revision = patchInfo.revision;
                                
                                // save status so far
				PatchStatus.save(new Vector<PatchStatus>(PatchStatus.getPatchStatuses().values()));
			}
			
			progressBar.setString("UPDATES COMPLETE");
                        statusLabel.setText("");
			progressBar.setValue(progressBar.getMaximum());
			// Hook for subclasses, called before any restart prompt.
			ok();
			
			if (restartRequired) {
				JOptionPane.showMessageDialog(null, "Moviestorm needs to restart in order to finish applying updates.\nClick Okay to shut down Moviestorm and then you will need to restart it.", "Please restart Moviestorm!", JOptionPane.WARNING_MESSAGE);
				System.exit(0);
			}
			
		} catch (Throwable X) {
			// Any throwable stops the remaining patches; revisions already saved for earlier
			// patches remain on disk.
			progressBar.setString("UPDATES FAILED");
                        statusLabel.setText(X.getMessage());
			JOptionPane.showMessageDialog(null, X.getMessage(), "Updates Failed", JOptionPane.ERROR_MESSAGE);			
			if (patchLog != null) {
				patchLog.print("\n\nUPDATE FAILED:\n");
			}
			X.printStackTrace(Platform.log);
			if (patchLog != null) {
				X.printStackTrace(patchLog);
			}
		} finally {
			if (patchLog != null) {
				patchLog.close();
			}
		}
	}
	

	/** Called once the patches are all applied. */
	public void ok() {
	}

	/**
	 * The bar's maximum is the jar size in bytes and its value is the bytes consumed so far: for a
	 * 1000-byte jar with 400 bytes still available, the value is 600.
	 */
	private void applyPatch(PatchInfo patchInfo) throws IOException {
		File patchFile = new File("download", patchInfo.getPatchFilename());
		progressBar.setString("Applying patch " + patchInfo.component + " - " + patchInfo.revision);
		patchLog.print("\nApplying: " + patchFile.getName() + "\n");
		if (patchInfo.restartRequired) {
			restartRequired = true;
		}
		progressBar.setVisible(true);
		progressBar.setMaximum((int) patchFile.length());
		FileInputStream fileIn = new FileInputStream(patchFile);
		JarInputStream in = new JarInputStream(new BufferedInputStream(fileIn));
		int length = (int) patchFile.length();
		try {
			for (;;) {
				ZipEntry entry = in.getNextEntry();
				if (entry == null) {
					break;
				} else {
					String fileName = entry.getName();
					// Each entry name is resolved inside the install location through
					// FileUtil.fileInside.
					File file = FileUtil.fileInside(new File(installLocation), fileName);
					try {
						// The special DELETIONS entry lists one path per line; blank lines are
						// skipped.
						if (fileName.equals("DELETIONS")) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(in));
							for (;;) {
								// The loop stops when the reader reports no ready data or reaches
								// the end of the entry.
								if (!reader.ready()) {
									break;
								}
								String line = reader.readLine();
								if (line == null) {
									break;
								}
								line = line.trim();
								if (!line.equals("")) {
									statusLabel.setText("Removing " + line);
									patchLog.println("Removing " + line);
									File toBeDeleted = FileUtil.fileInside(new File(installLocation), line);
									// Directories are removed at once, while files are only marked
									// for deletion when the JVM exits.
									if (toBeDeleted.isDirectory()) {
										FileUtil.deleteDir(toBeDeleted);
									} else {
										toBeDeleted.deleteOnExit();
									}
								}
							}
						} else {
							if (entry.isDirectory()) {
								statusLabel.setText("Adding dir " + fileName);
								patchLog.println("Adding dir " + fileName);
								file.mkdir();
							} else {
								String action = file.exists() ? "Replacing " : "Adding ";
								statusLabel.setText(action + fileName);
								patchLog.println(action + fileName);
								// The old file is deleted and its parent directories are created
								// before the entry is copied in.
								file.delete();
								file.getParentFile().mkdirs();
								FileUtil.writeFile(file, in);
							}
						}
					} catch (Exception X) {
						progressBar.setString("FAILED TO APPLY PATCH");
						statusLabel.setText("FAILED: " + X.toString());
						patchLog.print("\n\nPROBLEM ENCOUNTERED DURING UPDATE:\n");
						X.printStackTrace(Platform.log);
						X.printStackTrace(patchLog);
						// Rethrowing ends this patch before its revision is recorded in run.
						throw X;
					}
					progressBar.setValue(length - fileIn.available());
				}
			}
		} finally {
			// Closing the jar stream also closes the file stream it wraps.
			in.close();
		}
	}
}
