package kd.taxc.bdtaxr.common.helper.bastax.taxarea;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax areas (税收辖区). Each area belongs to an area group, the value that tax-area fields hold,
 * and to a country.
 */
public class TaxcAreaDataServiceHelper {
    private static final String ENTITY_TAXAREA = "bastax_taxarea";
    /**
     * The dotted fields follow the group and country references; each comes back as a flat column
     * under that name.
     */
    private static final String FIELDS = "id,number,name,enable,group.id,group.number,group.name,country.id";

    /** The enabled tax areas. */
    public static TaxResult<List<DynamicObject>> loadTaxcAreaAvailable() {
        // Only areas whose enable is "1", ordered by number.
        return TaxResult.success(QueryServiceHelper.query(ENTITY_TAXAREA, FIELDS,
                new QFilter[]{new QFilter("enable", "=", "1")}, "number"));
    }

    /** The tax areas of one country. */
    public static TaxResult<List<DynamicObject>> loadTaxcAreaByCountryId(Long countryId) {
        // No enable filter here, so disabled areas of the country are included. Rows are ordered
        // by number.
        return TaxResult.success(QueryServiceHelper.query(ENTITY_TAXAREA, FIELDS,
                new QFilter[]{new QFilter("country", "=", countryId)}, "number"));
    }
}
