package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.stream.Collectors;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisation filters of pickers.
 */
public class OrgUtils {

    /**
     * An organisation field of a filter panel offers only taxpayers: organisations whose tax-main
     * record is enabled and audited. Other fields are left as they are.
     */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        String field = args.getFieldName();
        // A prefix match, so any field whose name starts with "org" or "createorg" is filtered.
        if (!field.startsWith("org") && !field.startsWith("createorg")) {
            return;
        }
        QFilter[] filters = {new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
        // Added to the event's filters, so it narrows them rather than replacing them.
        args.getQfilters().add(new QFilter("id", "in", QueryServiceHelper.query("tctb_tax_main", "orgid", filters).stream()
                .map(row -> row.getLong("orgid")).collect(Collectors.toList())));
    }
}
