package kd.taxc.bdtaxr.common.mq.accrual;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueue;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Tells the accrual (计提) side that an income-adjustment declaration was saved: publishes the
 * declaration's id, bill number, organisation and period on the accrual queue.
 */
public class AccrualMQSender {
    private static final String QUEUE = "taxc_accrual";

    /**
     * declareMain must have billno, org, skssqq and skssqz loaded.
     */
    public static void sendMQ(DynamicObject declareMain) {
        // LinkedHashMap keeps the keys in this order in the published message.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", declareMain.getPkValue());
        message.put("billno", declareMain.getString("billno"));
        // Read by path, so the org reference must be loaded on declareMain.
        message.put("org", declareMain.get("org.id"));
        message.put("skssqq", DateUtils.format(declareMain.getDate("skssqq")));
        message.put("skssqz", DateUtils.format(declareMain.getDate("skssqz")));
        MessageQueue.publish(QUEUE, message);
    }
}
