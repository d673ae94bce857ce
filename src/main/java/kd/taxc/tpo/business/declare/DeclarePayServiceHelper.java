/*
 * Writes electronic tax numbers and voucher numbers from each payment item back onto a matching
 * pay record, then saves all matched records in one batch. setElectrictaxnoAndYspzno loads
 * candidate pay records for the items' orgs and tax types, plus tax category names for messages,
 * and groups the records by org, tax type and period. Each item builds that key twice, from its
 * zsxm and from its zspm mapping, and must hit exactly one record. Otherwise a failure entry with
 * the item id and a message is collected.
 */
package kd.taxc.tpo.business.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.enums.PayRecordTaxtypeEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.vo.ResultResponse;

import org.apache.commons.collections.CollectionUtils;

public class DeclarePayServiceHelper {

	private static Log logger = LogFactory.getLog(DeclarePayServiceHelper.class);

	public static final String PAY_RECORD_ENTITY = "bdtaxr_pay_record";

	private static final String SPLIT = "_";

	/**
	 * Maps zspm ids, as strings, to pay record tax type codes for items whose zsxm key finds
	 * nothing; two ids share the code ljclf.
	 */
	private static final Map<String, String> ZSPM_TAXTYPE_MAP = new HashMap<>();
	static {
		ZSPM_TAXTYPE_MAP.put(String.valueOf(ZspmConstant.ID_CZLJCLF_ZPSM), "ljclf");
		ZSPM_TAXTYPE_MAP.put(String.valueOf(ZspmConstant.ID_GHJH_ZPSM), "ghjf");
		ZSPM_TAXTYPE_MAP.put(String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM), "ghcbj");
		ZSPM_TAXTYPE_MAP.put(String.valueOf(ZspmConstant.ID_CSSHLJCZF_ZPSM), "ljclf");
		ZSPM_TAXTYPE_MAP.put(String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM), "sljsjj");
		ZSPM_TAXTYPE_MAP.put(String.valueOf(ZspmConstant.ID_DWFHF_ZPSM), "dwfhf");
	}

	public static ResultResponse setElectrictaxnoAndYspzno(List<Map<String, Object>> payInfoList) {
		try {
			logger.info("开始执行税金缴纳单凭证反写" + SerializationUtils.toJsonString(payInfoList));
			// 根据组织以及征收项目批量查询出缴款单集合
			DynamicObject[] payRecords = queryPayRecordByOrgAndTaxtype(payInfoList);
			// 获取征收项目信息用于信息提示
			Map<Long, String> zsxmMap = queryZsxmName(payInfoList);
			// The key joins org id, tax type and the formatted start and end dates with '_', e.g.
			// org 100 with type ljclf gives 100_ljclf_ followed by both dates. The period is
			// matched only here, because the query does not filter by date.
			Map<String, List<DynamicObject>> payRecordMap = Arrays.stream(payRecords).collect(Collectors.groupingBy(a -> a.get("org.id") + SPLIT + a.get("taxtype") + SPLIT + DateUtils.format(a.getDate("skssqq")) + SPLIT + DateUtils.format(a.getDate("skssqz"))));
			// 待更新的集合
			List<DynamicObject> updateList = new ArrayList<>();
			List<Map<String,Object>> resultList = new ArrayList<>();
			StringBuilder message = new StringBuilder();
			for (Map<String, Object> payInfo : payInfoList) {
				Map<String,Object> resultMap = new HashMap<>();
				// 将缴款单集合按照组织、征收项目、所属日期从前端传过来的map对象中匹配
				String payInfoKeyByZsxm = payInfo.get("org") + SPLIT
						+ PayRecordTaxtypeEnum.getTaxtypeByBaseTaxId((String.valueOf(payInfo.get("zsxm")))) + SPLIT
						+ DateUtils.format((Date)payInfo.get("skssqq")) + SPLIT
						+ DateUtils.format((Date)payInfo.get("skssqz"));
				// 先按照征收项目匹配，若无匹配数据再按照征收品目匹配
				String payInfoKeyByZspm = payInfo.get("org") + SPLIT
						+ mappingTaxtypeByZspm(String.valueOf(payInfo.get("zspm"))) + SPLIT
						+ DateUtils.format((Date)payInfo.get("skssqq")) + SPLIT
						+ DateUtils.format((Date)payInfo.get("skssqz"));
				List<DynamicObject> payRecordList = payRecordMap.get(payInfoKeyByZsxm);
				if(CollectionUtils.isEmpty(payRecordList)){
					payRecordList = payRecordMap.get(payInfoKeyByZspm);
				}
				// Zero and several matching records both fail the item without changing any
				// record; only a single match is updated.
				if (CollectionUtils.isEmpty(payRecordList)) {
					String msg = String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s至%4$s】凭证反写失败：该"
							+ "税务组织在对应的所属期中无该征收项目的缴款单\n", "DeclarePayServiceHelper_0", "taxc-tpo", new Object[0]),
									String.valueOf(payInfo.get("orgname")),
									String.valueOf(zsxmMap.get(payInfo.get("zsxm"))),
									DateUtils.format((Date) payInfo.get("skssqq")),
									DateUtils.format((Date) payInfo.get("skssqz")));
					resultMap.put("msg",msg);
					resultMap.put("id",payInfo.get("id"));
					resultList.add(resultMap);
					message.append(msg);
				} else if(payRecordList.size() > 1){
					String msg = String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s至%4$s】凭证反写失败：该"
							+ "税务组织在对应的所属期中存在多张该征收项目的缴款单，无法匹配\n", "DeclarePayServiceHelper_1", "taxc-tpo", new Object[0]),
							String.valueOf(payInfo.get("orgname")),
							String.valueOf(zsxmMap.get(payInfo.get("zsxm"))),
							DateUtils.format((Date)payInfo.get("skssqq")),
							DateUtils.format((Date)payInfo.get("skssqz")));
					resultMap.put("msg",msg);
					resultMap.put("id",payInfo.get("id"));
					resultList.add(resultMap);
					message.append(msg);
				} else {
					DynamicObject payRecord = payRecordList.get(0);
					// Each number is copied only when present and non-blank, so an item without
					// one leaves the record's current value in place.
					if(payInfo.get("dzsph") != null && StringUtil.isNotBlank(String.valueOf(payInfo.get("dzsph")))) {
						payRecord.set("electrictaxno", payInfo.get("dzsph"));
					}
					if(payInfo.get("yzpzxh") != null && StringUtil.isNotBlank(String.valueOf(payInfo.get("yzpzxh")))) {
						payRecord.set("yspzno", payInfo.get("yzpzxh"));
					}
					updateList.add(payRecord);
				}
				logger.info("税金缴纳单凭证反写征收项目键:" + payInfoKeyByZsxm);
				logger.info("税金缴纳单凭证反写征收品目键:" + payInfoKeyByZspm);
			}
			// Matched records are saved even when other items failed, so one call can partly
			// succeed; the response is then a failure whose message joins every per-item message.
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
			if(CollectionUtils.isNotEmpty(resultList)){
				return ResultResponse.fail(message.toString(), resultList);
			} else {
				logger.info("税金缴纳单凭证反写成功");
				return ResultResponse.success("success", resultList);
			}
		} catch (Exception e) {
			// Any exception, from the queries, a date cast or the save, ends the whole call with a
			// failure carrying its message and an empty list.
			logger.info("税金缴纳单凭证反写异常：" + e.getMessage());
			return ResultResponse.fail(e.getMessage(),new ArrayList<>());
		}
	}

	/**
	 * 根据征收品目类型匹配出对应征收项目类型，无对应关系时返回空字符串
	 */
	private static String mappingTaxtypeByZspm(String zspmId) {
		if (ZSPM_TAXTYPE_MAP.containsKey(zspmId)) {
			return ZSPM_TAXTYPE_MAP.get(zspmId);
		}
		// An unmapped or null zspm gives an empty tax type, so the zspm key then has an empty
		// segment between separators.
		return "";
	}

	private static DynamicObject[] queryPayRecordByOrgAndTaxtype(List<Map<String, Object>> payInfoList) {
		List<Object> orgIdList = payInfoList.stream().map(a -> a.get("org")).collect(Collectors.toList());
		List<Object> zsxmList = payInfoList.stream().map(a -> PayRecordTaxtypeEnum.getTaxtypeByBaseTaxId((String.valueOf(a.get("zsxm"))))).collect(Collectors.toList());
		List<Object> zspmList = payInfoList.stream().map(a -> mappingTaxtypeByZspm(String.valueOf(a.get("zspm")))).collect(Collectors.toList());
		QFilter orgFilter = new QFilter("org", "in", orgIdList);
		// A record passes when its org is among the items' orgs and its tax type is among either
		// the zsxm or the zspm codes. Records of other periods or other org and type pairs can
		// load too; the key lookup ignores them.
		QFilter taxtypeFilter = new QFilter("taxtype", "in", zsxmList).or(new QFilter("taxtype", "in", zspmList));
		QFilter[] qFilters = { orgFilter, taxtypeFilter };
		List<Object> pkids = QueryServiceHelper.queryPrimaryKeys(PAY_RECORD_ENTITY, qFilters, null, -1);
		// Full entities are loaded, not query rows, so their fields can be set and saved
		// afterwards.
		DynamicObject[] payRecords = BusinessDataServiceHelper.load(pkids.toArray(),
				MetadataServiceHelper.getDataEntityType(PAY_RECORD_ENTITY));
		return payRecords;
	}

	private static Map<Long, String> queryZsxmName(List<Map<String, Object>> payInfoList) {
		List<Object> zsxmList = payInfoList.stream().map(a -> a.get("zsxm")).collect(Collectors.toList());
		DynamicObjectCollection taxCategories = QueryServiceHelper.query("bd_taxcategory", "id,name",
				new QFilter[] { new QFilter("id", "in", zsxmList) });
		Map<Long, String> zsxmMap = taxCategories.stream()
				.collect(Collectors.toMap(a -> a.getLong("id"), b -> b.getString("name"), (m, n) -> m));
		return zsxmMap;
	}

}
