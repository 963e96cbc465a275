package elsavia;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;

/**
 * Publishes each value of a stream as UTF-8 to an MQTT topic.
 * The keys of its Properties are the ones MQTTSource reads too.
 */
public class MQTTSink extends RichSinkFunction<String> {
    /**
     * These keys are read by connect, so MQTTSource and the tests share them. Renaming one changes
     * what every caller's Properties must hold.
     */
    public static final String CLIENT_ID = "mqtt.client.id";
    public static final String URL = "mqtt.server.url";
    public static final String TOPIC = "mqtt.topic";
    public static final String USERNAME = "mqtt.username";
    public static final String PASSWORD = "mqtt.password";

    private final Properties properties;
    /**
     * Transient because the sink object is serialized when the job is built. open makes a new
     * connection in each parallel instance.
     */
    private transient BlockingConnection blockingConnection;

    public MQTTSink(Properties properties) {
        this.properties = properties;
    }

    // connects to the broker named by the properties, as the given client id
    static BlockingConnection connect(Properties properties, String clientId) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost(properties.getProperty(URL));
        mqtt.setClientId(clientId);
        mqtt.setUserName(properties.getProperty(USERNAME));
        mqtt.setPassword(properties.getProperty(PASSWORD));
        BlockingConnection blockingConnection = mqtt.blockingConnection();
        // Blocks until the broker accepts or refuses. A refusal throws here and fails open or run.
        blockingConnection.connect();
        return blockingConnection;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        // the broker keeps one connection per client id: each parallel instance takes its own
        String clientId = properties.getProperty(CLIENT_ID);
        if (getRuntimeContext().getNumberOfParallelSubtasks() > 1) {
            // With id "sink" and two instances the ids are "sink_0" and "sink_1". A null id would
            // give "null_0".
            clientId = clientId + "_" + getRuntimeContext().getIndexOfThisSubtask();
        }
        blockingConnection = connect(properties, clientId);
    }

    @Override
    public void invoke(String value, Context context) throws Exception {
        // At least once and not retained: a value may arrive twice, and a subscriber that joins
        // later never sees it.
        blockingConnection.publish(properties.getProperty(TOPIC), value.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
    }

    @Override
    public void close() throws Exception {
        // Null when open threw before a connection was made.
        if (blockingConnection != null) {
            blockingConnection.disconnect();
        }
    }
}
