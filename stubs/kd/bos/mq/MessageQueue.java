// Stand-in of the host platform: its message queue. A server is not rebuilt: what is published is
// kept here, in order, as "queue message-JSON", until the runner prints it after the step.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public final class MessageQueue {
    private static final List<String> PUBLISHED = new ArrayList<>();

    private MessageQueue() {
    }

    public static synchronized void publish(String queue, Object message) {
        PUBLISHED.add(queue + " " + JSON.toJSONString(message));
    }

    /** The messages published since the last call. */
    public static synchronized List<String> drain() {
        List<String> messages = new ArrayList<>(PUBLISHED);
        PUBLISHED.clear();
        return messages;
    }
}
