/*
 * Answers lookups on tax depreciation settings through QueryServiceHelper without loading full
 * business objects. One check tells whether a conflicting enabled setting already exists. Two
 * queries return entry ids of enabled "ybzj" settings, either all of them or only those for one
 * taxation system and tax area. Two more gather ids referenced by depreciation settings, asset
 * cards or asset type mappings, so a caller can see whether a rule is in use. No state is shared,
 * and each method runs its own queries.
 */
package kd.taxc.tpo.business.depreciation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxDepreciationServiceHelper {

    /**
     * Returns true when entity holds another enabled record with the same taxation system, tax
     * area and depreciation type; the caller's own number is excluded so a record being edited
     * does not collide with itself.
     */
    public static boolean isExistDepreciation(String entity, String number, Long taxationsysId, Long taxareaId, Object depreciationtype) {
        QFilter otherNumber = new QFilter("number", "!=", number);
        QFilter taxationsys = new QFilter("taxationsys", "=", taxationsysId);
        QFilter taxarea = new QFilter("taxarea", "=", taxareaId);
        QFilter depreciationtypes = new QFilter("depreciationtype", "=", depreciationtype);
        // Enabled records are matched by the string "1", the same value both ybzj queries below
        // use.
        QFilter enable = new QFilter("enable", "=", "1");

        return QueryServiceHelper.exists(entity, new QFilter[]{otherNumber, taxationsys,
                taxarea, depreciationtypes, enable});
    }

    //查询已启用的ybzj折旧设置的分录id
    public static List<Long> queryYbDepreciationEntryIds() {

        QFilter enable = new QFilter("enable", "=", "1");
        QFilter depreciationtype = new QFilter("depreciationtype", "=", "ybzj");


        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tpo_yb_depreciation",
                "id,entryentity,entryentity.id",
                new QFilter[]{enable, depreciationtype});

        // Selecting entryentity.id yields one row per entry, so a setting with three entries
        // contributes three ids.
        List<Long> ids = dynamicObjectCollection.stream().map(item -> item.getLong("entryentity.id"))
                .collect(Collectors.toList());

        return ids;

    }

    //按税收制度和税区查询已启用的ybzj折旧设置的分录id
    public static List<Long> queryYbDepreciationEntryIds(Long taxationsysId,Long taxareaId) {

        QFilter enable = new QFilter("enable", "=", "1");
        QFilter depreciationtype = new QFilter("depreciationtype", "=", "ybzj");
        QFilter taxationsyss = new QFilter("taxationsys", "=", taxationsysId);
        QFilter taxareas = new QFilter("taxarea", "=", taxareaId);


        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tpo_yb_depreciation",
                "id,entryentity,entryentity.id",
                new QFilter[]{enable, depreciationtype,taxationsyss,taxareas});

        // Same mapping as the unfiltered overload; the taxation system and tax area filters only
        // narrow which settings feed it.
        List<Long> ids = dynamicObjectCollection.stream().map(item -> item.getLong("entryentity.id"))
                .collect(Collectors.toList());

        return ids;

    }

    /**
     * 用于判断当前规则被引用的情况: 折旧设置,资产卡片
     */
    public static List<Long> isCiteDepreciationId() {

        // Both sources below are queried with an empty filter array, so every record is read
        // whatever its enabled state.
        List<Long> ids = new ArrayList<>();


        //评估引用
        DynamicObjectCollection depreciationCollection = QueryServiceHelper.query("tpo_yb_depreciation",
                "id,entryentity,entryentity.depreciation.id",
                new QFilter[]{});


        List<Long> depreciationCollectionIds = depreciationCollection.stream().map(item -> item.getLong("entryentity.depreciation.id"))
                .collect(Collectors.toList());


        //资产引用
        DynamicObjectCollection assetcardCollection = QueryServiceHelper.query("tdm_asset_taxc_card",
                "id,taxdepreciation.id",
                new QFilter[]{});


        List<Long> assetcardCollectionIds = assetcardCollection.stream().map(item -> item.getLong("taxdepreciation.id"))
                .collect(Collectors.toList());


        ids.addAll(depreciationCollectionIds);
        ids.addAll(assetcardCollectionIds);

        // Rows with no reference come back as 0, for example an asset card with no
        // taxdepreciation; those zeros are dropped, while duplicate ids are kept.
        ids.removeIf(id -> id.longValue() == 0);


        return ids;

    }


    /**
     * 用于判断当前规则被引用的情况: 资产卡片,资产类型映射
     */
    public static List<Long> isCiteDepreciationPolicyEntryId() {

        List<Long> ids = new ArrayList<>();
        //资产引用
        DynamicObjectCollection assetcardCollection = QueryServiceHelper.query("tdm_asset_taxc_card",
                "id,taxassetclass.id,quicktaxassetclass.id",
                new QFilter[]{});


        List<Long> taxassetclassCollectionIds = assetcardCollection.stream().map(item -> item.getLong("taxassetclass.id"))
                .collect(Collectors.toList());

        // Each asset card contributes both its tax asset class and its quick tax asset class, so
        // one card can add two ids.
        List<Long> quicktaxassetclassCollectionIds = assetcardCollection.stream().map(item -> item.getLong("quicktaxassetclass.id"))
                .collect(Collectors.toList());



        //资产类型映射中引用
        DynamicObjectCollection assetmappingCollection = QueryServiceHelper.query("tdm_asset_mapping",
                "id,entryentity.taxassettype.id",
                new QFilter[]{});

        List<Long> assetmappingCollectionIds = assetmappingCollection.stream().map(item -> item.getLong("entryentity.taxassettype.id"))
                .collect(Collectors.toList());


        ids.addAll(taxassetclassCollectionIds);
        ids.addAll(quicktaxassetclassCollectionIds);
        ids.addAll(assetmappingCollectionIds);
        // Zeros from cards or mappings lacking a class are removed; e.g. cards with classes (5, 0)
        // and (7, 9) plus a mapping entry of 0 give [5, 7, 0, 9, 0], then [5, 7, 9].
        ids.removeIf(id -> id.longValue() == 0);


        return ids;

    }

}
