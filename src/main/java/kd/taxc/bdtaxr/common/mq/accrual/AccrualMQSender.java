// Stand-in: the message queue is a server of the host platform that is not rebuilt here; the
// message is written to the log instead.
package kd.taxc.bdtaxr.common.mq.accrual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Tells the accrual (计提) side that an income-adjustment declaration was saved.
 */
public class AccrualMQSender {
    private static final Log LOGGER = LogFactory.getLog(AccrualMQSender.class);

    public static void sendMQ(DynamicObject declareMain) {
        LOGGER.info("accrual message for declaration " + declareMain.getPkValue());
    }
}
