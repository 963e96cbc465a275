/*
 * Relays messages from one MQTT broker and topic to another, appends "_" and the job name to each
 * message, and also prints every tagged message. All endpoints and the job name come from --key
 * value program arguments. Splitter and Merger turn a "region:..." message into a (region, 1)
 * pair, and a (region, count) pair into a small JSON object.
 */
package elsavia;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.Collector;

public class FlowCheck {

    public static void main(String[] args) throws Exception {

        Configuration config = new Configuration();

        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        // ParameterTool.get returns null for an absent key, so a missing --jobname makes the
        // client ids "null_source" and "null_sink".
        final ParameterTool parameters = ParameterTool.fromArgs(args);
        final String jobname = parameters.get("jobname");
        final String sourcemqtt = parameters.get("sourcemqtt");
		final String sinkmqtt = parameters.get("sinkmqtt");
        final String sourcetopic = parameters.get("sourcetopic");
		final String sinktopic = parameters.get("sinktopic");
		
		// Both client ids come from the job name, so the source and sink ids differ from each
		// other and from those of jobs started under another name.
		final String sub_client_id = jobname + "_source";
		final String pub_client_id = jobname + "_sink";

        Properties mqttSourceProp = new Properties();
        mqttSourceProp.setProperty("mqtt.client.id", String.format(sub_client_id));
        mqttSourceProp.setProperty("mqtt.server.url", String.format(sourcemqtt));
        mqttSourceProp.setProperty("mqtt.topic", String.format(sourcetopic));
        mqttSourceProp.setProperty("mqtt.username", String.format("test"));
        mqttSourceProp.setProperty("mqtt.password", String.format("test"));
        MQTTSource mqttSource = new MQTTSource(mqttSourceProp);

        Properties mqttSinkProp = new Properties();
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format(pub_client_id));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format(sinkmqtt));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format(sinktopic));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("test"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);

        DataStream<String> dataStream = env.addSource(mqttSource);
		
		DataStream<String> taggedStream = dataStream.map(new MapFunction<String, String>() {
			@Override
			public String map(String str) throws Exception {
				// With jobname "j1", "hello" becomes "hello_j1".
				return str+"_"+jobname;
			}
		});

		taggedStream.addSink(mqttSink);
		// print writes each tagged message to the standard output of the task that runs it, in
		// addition to the MQTT sink.
		taggedStream.print();

        env.execute(jobname);
    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String s, Collector<Tuple2<String, Integer>> out) throws Exception {
            // Only the text before the first ':' is kept, so "north:12:x" gives ("north", 1). A
            // message without ':' is keyed on the whole string, and an empty message is keyed on
            // "".
            List<String> items = Arrays.asList(s.split(":"));
            out.collect(new Tuple2<String, Integer>(items.get(0), 1));
        }
    }

    public static class Merger implements FlatMapFunction<Tuple2<String, Integer>, String> {
        @Override
        public void flatMap(Tuple2<String, Integer> sit, Collector<String> collector) throws Exception {
            // ("north", 3) becomes {"region":"north", "count":3}. The region is inserted as-is,
            // without escaping.
            String msg = "{\"region\":\"" + sit.f0 + "\", \"count\":" + sit.f1.toString() + '}';
            collector.collect(msg);
        }
    }
}
