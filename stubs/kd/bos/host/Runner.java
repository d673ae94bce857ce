// Stand-in of the host platform: the start. Reads a JSON script and plays the user: seeds rows
// into the store, opens forms and lists (or calls a public service method), performs the steps,
// and prints after each step what the views showed and the messages published; at the end, the
// stored rows that changed.
//   java kd.bos.host.Runner script.json
package kd.bos.host;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MessageQueue;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Runner {
    private final PrintStream out;
    private FormView current;
    /** The results of earlier calls kept by their step's "as" name. */
    private final Map<String, Object> results = new java.util.HashMap<>();

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner script.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Runner(System.out).run(JSON.parseObject(text));
    }

    public void run(JSONObject script) throws Exception {
        JSONObject context = script.getJSONObject("context");
        if (context != null) {
            kd.bos.context.RequestContext.get().setCurrUserId(context.getLongValue("userId"));
            kd.bos.context.RequestContext.get().setOrgId(context.getLongValue("orgId"));
        }
        JSONObject seed = script.getJSONObject("seed");
        if (seed != null) {
            for (String entity : seed.keySet()) {
                DataStore.get().seed(entity, seed.getJSONArray(entity));
            }
        }
        Map<String, Map<Object, String>> before = DataStore.get().snapshot();
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step.toJSONString());
            try {
                perform(step);
            } catch (Exception e) {
                out.println("  ! " + e);
            }
            for (String line : FormView.drainLog()) {
                out.println("  " + line);
            }
            for (String message : MessageQueue.drain()) {
                out.println("  [mq] " + message);
            }
        }
        out.println("store changes:");
        Map<String, Map<Object, String>> after = DataStore.get().snapshot();
        for (String entity : after.keySet()) {
            Map<Object, String> old = before.getOrDefault(entity, java.util.Collections.emptyMap());
            after.get(entity).forEach((id, row) -> {
                if (!Objects.equals(old.get(id), row)) {
                    out.println("  " + (old.containsKey(id) ? "changed " : "added ") + entity + " " + row);
                }
            });
            old.keySet().stream().filter(id -> !after.get(entity).containsKey(id))
                    .forEach(id -> out.println("  deleted " + entity + " " + id));
        }
    }

    private void perform(JSONObject step) throws Exception {
        int row = step.getIntValue("row");
        if (step.containsKey("open")) {
            current = FormView.open(parameter(step.getJSONObject("open")), step.getJSONObject("open").getBooleanValue("parent") ? current : null);
        } else if (step.containsKey("call")) {
            Object result = call(step.getString("call"), step.getJSONArray("args"), results, step.getBooleanValue("dateText"));
            if (step.containsKey("as")) {
                results.put(step.getString("as"), result);
            }
            out.println("  = " + JSON.toJSONString(Json.plainDeep(result), SerializerFeature.DisableCircularReferenceDetect));
        } else if (step.containsKey("set")) {
            current.focus(step.getString("set"), row);
            current.getModel().setValue(step.getString("set"), step.get("value"), row);
        } else if (step.containsKey("newRow")) {
            current.getModel().createNewEntryRow(step.getString("newRow"));
        } else if (step.containsKey("deleteRow")) {
            current.deleteRow(step.getString("deleteRow"), row);
        } else if (step.containsKey("f7")) {
            current.f7(step.getString("f7"), row, step.get("pick"));
        } else if (step.containsKey("click")) {
            current.click(step.getString("click"));
        } else if (step.containsKey("node")) {
            current.treeNodeClick(step.getString("node"), step.getString("id"));
        } else if (step.containsKey("itemClick")) {
            current.itemClick(step.getString("itemClick"));
        } else if (step.containsKey("hyperlink")) {
            current.hyperlink(step.getString("hyperlink"), row);
        } else if (step.containsKey("selectRows")) {
            current.selectRows(step.getString("selectRows"), step.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
        } else if (step.containsKey("selectCells")) {
            ((Spread) current.getControl(step.getString("selectCells"))).select(step.getString("sheet"),
                    step.getJSONArray("rows").toJavaList(Integer.class), step.getJSONArray("cols").toJavaList(Integer.class));
        } else if (step.containsKey("editCell")) {
            ((Spread) current.getControl(step.getString("editCell"))).edit(row, step.getIntValue("col"), step.get("value"));
        } else if (step.containsKey("spreadAction")) {
            ((Spread) current.getControl(step.getString("spreadAction"))).ask(step.getJSONObject("params"));
        } else if (step.containsKey("checkNodes")) {
            ((TreeView) current.getControl(step.getString("checkNodes"))).check(step.getJSONArray("ids").toJavaList(String.class));
        } else if (step.containsKey("inputFocus")) {
            ((kd.bos.form.field.TextEdit) current.getControl(step.getString("inputFocus"))).focus();
        } else if (step.containsKey("close")) {
            if (step.containsKey("data")) {
                current.returnDataToParent(typed(step.get("data")));
            }
            current.close();
        } else if (step.containsKey("child")) {
            current = current.getChildren().get(current.getChildren().size() - 1);
        } else if (step.containsKey("op")) {
            current.invokeOperation(step.getString("op"));
        } else if (step.containsKey("search")) {
            ((ListView) current).search(step.getObject("search", new TypeReference<Map<String, List<Map<String, List<Object>>>>>() {
            }));
        } else if (step.containsKey("filterColumn")) {
            ((ListView) current).filterColumn(step.getString("filterColumn"));
        } else if (step.containsKey("showBill")) {
            Object pk = step.get("showBill");
            current = ((ListView) current).showBill("new".equals(pk) ? null : pk);
        } else if (step.containsKey("nodeClick")) {
            ((ListView) current).clickNode(step.getString("nodeClick"));
        } else if (step.containsKey("answer")) {
            current.answer(step.getString("answer"));
        } else if (step.containsKey("select")) {
            ((ListView) current).select(step.getJSONArray("select"));
        } else if (step.containsKey("back")) {
            current = (FormView) current.getParentView();
            if (current instanceof ListView) {
                ((ListView) current).refresh();
            }
        } else if (step.containsKey("filter")) {
            current.filter(step.getString("filter"), step.getJSONArray("rows").toJavaList(kd.bos.entity.filter.SimpleFilterRow.class));
        } else if (step.containsKey("show")) {
            current.log("data " + current.dataJson());
        } else if (step.containsKey("import")) {
            ImportLogger logger = new ImportLogger();
            int saved = BatchImportPlugin.importRows(step.getString("import"), step.getJSONArray("rows"), logger).size();
            logger.getFailures().forEach(f -> out.println("  import failed " + f));
            out.println("  imported " + saved + " rows");
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        if (current != null && current.isClosed() && current.getParentView() != null) {
            current = (FormView) current.getParentView();
        }
    }

    /** Returned data as a dialog returns it: a value {"@type": class, ...} becomes an object of that class. */
    private static Object typed(Object v) throws ClassNotFoundException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("@type")) {
                return o.toJavaObject(Class.forName(o.getString("@type")));
            }
            for (String k : o.keySet()) {
                o.put(k, typed(o.get(k)));
            }
        }
        return v;
    }

    /** {"form": id, "pk": id, "params": {...}} or {"list": entity id, "params": {...}}. */
    private static FormShowParameter parameter(JSONObject open) {
        FormShowParameter p;
        if (open.containsKey("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(open.getString("list"));
            p = list;
        } else {
            BillShowParameter bill = FormView.billParameter(open.getString("form"));
            bill.setPkId(open.get("pk"));
            if (open.getBooleanValue("copy")) {
                bill.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            }
            if (open.getJSONObject("data") != null) {
                bill.getData().putAll(open.getJSONObject("data"));
            }
            p = bill;
        }
        if (open.getJSONObject("params") != null) {
            p.setCustomParams(open.getJSONObject("params"));
            p.getCustomParams().replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v)
                    : v instanceof List ? ((List<?>) v).stream().map(x -> x instanceof Integer ? Long.valueOf((Integer) x) : x)
                    .collect(java.util.stream.Collectors.toList()) : v);
        }
        return p;
    }

    /** Calls a public method, "package.Class.method", with arguments converted from JSON: on a new
     * instance when the method is not static. A filter is given as [field, compare, value].
     * An argument "$name" (or "$name.path", also inside an object) stands for an earlier result kept "as" name,
     * and an argument "$name" goes to the method as it is. With dateText, untyped dates stay yyyy-MM-dd text. */
    static Object call(String target, JSONArray args, Map<String, Object> results, boolean dateText) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        int count = args == null ? 0 : args.size();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count && m.getDeclaringClass() != Object.class) {
                Object[] values = new Object[count];
                Type[] types = m.getGenericParameterTypes();
                for (int i = 0; i < count; i++) {
                    Object arg = earlier(args.get(i), results);
                    values[i] = arg == null ? null : types[i] == Object.class ? arg
                            : args.get(i) instanceof String && m.getParameterTypes()[i].isInstance(arg) ? arg
                            : types[i].getTypeName().contains(QFilter.class.getName()) ? filters((JSONArray) arg)
                            : JSON.parseObject(JSON.toJSONString(arg, SerializerFeature.WriteMapNullValue,
                                    SerializerFeature.DisableCircularReferenceDetect), types[i], Feature.SupportNonPublicField);
                    if (types[i].getTypeName().contains("java.lang.Object>")) {
                        untyped(values[i], dateText);
                    }
                }
                try {
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance(), values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(target + " with " + count + " arguments");
    }

    private static Object earlier(Object arg, Map<String, Object> results) {
        if (arg instanceof String && ((String) arg).startsWith("$")) {
            String ref = ((String) arg).substring(1);
            int dot = ref.indexOf('.');
            Object value = results.get(dot < 0 ? ref : ref.substring(0, dot));
            return dot < 0 ? value : JSONPath.eval(value, "$" + ref.substring(dot));
        }
        if (arg instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            ((JSONObject) arg).forEach((k, v) -> copy.put(k, earlier(v, results)));
            return copy;
        }
        return arg;
    }

    private static List<QFilter> filters(JSONArray triples) {
        List<QFilter> list = new ArrayList<>();
        for (int i = 0; i < triples.size(); i++) {
            JSONArray t = triples.getJSONArray(i);
            list.add(new QFilter(t.getString(0), t.getString(1), t.get(2)));
        }
        return list;
    }

    /** Values of untyped map entries as the Java callers pass them: whole numbers (ids) as Long,
     * yyyy-MM-dd text as Date unless dateText. */
    @SuppressWarnings("unchecked")
    private static void untyped(Object v, boolean dateText) {
        if (v instanceof List) {
            ((List<Object>) v).forEach(x -> untyped(x, dateText));
        } else if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> x instanceof Integer ? Long.valueOf((Integer) x)
                    : x instanceof String && !dateText && ((String) x).matches("\\d{4}-\\d{2}-\\d{2}") ? Values.parseDate((String) x) : x);
        }
    }
}
