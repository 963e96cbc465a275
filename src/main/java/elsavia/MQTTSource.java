package elsavia;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.flink.streaming.api.functions.source.RichSourceFunction;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * Emits the payload of each message on an MQTT topic as a UTF-8 string.
 * Reads the keys "mqtt.client.id", "mqtt.server.url", "mqtt.topic", "mqtt.username" and "mqtt.password".
 */
public class MQTTSource extends RichSourceFunction<String> {

    private final Properties properties;
    /**
     * Volatile because cancel runs on a different thread from run. The loop sees the change within
     * one receive timeout.
     */
    private volatile boolean running = true;

    public MQTTSource(Properties properties) {
        this.properties = properties;
    }

    @Override
    public void cancel() {
        running = false;
    }

    @Override
    public void run(SourceFunction.SourceContext<String> sourceContext) throws Exception {
        String topic = properties.getProperty(MQTTSink.TOPIC);
        // Every parallel instance uses the client id as given, without the subtask suffix
        // MQTTSink.open adds.
        BlockingConnection blockingConnection = MQTTSink.connect(properties, properties.getProperty(MQTTSink.CLIENT_ID));
        blockingConnection.subscribe(new Topic[] { new Topic(topic, QoS.AT_LEAST_ONCE) });

        // JobsTest waits for this exact text, once per source, before it publishes.
        System.out.println("[Source] Subscribed to "+topic);

        while (running) {
            // wake up each second to see whether the job was cancelled
            Message message = blockingConnection.receive(1, TimeUnit.SECONDS);
            if (message != null) {
                sourceContext.collect(new String(message.getPayload(), StandardCharsets.UTF_8));
                // Acknowledged only after collect returns.
                message.ack();
            }
        }
        // Reached only after cancel ends the loop.
        blockingConnection.disconnect();
    }
}
