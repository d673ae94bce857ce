package kd.taxc.bdtaxr.common.helper.bd.taxationsys;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax systems (税收制度).
 */
public class TaxAtionsysDataServiceHelper {
    private static final String ENTITY_TAXATIONSYS = "bd_taxationsys";
    private static final String FIELDS = "id,number,name,enable,countryid,activedate,expdate";

    /** The tax system with this number, or no data when there is none. */
    public static TaxResult<DynamicObject> querySingleTaxAtionsysByNum(String number) {
        // Loads only FIELDS, so other properties of the returned object are not loaded.
        return TaxResult.success(BusinessDataServiceHelper.loadSingle(ENTITY_TAXATIONSYS, FIELDS,
                new QFilter[]{new QFilter("number", "=", number)}));
    }

    /** The enabled tax systems among these ids. */
    public static TaxResult<List<DynamicObject>> queryTaxAtionsysByIds(List<Long> ids) {
        // Ids that are absent or disabled are dropped without notice. Arrays.asList gives a
        // fixed-size list, so add and remove throw.
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load(ENTITY_TAXATIONSYS, FIELDS,
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("enable", "=", "1")})));
    }
}
