/*
 * Subscribes to one MQTT topic over a blocking client connection and emits each message payload as
 * a UTF-8 string into a Flink stream. The shorter constructors fill in port 1883, at-least-once
 * QoS and retain false. run connects and subscribes, then receives in a loop for as long as the
 * connection reports itself connected, and disconnects once the loop ends.
 */
package elsavia;

import java.nio.charset.StandardCharsets;

import org.apache.flink.streaming.api.functions.source.RichSourceFunction;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTSourceTest extends RichSourceFunction<String> {
    Logger log = LoggerFactory.getLogger(this.getClass());

    private String host;
    private int port;
    private String topic;
    private QoS qos;
    private boolean retain;

    public MQTTSourceTest(String host, String topic) {
        this(host, 1883, topic, QoS.AT_LEAST_ONCE, false);
    }

    public MQTTSourceTest(String host, int port,String topic) {
        this(host, port, topic, QoS.AT_LEAST_ONCE, false);
    }

    public MQTTSourceTest(String host, int port, String topic, QoS qos, boolean retain) {
        this.host = host;
        this.port = port;
        this.topic = topic;
        this.qos = qos;
        this.retain = retain;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void run(SourceFunction.SourceContext<String> sourceContext) throws Exception {
        System.out.println("[Source] Running source");
        log.info("[Source] Running source");

        MQTT mqtt = new MQTT();
        mqtt.setHost(host, port);

        // The connection is created and opened inside run, so it lives on the task that executes
        // the source, not where the object was constructed.
        BlockingConnection blockingConnection = mqtt.blockingConnection();
        blockingConnection.connect();

        System.out.println("[Source] Connected to mqtt broker");
        log.info("[Source] Connected to mqtt broker");

        blockingConnection.subscribe(new Topic[] { new Topic(topic, qos) });

        System.out.println("[Source] Subscribed to "+topic);
        log.info("[Source] Subscribed to "+topic);

        while (blockingConnection.isConnected()) {
            // receive blocks until the next message arrives, so the loop condition is checked
            // again only after each message.
            Message message = blockingConnection.receive();
            String msg = new String(message.getPayload(), StandardCharsets.UTF_8);
            // The message is acknowledged before collect is called, so the acknowledgement does
            // not depend on downstream processing succeeding.
            message.ack();
            sourceContext.collect(msg);
        }
        blockingConnection.disconnect();
    }

}
