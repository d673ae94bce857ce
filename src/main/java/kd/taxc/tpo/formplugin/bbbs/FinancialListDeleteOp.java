/*
 * Blocks deleting a financial report template while data-access configurations still refer to its
 * project tree nodes. For each record being deleted, the validator reloads the template's standard
 * and report type and gathers every access configuration for that pair, grouped by access project.
 * It then walks the template's tree nodes and collects the names of nodes that serve as access
 * projects. Any collected name fails the deletion with an error naming the standard, the report
 * type and those nodes.
 */
package kd.taxc.tpo.formplugin.bbbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Desc 删除校验
 */
public class FinancialListDeleteOp extends AbstractOperationServicePlugIn {
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String ACCESS_PROJECT = "accessproject";
    private static final String ACCOUNT_STANDARD = "accountstandard";
    private static final String REPORT_TYPE = "reporttype";
    private static final String TPO_BBBSCWBB= "tpo_bbbscwbb";
    private static final String KJZZHZD  ="kjzzhzd";
    private static final String TABLE_TYPE  ="tabletype";
    private static final String TCVVT_ACCESS_CONFIG="tcvvt_accessconfig";
    private static final String ORG="org";
    private static final String TPO_BBBSCWBB_TREE="tpo_bbbscwbb_tree";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : dataEntities) {

                    long sid = dataEntity.getDataEntity().getLong(ID);
                    DynamicObject[] records = BusinessDataServiceHelper.load(TPO_BBBSCWBB, ID+","+KJZZHZD+","+TABLE_TYPE, new QFilter[] {new QFilter(ID, "=", sid)});
                    // records[0] assumes the record being deleted still exists; if nothing is found
                    // this throws instead of reporting an error.
                    String kjzz = records[0].getString(KJZZHZD+".projectname");
                    String table = records[0].getString(TABLE_TYPE+".name");
                    // The same configuration filter runs twice, once as a load and once as a
                    // query. Their results are paired by position: the project id comes from the
                    // query row at index i, while number and org come from the loaded record at
                    // the same index.
                    DynamicObject[] accessconfigs = BusinessDataServiceHelper.load(TCVVT_ACCESS_CONFIG, ID+","+ACCESS_PROJECT+","+NUMBER+","+ORG, new QFilter[] {new QFilter(ACCOUNT_STANDARD, "=", records[0].getLong(KJZZHZD+".id")).and(new QFilter(REPORT_TYPE, "=", records[0].getLong(TABLE_TYPE+".id")))});//获取取数配置
                    DynamicObjectCollection accesscon = QueryServiceHelper.query(TCVVT_ACCESS_CONFIG,ID+","+ACCESS_PROJECT+","+NUMBER+","+ORG, new QFilter[] {new QFilter(ACCOUNT_STANDARD, "=", records[0].getLong(KJZZHZD+".id")).and(new QFilter(REPORT_TYPE, "=", records[0].getLong(TABLE_TYPE+".id")))});//获取取数配置
                    // Maps each access project id to the number and org pairs of the
                    // configurations that use it; only the size of each list is read by the node
                    // loop below.
                    Map<Long,List<Map<String,String>>> map = new HashMap<>();
                    for (int i = 0; i < accessconfigs.length; i++) {
                        List<Map<String,String>> list = new ArrayList<>();
                        Long projectId = accesscon.get(i).getLong(ACCESS_PROJECT);
                        if (map.get(projectId) != null){
                            List<Map<String, String>> configs = map.get(projectId);
                            Map<String,String> config = new HashMap<>();
                            config.put(NUMBER,accessconfigs[i].getString(NUMBER));
                            config.put(ORG,accessconfigs[i].getString(ORG));
                            configs.add(config);
                            map.put(projectId,configs);
                        } else {
                            List<Map<String, String>> configs = new ArrayList<>();
                            Map<String,String> config = new HashMap<>();
                            config.put(NUMBER,accessconfigs[i].getString(NUMBER));
                            config.put(ORG,accessconfigs[i].getString(ORG));
                            configs.add(config);
                            map.put(projectId,configs);
                        }
                    }
                    // Tree nodes whose mid equals the template id belong to this template; a node
                    // id found as a map key is one that at least one configuration uses.
                    DynamicObjectCollection treeNodes = QueryServiceHelper.query(TPO_BBBSCWBB_TREE, ID+","+NUMBER+","+"name"+","+"mid", new QFilter[] {new QFilter("mid", "in", sid)});
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dynamicObject : treeNodes) {
                        if (map.get(dynamicObject.getLong(ID)) != null){
                            // A node name is appended once per configuration that refers to it, so
                            // a node A used by two configurations appears as "A A " in the
                            // message.
                            for (int i = 0; i < map.get(dynamicObject.getLong(ID)).size(); i++){
                                sb.append(dynamicObject.getString("name"));
                                sb.append(" ");
                            }
                        }
                    }
                    // Any referenced node blocks deletion of this record; a record with no
                    // referencing configurations passes without a message.
                    if (sb.length() > 0){
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("数据已被报表报告的取数配置引用，不允许删除：%1$s  %2$s  %3$s","FinancialListDeleteOp_0","taxc-tpo",new Object[0]),kjzz,table,sb));
                    }
                }
            }
        });
    }
}
