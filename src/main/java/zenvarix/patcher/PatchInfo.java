/*
 * Describes one patch (component, revision, byte length, and restart and compulsory flags) and
 * derives its jar name and its URLs under PATCHROOT_URL. The static methods build PatchInfo lists
 * from XML with XStream, either from the remote patch list, optionally tagged with a user name, or
 * from the local patches/patch-info.xml, and both lists are sorted by ascending revision.
 */
package zenvarix.patcher;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Vector;

import zenvarix.launcher.Launcher;

/**
 * Ordering uses only the revision, so a sorted list mixes components; equal revisions compare as 0
 * and keep their input order under Collections.sort.
 */
public class PatchInfo implements Comparable<PatchInfo> {
	public String component;
	public long revision;
	public long length;
	public boolean restartRequired = false;
        public boolean compulsory = false;
	
	public PatchInfo(String component, long revision, long length) {
		
		this.component = component;
		this.revision = revision;
		this.length = length;
	}


	/**
	 * Explicit comparisons avoid the overflow that casting a long difference to int could cause.
	 */
	public int compareTo(PatchInfo o) {
		return (revision < o.revision ? -1 : (revision == o.revision ? 0 : 1));
	}

	/**
	 * Example: component "core" at revision 12 gives "patch-core-12.jar".
	 */
	public String getPatchFilename() {
		return "patch-" + component + "-" + revision + ".jar";
	}


	public URL getReleaseNotesURL() throws IOException {
		return new URL(PATCHROOT_URL+ "/release-notes-" + component + "-" + revision + ".html");
	}

	public URL getPatchURL() throws IOException {
		return new URL(PATCHROOT_URL + "/" + getPatchFilename());
	}

	/**
	 * Only a 2-second read timeout is set; each line is rejoined with "\n" and decoded with the
	 * platform default charset.
	 */
	public String getReleaseNotes() throws IOException {
		URL url = getReleaseNotesURL();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setReadTimeout(2000);
		StringBuffer responseBuffer = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try {
			String line = null;
			while ((line = in.readLine()) != null) {
				responseBuffer.append(line);
				responseBuffer.append("\n");
			}

		} finally {
			in.close();
		}
		return responseBuffer.toString();
	}
        
    /**
     * Read from Launcher.properties when the class loads, so those properties must be filled
     * before PatchInfo is first used; PATCHLIST_URL's default is built from this value, which is
     * why it is declared first.
     */
    protected static String PATCHROOT_URL = Launcher.properties.getProperty("patch.URL", "http://www.launcher-site.example/download/patches");
    private static String PATCHLIST_URL = Launcher.properties.getProperty("patch-info.URL", PATCHROOT_URL + "/patch-info.xml");
    private static String PATCHLIST_FILE = "patches/patch-info.xml";

	@SuppressWarnings("unchecked")
	public static Vector<PatchInfo> getAvailablePatches(String username) throws IOException {

		// The user name is URL-encoded as UTF-8; a null name leaves off the query string.
		URL url = new URL(
                    (username != null) ? 
                        PATCHLIST_URL + "?user=" + URLEncoder.encode(username, "UTF-8")
                    : 
                        PATCHLIST_URL
                   );
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setReadTimeout(2000);
		StringBuffer xmlResponseBuffer = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try {
			String line = null;
			while ((line = in.readLine()) != null) {
				// Lines are joined without separators, which is enough for XStream to parse the
				// XML.
				xmlResponseBuffer.append(line);
			}
		} finally {
			in.close();
		}

		String xmlResponse = xmlResponseBuffer.toString();

		XStream xstream = createXStream();

		// The XML root must deserialize to a Vector, or the cast fails.
		Vector<PatchInfo> availablePatches = (Vector<PatchInfo>) xstream.fromXML(xmlResponse);
		Collections.sort(availablePatches);
		return availablePatches;

	}

	@SuppressWarnings("unchecked")
	public static Vector<PatchInfo> getLocallyAvailablePatches() throws IOException {
		File patchListFile = new File(PATCHLIST_FILE);
		// A missing local list yields an empty vector, not an error.
		if (!patchListFile.exists()) {
			return new Vector<PatchInfo>();
		}
		FileInputStream in = new FileInputStream(patchListFile);

		try {
			XStream xstream = createXStream();
			@SuppressWarnings("unchecked")
			Vector<PatchInfo> availablePatches = (Vector<PatchInfo>) xstream.fromXML(in);
			Collections.sort(availablePatches);
			return availablePatches;
		} finally {
			in.close();
		}

	}

	public static XStream createXStream() {
                XStream xstream = new XStream();
		// PatchInfo is explicitly added to the types XStream's default security allows, and the
		// "patch" alias maps the XML element name to it.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] { PatchInfo.class });
		xstream.alias("patch", PatchInfo.class);
		return xstream;
	}

}
