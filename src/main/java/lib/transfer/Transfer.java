/*
 * Stores one database row per download, keyed by a source id and target id pair and unique on its
 * destination URI. Each row holds both URIs, byte counters, an error message and the state as a
 * TransferStates ordinal. It also keeps the source and target objects as JSON with their class
 * names, so they can be rebuilt later to resume the download. Static helpers query rows by id
 * pair, destination, state or unfinished progress, and delete them by state or destination.
 */
package lib.transfer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table
public class Transfer extends SugarRecord {


    @Ignore
    static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Unique
    public String uriDestination;
    public String uriSource;
    public String sourceId;

    public String name;
    public String headers;
    public String targetId;
    public String mimeType;
    public String errorMsg;

    /**
     * Creation time in milliseconds, the second sort key in getAll.
     */
    public long added = Calendar.getInstance().getTimeInMillis();
    public long bytesWritten;
    public long bytesTotal;

    /**
     * Stored as an ordinal, so reordering TransferStates changes the meaning of saved rows.
     */
    public int state = TransferStates.QUEUED.ordinal();
    public String transferSourceJson;
    public String transferTargetJson;
    public String transferDestinationClass;
    public String transferSourceClass;

    public String getTransferSourceJson(TransferSource source){
        return gson.toJson(source);
    }

    public String getTransferTargetJson(TransferTarget target){
        return gson.toJson(target);
    }

    /**
     * Rebuilds the source from its saved JSON and class name; if the class can no longer be found,
     * it returns null.
     */
    public TransferSource getTransferSource() {
        try {
            return (TransferSource) gson.fromJson(this.transferSourceJson,Class.forName(transferSourceClass));
        } catch (ClassNotFoundException ignored) {
        }
        return null;
    }
    public TransferTarget getTransferTarget() {
        try {
            return (TransferTarget) gson.fromJson(this.transferTargetJson,Class.forName(transferDestinationClass));
        } catch (ClassNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Headers are saved as a JSON object; a value that fails to parse gives an empty map.
     */
    public Map<String,String> getHeadersMap(){
        Map<String, String> headers;
        final Gson gson = new Gson();
        try {
            headers = gson.fromJson(this.headers, Map.class);
        } catch (Exception ex) {
            headers = new HashMap<>();
        }
        return headers;
    }
    public static Transfer get(String sourceId,String targetId) {
        return Select.from(Transfer.class).where("SOURCE_ID = ? AND TARGET_ID = ?", new String[]{sourceId, targetId}).first();
    }
    public static boolean exists(String sourceId,String targetId) {
        return !find(Transfer.class, "SOURCE_ID = ? AND TARGET_ID = ?", sourceId,targetId).isEmpty();
    }
    public static Transfer getByFilePath(String filePath) {
        return Select.from(Transfer.class).where("URI_DESTINATION = ?", new String[]{filePath}).first();
    }
    public static List<Transfer> getByState(TransferStates state) {
        return Select.from(Transfer.class).where("STATE = " + state.ordinal()).list();
    }
    /**
     * Pending means not fully written, or with the total still unknown, whatever the state: 500 of
     * 1000 bytes counts, and so does 0 of 0.
     */
    public static List<Transfer> getAllPending() {
        return Transfer.find(
                Transfer.class, "BYTES_WRITTEN < BYTES_TOTAL OR 0 = BYTES_TOTAL"
        );
    }
    public static List<Transfer> getAll() {
        // Sorted by state ordinal first, then by time added within each state.
        return Select.from(Transfer.class).orderBy("STATE, ADDED").list();
    }
    public static void delete(TransferStates state) {
        Transfer.deleteAll(Transfer.class, "STATE = ? ", state.ordinal()+"");
    }
    public static void delete(String filePath) {
        Transfer.deleteAll(Transfer.class, "URI_DESTINATION = ? ", filePath);
    }
}
