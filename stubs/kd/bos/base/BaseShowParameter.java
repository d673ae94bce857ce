// Stand-in of the host platform: what a base-data form is opened with (metadata "form": {"base": true}).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
