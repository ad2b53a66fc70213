package zenvarix.patcher;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stores upto-date patch info, including component names and revisions of all components.
 */
public class PatchStatus {
    String component;
    long revision;
    public PatchStatus(String component, long revision) {
        this.component = component;
        this.revision = revision;
    }

    public long getRevision() {
    	return revision;
    }

    private static File STATUS_FILE = new File("patches/status.xml");

    
    /**
     * Cached for the rest of the process after the first load, and returned directly, so callers
     * that edit entries edit the cache. clear() forces a reload.
     */
    private static Map<String, PatchStatus> patchStatuses;

    /**
     * Returns a map of component name to PatchStatus objects
     */
    public static Map<String, PatchStatus> getPatchStatuses() throws IOException {
        if (patchStatuses != null) {
            return patchStatuses;
        }
        // With no status file, revisions come only from the AddOn folders.
        if (!STATUS_FILE.exists()) {
            patchStatuses = new HashMap<String, PatchStatus>();
            readAddOnRevisions(createXStream());
            return patchStatuses;
        }
        FileReader in = new FileReader(STATUS_FILE);
        try {
            XStream xstream = createXStream();
            patchStatuses = new HashMap<String, PatchStatus>();
             // read in all the manually updatable addOn revisions
             readAddOnRevisions(xstream);
             // Add-on revisions are loaded first. Entries from the status file then only ever
             // raise a revision, never lower it, and add any components not yet seen.
             @SuppressWarnings("unchecked") 
             Vector<PatchStatus> statusList = (Vector<PatchStatus>) xstream.fromXML(in);
             for (PatchStatus status : statusList) {
                 PatchStatus existingPatch = patchStatuses.get(status.component);
                 if (existingPatch != null) {
                     if (status.revision > existingPatch.revision) {
                         existingPatch.revision = status.revision;
                     }
                 } else {
                     patchStatuses.put(status.component, status);
                 }
             }

            return patchStatuses;
        } finally {
            in.close();
        }
    }

    public static void clear() {
        patchStatuses = null;
    }

    /**
     * Overwrites the whole status file with the given list. The cached map is left untouched.
     */
    public static void save(Vector<PatchStatus> patchStatuses) throws IOException {
    	FileWriter out = new FileWriter(STATUS_FILE);
        try {
            XStream xstream = createXStream();
	        xstream.toXML(patchStatuses, out);
        } finally {
            out.close();
        }
    }

    public static XStream createXStream() {
        XStream xstream = new XStream();
        // Both status.xml and each add-on's version.xml are read with this <patch> alias.
        xstream.alias("patch", PatchStatus.class);
        return xstream;
    }

    /**
     * Looks in the directories under AddOn.  If a non hidden directory exists, it is treated as an AddOn.  If it has an "AddOn/
     * ____/version.xml" file then this is used to obtain the revision number, If the file isn't there, then it is treated as a revision 0
     * addOn.
     */
    private static void readAddOnRevisions(XStream xstream) throws IOException {
        File addOnRootDir = new File("AddOn");
        File[] addOnDirs = addOnRootDir.listFiles(new AddOnDirectoryFilter());
        // listFiles returns null when AddOn is missing or cannot be listed.
        if (addOnDirs == null) {
            return; // no AddOn folder yet
        }
        for (File addOnDir : addOnDirs) {
            // check for a revision file within this
            PatchStatus status = null;
            // The component field inside version.xml, not the folder name, becomes the map key.
            String revisionFilePath = addOnDir.getPath()+"/version.xml";
            File revisionFile = new File(revisionFilePath);
            if (!revisionFile.exists()) {
                // With no version.xml, the folder name is used at revision 0.
                status = new PatchStatus(addOnDir.getName(), 0);
            } else {
                // else load it using xstream
                FileReader reader = null;
                try {
                    reader = new FileReader(revisionFile);
                    status = (PatchStatus) xstream.fromXML(reader);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }               
            }
            // add it to the patchStatuses list
            if (status != null) {
                patchStatuses.put(status.component, status);
            }
        }
    }
    
    private static class AddOnDirectoryFilter implements FileFilter {
        public boolean accept(File pathname) {
            if (!pathname.isDirectory()) {
                return false;
            }
            if (pathname.getName().startsWith(".")) {
                // hidden dirs can be ignored
                return false;
            }
            return true;
        }
        
    }

}
