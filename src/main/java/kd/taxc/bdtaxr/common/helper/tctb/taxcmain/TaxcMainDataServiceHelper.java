package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * The tax-main (taxpayer) records of organisations.
 */
public class TaxcMainDataServiceHelper {
    private static final String TAX_MAIN = "tctb_tax_main";

    /**
     * Whether the organisation has a tax-main record that meets a saved filter condition (the JSON
     * a condition dialog returns as its filter value); a blank condition asks for the record only.
     */
    @SuppressWarnings("unchecked")
    public static TaxResult<Boolean> queryTaxcMainByOrgIdAndWhereJson(long orgId, String whereJson) {
        QFilter filter = new QFilter("orgid", "=", orgId);
        if (StringUtil.isNotBlank(whereJson)) {
            // The serializer must know both the condition and its row type to rebuild the
            // condition's filter rows.
            List<IDataEntityType> types = Arrays.asList(OrmUtils.getDataEntityType(FilterCondition.class),
                    OrmUtils.getDataEntityType(SimpleFilterRow.class));
            // The JSON must be an object; the unchecked cast assumes a string-keyed map.
            FilterCondition condition = (FilterCondition) new DcJsonSerializer(types)
                    .deserializeFromMap((Map<String, Object>) SerializationUtils.fromJsonString(whereJson, Map.class), null);
            // Field names in the condition are resolved against the tctb_tax_main metadata.
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(TAX_MAIN), condition);
            builder.buildFilter(false);
            // A condition that builds to no filter leaves only the orgid test, giving the same
            // answer as isTaxcMainByOrgId.
            if (builder.getFilterObject().getQFilter() != null) {
                filter.and(builder.getFilterObject().getQFilter());
            }
        }
        return TaxResult.success(QueryServiceHelper.exists(TAX_MAIN, new QFilter[]{filter}));
    }

    /** The organisation's tax-main record, with its tax office; null data when it has none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        // Only id, orgid and taxoffice are loaded.
        return TaxResult.success(BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id,orgid,taxoffice",
                new QFilter[]{new QFilter("orgid", "=", orgId)}));
    }

    /** Whether the organisation has a tax-main record. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.success(QueryServiceHelper.exists(TAX_MAIN, new QFilter[]{new QFilter("orgid", "=", orgId)}));
    }

    /** The tax-main records of the organisations, whole, with their tax categories (VAT taxpayer type). */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        // Loads the tax-category entry with each record. The list is fixed-size.
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load(TAX_MAIN, "orgid,categoryentryentity",
                new QFilter[]{new QFilter("orgid", "in", orgIds)})));
    }
}
