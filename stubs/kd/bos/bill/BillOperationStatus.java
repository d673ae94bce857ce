// Stand-in of the host platform: the state a bill is shown in, as a list opens it.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
