package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the spread control: how many sheets one insert adds, and the client method that
 * carries out each sheet action.
 */
public class SpreadConstants {
    /**
     * Sheet action to the client method that carries it out.
     */
    private static final Map<String, String> ACTION_MAPPINGS = new HashMap<>();

    static {
        ACTION_MAPPINGS.put("insertSheet", "addSheets");
        ACTION_MAPPINGS.put("deleteSheet", "removeSheets");
        ACTION_MAPPINGS.put("hideSheet", "setSheetsVisible");
    }

    public static int getDefaultAddSheetCount() {
        return 1;
    }

    /**
     * The shared map itself is returned, so a change by one caller is seen by all.
     */
    public static Map<String, String> getActionMappings() {
        return ACTION_MAPPINGS;
    }
}
