/*
 * Runs a Flink streaming job that reads text messages from an MQTT topic, cuts each one down to
 * its first six colon-separated fields, and publishes the result to a topic on a second MQTT
 * broker. main reads the job name, both broker URLs and both topics from command-line arguments.
 * It builds one property set for the source and one for the sink, then chains source, map and
 * sink. Finally it blocks in execute under the job name.
 */
package elsavia;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

public class OperatorStreamOne {
    public static void main(String[] args) throws Exception{

        Configuration config = new Configuration();
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        final ParameterTool parameters = ParameterTool.fromArgs(args);
        // ParameterTool.get returns null for an absent key, and String.format below throws
        // NullPointerException on a null format string, so all five arguments must be supplied.
        String jobname = parameters.get("jobname");
        String sourcemqtt = parameters.get("sourcemqtt");
        String sinkmqtt = parameters.get("sinkmqtt");
        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");

        // Both client ids come from the job name, and the different suffixes keep the subscribing
        // and publishing connections from using the same id.
        String sub_client_id = jobname + "_source";
        String pub_client_id = jobname + "_sink";

        /***********add stream source*********/
        Properties mqttSourceProp = new Properties();
        mqttSourceProp.setProperty("mqtt.client.id", String.format(sub_client_id));
        mqttSourceProp.setProperty("mqtt.server.url", String.format(sourcemqtt));
        mqttSourceProp.setProperty("mqtt.topic", String.format(sourcetopic));
        mqttSourceProp.setProperty("mqtt.username", String.format("test"));
        mqttSourceProp.setProperty("mqtt.password", String.format("test"));
        MQTTSource mqttSource = new MQTTSource(mqttSourceProp);
        /*************************************/

        /*************add stream sink*************/
        Properties mqttSinkProp = new Properties();
        // The sink keys come from constants declared on MQTTSink, while the source above uses
        // literal key strings.
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format(pub_client_id));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format(sinkmqtt));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format(sinktopic));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("test"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);
        /******************************************/


        DataStream<String> dataStream = env.addSource(mqttSource);
        // The map runs once per incoming message, and only its result reaches the sink.
        DataStream<String> filteredStream = dataStream.map(new StringFilter());
        filteredStream.addSink(mqttSink);
        // Nothing is read or published until this call, which submits the assembled graph and
        // blocks while the job runs.
        env.execute(jobname);

    }

    public static class StringFilter implements MapFunction<String, String> {
        @Override
        public String map(String s) throws Exception {
            // split drops trailing empty strings, so a message with fewer than six non-empty
            // trailing fields makes items.get throw and fails the task. For example,
            // "a:b:c:d:e:f:g" becomes "a:b:c:d:e:f", and anything after the sixth field is lost.
            List<String> items = Arrays.asList(s.split(":"));
            String msg = items.get(0) + ":" + items.get(1) + ":" + items.get(2) + ":" + items.get(3) + ":" + items.get(4) + ":" + items.get(5);
            return msg;
        }
    }
}
