// Stand-in of the host platform: the log of an import; a row logged and then failed is reported
// as a failure of that row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> failures = new ArrayList<>();
    private String last;

    public ImportLogger log(int row, String message) {
        last = "row " + row + ": " + message;
        return this;
    }

    public void fail() {
        failures.add(last);
    }

    public List<String> getFailures() {
        return failures;
    }
}
