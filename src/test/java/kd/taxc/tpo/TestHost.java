package kd.taxc.tpo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Opens forms and lists through the stand-in host, as the runner does. */
public final class TestHost {
    private TestHost() {
    }

    private static JSONObject script(String path) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** An empty store with the seed rows of a runner script (a path from the project root). */
    public static void seedScript(String path) throws Exception {
        // The store is reset and the shown lines drained first, so no rows or messages of an
        // earlier test leak in.
        DataStore.reset();
        FormView.drainLog();
        JSONObject seed = script(path).getJSONObject("seed");
        for (String entity : seed.keySet()) {
            // Seed keys are entity names, each with its array of rows.
            DataStore.get().seed(entity, seed.getJSONArray(entity));
        }
    }

    /** Whether the view showed a line containing the text. */
    public static boolean shows(FormView view, String text) {
        return view.getShown().stream().anyMatch(l -> l.contains(text));
    }

    /** Adds a row to a form's entry and sets its fields (a JSON object), in order. */
    public static void row(FormView bill, String entry, String fields) {
        int row = bill.getModel().createNewEntryRow(entry);
        // The row index is taken once, so every field lands on the new row.
        JSON.parseObject(fields).forEach((k, v) -> bill.getModel().setValue(k, v, row));
    }

    /** What the runner prints for a script (a path from the project root) from an empty store, in which no step failed. */
    public static String playClean(String path) throws Exception {
        DataStore.reset();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The stream autoflushes in UTF-8 and is decoded as UTF-8 below, so Chinese messages
        // compare as text.
        new kd.bos.host.Runner(new java.io.PrintStream(out, true, "UTF-8")).run(script(path));
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // A line starting "  ! " marks a failed step, and the whole output becomes the failure
        // message.
        org.junit.Assert.assertFalse(text, text.contains("\n  ! "));
        return text;
    }

    public static void assertShows(String text, String... lines) {
        for (String line : lines) {
            // The message carries the missing line and the full output.
            org.junit.Assert.assertTrue(line + " in\n" + text, text.contains(line));
        }
    }

    public static void seed(String entity, String rows) {
        DataStore.get().seed(entity, JSON.parseArray(rows));
    }

    public static FormView open(String formId, Object pk, Map<String, Object> params) {
        BillShowParameter p = FormView.billParameter(formId);
        p.setPkId(pk);
        p.setCustomParams(params);
        return FormView.open(p, null);
    }

    public static ListView openList(String entity, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setCustomParams(params);
        return (ListView) FormView.open(p, null);
    }
}
