/*
 * Checks imported rows before saving. Each row that names a parent by number is checked against
 * the tpo_keytaxsrc record with that number. It fails if the parent is missing, has a different
 * type, or is not valid now. A failing row is logged as failed and removed from the list being
 * saved.
 */
package kd.taxc.tpo.formplugin;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KeySrcOp extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// An explicit iterator lets rows be removed while the list is being walked. Rows without a
		// parent key are kept unchecked.
		for (Iterator<ImportBillData> iterator = billdatas.iterator(); iterator.hasNext();)
		{
			ImportBillData billData =  iterator.next();

			if(billData.getData().containsKey("parent"))
			{
				QFilter filter = new QFilter("number", "=", billData.getData().getJSONObject("parent").getString("number"));
				DynamicObject parent = BusinessDataServiceHelper.loadSingle("tpo_keytaxsrc", "type,validfrom,validto", filter.toArray());
				if (parent==null)
				{
					logger.log(billData.getDataIndex()+4, ResManager.loadKDString("上级报表项目不存在。", "KeySrcOp_0", "taxc-tpo")).fail();
					iterator.remove();
				}
				else if(!Objects.equals(billData.getData().getString("type"), parent.getString("type")))
				{
					logger.log(billData.getDataIndex() + 4, ResManager.loadKDString("类型需与上级项目类型一致。", "KeySrcOp_1", "taxc-tpo")).fail();
					iterator.remove();
				}else
				{
					// 校验有效期
					Date cur = new Date();
					Date parentFrom = parent.getDate("validfrom");
					Date parentTo = parent.getDate("validto");
					// A null validto means the parent has no end date. For example, validfrom
					// yesterday with no validto passes.
					if(cur.before(parentFrom)||(parentTo!=null&&cur.after(parentTo))){
						logger.log(billData.getDataIndex() + 4, ResManager.loadKDString("当前时间不在上级项目有效期内。", "KeySrcOp_2", "taxc-tpo")).fail();
						iterator.remove();
					}
				}
			}
		}
	}

}
