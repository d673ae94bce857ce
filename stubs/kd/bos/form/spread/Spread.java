// Stand-in of the host platform: a spread control. A renderer is not rebuilt: the control records
// what the plug-ins send it and keeps the workbook JSON they load (an empty workbook shows one
// empty sheet, "Sheet1"), with the values and back colours they write; a loaded workbook selects
// its first cell, as the client does. Asked for its JSON, it
// answers by calling the form's plug-in method named in "invokemethod", as the client does. The
// user's cell selection, edits and custom client events go to the spread model the form
// registered (ISpreadAction); the active sheet is kept in the page cache "controlstates".
package kd.bos.form.spread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.mvc.form.FormView;

public class Spread extends Control {
    private JSONObject workbook = new JSONObject();
    private String sheetName;

    /** A client method called on this control. */
    public void invoke(String method, Object[] args) {
        FormView view = (FormView) getView();
        Object arg = args.length > 0 ? args[0] : null;
        if ("setSpreadJson".equals(method)) {
            workbook = JSON.parseObject((String) arg);
            if (workbook.getJSONObject("sheets") == null) {
                workbook.put("sheets", JSON.parseObject("{\"Sheet1\": {\"name\": \"Sheet1\"}}"));
            }
            JSONObject sheets = workbook.getJSONObject("sheets");
            List<String> names = sheets == null ? new ArrayList<>() : new ArrayList<>(sheets.keySet());
            activate(names.isEmpty() ? null : names.get(Math.min(workbook.getIntValue("activeSheetIndex"), names.size() - 1)));
            view.log("spread " + getKey() + " setSpreadJson " + cells());
            if (action() != null) {
                select(null, Collections.singletonList(0), Collections.singletonList(0));
            }
            return;
        }
        view.log("spread " + getKey() + " " + method + " " + JSON.toJSONString(arg));
        if ("updataValue".equals(method)) {
            for (Object o : (List<?>) arg) {
                Map<?, ?> v = (Map<?, ?>) o;
                cell(v).put("value", v.get("v"));
            }
        } else if ("setCellStyle".equals(method)) {
            for (Object o : (List<?>) arg) {
                Map<?, ?> feature = (Map<?, ?>) o;
                Object color = ((Map<?, ?>) feature.get("style")).get("bkc");
                for (Object range : (List<?>) feature.get("range")) {
                    child(cell((Map<?, ?>) range), "style").put("backColor", color);
                }
            }
        } else if ("getSpreadJson".equals(method)) {
            String name = (String) ((Map<?, ?>) arg).get("invokemethod");
            for (Object plugin : view.getPlugins()) {
                try {
                    Method m = plugin.getClass().getMethod(name, String.class);
                    m.invoke(plugin, workbook.toJSONString());
                } catch (NoSuchMethodException e) {
                    // the client calls the method on the plug-ins that have it
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
    }

    /** The user selects cells of a sheet (the active one when no name is given). */
    public void select(String sheet, List<Integer> rows, List<Integer> cols) {
        if (sheet != null) {
            activate(sheet);
        }
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.setSelRows(rows);
        data.setSelCols(cols);
        action().selectedSpread(new SpreadEvent(this, data));
    }

    /** The user types a value into a cell of the active sheet. */
    public void edit(int row, int col, Object value) {
        LinkedHashMap<String, Object> v = new LinkedHashMap<>();
        v.put("r", row);
        v.put("c", col);
        v.put("v", value);
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.getValues().add(v);
        action().updateCellValue(new SpreadEvent(this, data));
    }

    /** The client raises a custom event with these parameters ("method" and its data). */
    public void ask(Map<String, Object> params) {
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.getInvokeParams().putAll(params);
        action().askExecute(new SpreadEvent(this, data));
    }

    private ISpreadAction action() {
        return (ISpreadAction) getView().getService(ISpreadAction.class);
    }

    private void activate(String sheet) {
        sheetName = sheet;
        String states = getView().getPageCache().get("controlstates");
        JSONObject all = states == null ? new JSONObject() : JSON.parseObject(states);
        child(all, getKey()).put("sheetName", sheet);
        getView().getPageCache().put("controlstates", all.toJSONString());
    }

    private JSONObject cell(Map<?, ?> rc) {
        JSONObject table = child(child(workbook.getJSONObject("sheets").getJSONObject(sheetName), "data"), "dataTable");
        return child(child(table, String.valueOf(rc.get("r"))), String.valueOf(rc.get("c")));
    }

    /** The object under the key, put there new when there is none. */
    private static JSONObject child(JSONObject parent, String key) {
        JSONObject child = parent.getJSONObject(key) == null ? new JSONObject() : parent.getJSONObject(key);
        parent.put(key, child);
        return child;
    }

    /** The values of the workbook's cells, "sheet!row#col" to value. */
    public Map<String, Object> cells() {
        Map<String, Object> result = new LinkedHashMap<>();
        JSONObject sheets = workbook.getJSONObject("sheets");
        if (sheets != null) {
            for (String name : sheets.keySet()) {
                JSONObject data = sheets.getJSONObject(name).getJSONObject("data");
                JSONObject table = data == null ? null : data.getJSONObject("dataTable");
                if (table != null) {
                    table.forEach((r, row) -> ((JSONObject) row).forEach((c, cell) -> {
                        Object v = ((JSONObject) cell).get("value");
                        if (v != null && !"".equals(v)) {
                            result.put(name + "!" + r + "#" + c, v);
                        }
                    }));
                }
            }
        }
        return result;
    }
}
