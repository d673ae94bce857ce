// Stand-in of the host platform: the spread model a form registers as a view service; the spread
// control hands it the user's cell selection, cell edits and custom client events.
package kd.bos.form.spread.event;

public interface ISpreadAction {
    void selectedSpread(SpreadEvent event);

    void updateCellValue(SpreadEvent event);

    void askExecute(SpreadEvent event);
}
