// Stand-in of the host platform: the formula editor's client helper. The cursor of each text field
// of a view is kept here (the end of the text until it is set); expressions go in at the cursor.
package kd.bos.designer.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    private static final Map<String, Integer> CURSORS = new HashMap<>();

    private static String text(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        return value == null ? "" : value.toString();
    }

    /** The cursor of the field (the button that asks does not change it). */
    public static int getCursorIndex(IFormView view, String buttonKey, String field) {
        Integer cursor = CURSORS.get(view.getPageId() + "/" + field);
        int length = text(view, field).length();
        return cursor == null || cursor > length ? length : cursor;
    }

    public static void setCursorIndex(IFormView view, String field, int index) {
        CURSORS.put(view.getPageId() + "/" + field, index);
    }

    /** Inserts the expression at the field's cursor and puts the cursor after it. */
    public static void insertExpression(IFormView view, String buttonKey, String field, String expression) {
        int at = getCursorIndex(view, buttonKey, field);
        String text = text(view, field);
        view.getModel().setValue(field, text.substring(0, at) + expression + text.substring(at));
        setCursorIndex(view, field, at + expression.length());
    }

    /** Removes the character before the field's cursor. */
    public static void backSpaceExpression(IFormView view, String buttonKey, String field) {
        int at = getCursorIndex(view, buttonKey, field);
        if (at > 0) {
            String text = text(view, field);
            view.getModel().setValue(field, text.substring(0, at - 1) + text.substring(at));
            setCursorIndex(view, field, at - 1);
        }
    }
}
