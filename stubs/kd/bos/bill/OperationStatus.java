// Stand-in of the host platform: how a form was opened: for a new record, to edit one, or to view it.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
