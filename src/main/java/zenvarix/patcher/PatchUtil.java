package zenvarix.patcher;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class PatchUtil {

    /**
     * Returns those of the patches, in their order, whose component has a status and a lower revision.
     */
    public static Vector<PatchInfo> getApplicablePatches(Vector<PatchInfo> available) throws IOException {
        Map<String, PatchStatus> statuses = PatchStatus.getPatchStatuses();
        Vector<PatchInfo> applicable = new Vector<PatchInfo>();
        for (PatchInfo patch : available) {
            PatchStatus status = statuses.get(patch.component);
            if (status != null && patch.revision > status.getRevision()) {
                applicable.add(patch);
            }
        }
        return applicable;
    }
}
