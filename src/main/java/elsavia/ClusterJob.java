/*
 * Counts space-separated words from an MQTT topic in three-second windows and publishes each
 * word's count back to MQTT as "word:count" text. Messages go from the source to Splitter, which
 * emits one (word, 1) pair per token, then are keyed by the word, summed per window, formatted by
 * Merger and passed to the sink. Splitter2 reads that same "word:count" format back into pairs and
 * keeps only counts made entirely of digits.
 */
package elsavia;

import java.util.Properties;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.util.Collector;

public class ClusterJob {

    public static void main(String[] args) throws Exception {

        Configuration config = new Configuration();

        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        // The source reads its settings from "mqtt."-prefixed string keys, while the sink's keys
        // come from MQTTSink's constants. Each value passes through String.format as a pattern, so
        // a '%' in it would be read as a format specifier.
        Properties mqttSourceProp = new Properties();
        mqttSourceProp.setProperty("mqtt.client.id", String.format("4"));
        mqttSourceProp.setProperty("mqtt.server.url", String.format("tcp://mosquitto:1883"));
        mqttSourceProp.setProperty("mqtt.topic", String.format("topic1"));
        mqttSourceProp.setProperty("mqtt.username", String.format("mqtt-test"));
        mqttSourceProp.setProperty("mqtt.password", String.format("mqtt-test"));
        MQTTSource mqttSource = new MQTTSource(mqttSourceProp);

        Properties mqttSinkProp = new Properties();
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format("5"));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format("tcp://mosquitto:1883"));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format("topic2"));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("mqtt-flink-test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("mqtt-flink-test"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);

        DataStream<String> dataStream = env.addSource(mqttSource);
        // keyBy(0) groups by the word in tuple field 0, and sum(1) adds field 1 within each
        // window, so "to be or not to be" arriving in one window yields (to,2), (be,2), (or,1) and
        // (not,1). setParallelism(2) applies only to the sum operator.
        DataStream<Tuple2<String, Integer>> sumPairs = dataStream.flatMap(new Splitter()).keyBy(0).timeWindow(Time.seconds(3)).sum(1).setParallelism(2);

        sumPairs.flatMap(new Merger()).addSink(mqttSink);
        // execute program
        env.execute("Window WordCount");
    }

    public static class Merger implements FlatMapFunction<Tuple2<String, Integer>, String> {
        @Override
        public void flatMap(Tuple2<String, Integer> sit, Collector<String> collector) throws Exception {
            // Joins word and count with a colon, so ("be", 2) becomes "be:2".
            collector.collect(sit.f0 + ":" + sit.f1.toString());
        }
    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String sentence, Collector<Tuple2<String, Integer>> out) throws Exception {
            // split(" ") cuts at every single space, so a doubled or leading space yields an
            // empty-string token that is counted like a word. Trailing empty tokens are dropped.
            for (String word : sentence.split(" ")) {
                out.collect(new Tuple2<String, Integer>(word, 1));
            }
        }
    }

    public static class Splitter2 implements FlatMapFunction<String, Tuple2<String, Integer>> {
        // Parses "word:count" tokens
        @Override
        public void flatMap(String sentence, Collector<Tuple2<String, Integer>> out) throws Exception {
            for (String wordstring : sentence.split(" ")) {
                // the count follows the last colon, as a word may hold colons too
                int colon = wordstring.lastIndexOf(":");
                // When there is no colon, colon is -1 and substring(0) is the whole token, which
                // the check below then rejects.
                String count = wordstring.substring(colon + 1);
                // For example, "a:b:7" gives ("a:b", 7), while "x:" and "word" are skipped. A
                // digit run beyond int range makes parseInt throw NumberFormatException.
                if (colon >= 0 && count.matches("\\d+")) {
                    out.collect(new Tuple2<String, Integer>(wordstring.substring(0, colon), Integer.parseInt(count)));
                }
            }
        }
    }

}
