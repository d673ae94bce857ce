package kd.taxc.bdtaxr.common.mq.accrual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Sends the accrual message of a saved income-adjustment declaration. The host offers no message
 * queue to this module, so the message (the declaration's id, organisation and period) is logged.
 */
public class AccrualMQSender {
    private static final Log LOGGER = LogFactory.getLog(AccrualMQSender.class);

    public static void sendMQ(DynamicObject declareMain) {
        LOGGER.info("accrual message: id={}, org={}, period={}~{}", declareMain.getPkValue(), declareMain.getString("org.id"),
                declareMain.getString("skssqq"), declareMain.getString("skssqz"));
    }
}
