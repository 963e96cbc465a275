/*
 * Runs two pipelines in one local job, and they meet only through the broker. The first splits
 * each message on spaces, counts each word in tumbling three-second keyed windows and publishes
 * "word:count" strings. The second subscribes to that same topic, parses those strings back with
 * Splitter2, gathers every pair from a ten-second window into one call, and publishes the top
 * entries in the same format. Merger and Splitter2 therefore share one text format, and a change
 * to one must be mirrored in the other.
 */
package elsavia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.util.Pair;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.windowing.AllWindowFunction;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.streaming.api.windowing.windows.TimeWindow;
import org.apache.flink.util.Collector;

/**
 * Streaming windowed word count over MQTT.
 *
 * <p>Words read from "topic1" are counted in three-second windows and published to "topic2".
 * The counts read back from "topic2" are ranked every ten seconds and the top ten
 * are published to "topic3".
 */
@SuppressWarnings("serial")
public class SumWordStream {


    public static void main(String[] args) throws Exception {
        //init
        Configuration config = new Configuration();
        // With this flag, the local environment created below starts Flink's web dashboard
        // alongside the job.
        config.setBoolean("local.start-webserver", true);
        // The job runs in an in-process mini cluster inside this JVM instead of being submitted to
        // a cluster.
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironmentWithWebUI(config);

        Properties mqttSourceProp = new Properties();
        // MQTT brokers drop an existing connection when another client connects with the same
        // client id. The four clients here therefore use distinct ids, "4" to "7".
        mqttSourceProp.setProperty("mqtt.client.id", String.format("4"));
        mqttSourceProp.setProperty("mqtt.server.url", String.format("tcp://127.0.0.1:1883"));
        mqttSourceProp.setProperty("mqtt.topic", String.format("topic1"));
        mqttSourceProp.setProperty("mqtt.username", String.format("mqtt-test"));
        mqttSourceProp.setProperty("mqtt.password", String.format("<mqtt-password>"));
        MQTTSource mqttSource = new MQTTSource(mqttSourceProp);

        Properties mqttSinkProp = new Properties();
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format("5"));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format("tcp://127.0.0.1:1883"));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format("topic2"));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("mqtt-flink-test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("<mqtt-password>"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);

        // source flow:
        //   mqttSource -> sumPairs (topic, count) -> merge -> mqttSink
        // 1. get data
        DataStream<String> dataStream = env.addSource(mqttSource);

        // 2. sum count
        // three seconds in one time window
        DataStream<Tuple2<String, Integer>> sumPairs =
                dataStream.flatMap(new Splitter())
                        .keyBy(0)
                        .timeWindow(Time.seconds(3))
                        .sum(1);

        // 3. generate msg
        sumPairs.flatMap(new Merger())
                .addSink(mqttSink);

        // This source re-reads what mqttSink publishes, so the ranking stage receives its input
        // over the broker rather than through a direct edge in the job graph.
        Properties mqttSourceTopic2 = new Properties();
        mqttSourceTopic2.setProperty("mqtt.client.id", String.format("6"));
        mqttSourceTopic2.setProperty("mqtt.server.url", String.format("tcp://127.0.0.1:1883"));
        mqttSourceTopic2.setProperty("mqtt.topic", String.format("topic2"));
        mqttSourceTopic2.setProperty("mqtt.username", String.format("mqtt-test"));
        mqttSourceTopic2.setProperty("mqtt.password", String.format("<mqtt-password>"));
        MQTTSource mqttSource2 = new MQTTSource(mqttSourceTopic2);

        Properties mqttSinkTopic3 = new Properties();
        mqttSinkTopic3.setProperty(MQTTSink.CLIENT_ID, String.format("7"));
        mqttSinkTopic3.setProperty(MQTTSink.URL, String.format("tcp://127.0.0.1:1883"));
        mqttSinkTopic3.setProperty(MQTTSink.TOPIC, String.format("topic3"));
        mqttSinkTopic3.setProperty(MQTTSink.USERNAME, String.format("mqtt-flink-test"));
        mqttSinkTopic3.setProperty(MQTTSink.PASSWORD, String.format("<mqtt-password>"));
        MQTTSink mqttSink3 = new MQTTSink(mqttSinkTopic3);
        DataStream<String> dataStream2 = env.addSource(mqttSource2);
        // timeWindowAll puts every element of a ten-second window into one window across all keys
        // and runs with parallelism one. The function below therefore sees each word that arrived
        // in those ten seconds.
        DataStream<Tuple2<String, Integer>> topPairs =
                dataStream2.flatMap(new Splitter2())
                    .keyBy(0)
                    .timeWindowAll(Time.seconds(10))
                    .apply(new AllWindowFunction<Tuple2<String, Integer>, Tuple2<String, Integer>, TimeWindow>() {
                        @Override
                        public void apply(TimeWindow timeWindow, Iterable<Tuple2<String, Integer>> values, Collector<Tuple2<String, Integer>> out) throws Exception {
                            // a word counted in several three-second windows gets the sum of its counts
                            Map<String, Integer> sums = new LinkedHashMap<>();
                            // The LinkedHashMap keeps words in the order they first appear in the
                            // window, and that order decides ties after sorting.
                            for (Tuple2<String, Integer> val : values) {
                                sums.merge(val.f0, val.f1, Integer::sum);
                            }
                            // The sums are copied into a list because only a list can be sorted by
                            // value.
                            List<Pair<String, Integer>> unsorted = new ArrayList<>();
                            for (Map.Entry<String, Integer> sum : sums.entrySet()) {
                                unsorted.add(new Pair<>(sum.getKey(), sum.getValue()));
                            }

                            // use Collection to sort, highest count first
                            Collections.sort(unsorted, new Comparator<Pair<String, Integer>>() {
                                @Override
                                public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
                                    // Equal counts compare as 0, and Collections.sort is stable,
                                    // so tied words keep their first-seen order. For example,
                                    // (a,2), (b,5), (a,4), (c,6) sum to a=6, b=5, c=6 and sort to
                                    // a, c, b.
                                    if (o1.getValue().equals(o2.getValue())) {
                                        return 0;
                                    }
                                    // The Integer values unbox for this comparison; the larger
                                    // count returns -1 so it sorts first.
                                    return o1.getValue() > o2.getValue() ? -1 : 1;
                                }
                            });

                            // choose the first ten
                            for (int i = 0; i < 10 && i < unsorted.size(); i++) {
                                // The i < unsorted.size() bound lets a window with fewer than ten
                                // distinct words emit all of them.
                                String word = unsorted.get(i).getKey();
                                Integer count = unsorted.get(i).getValue();

                                // Each ranked word is emitted as its own tuple, so the top list
                                // reaches the sink as up to ten separate messages.
                                out.collect(new Tuple2<>(word, count));
                            }
                        }
                    });

        // Each ranked pair becomes one "word:count" message on the third topic.
        topPairs.flatMap(new Merger())
                .addSink(mqttSink3);

        // Both pipelines run as parts of this single job.
        env.execute("Window WordCount");
    }

    // merger words
    public static class Merger implements FlatMapFunction<Tuple2<String, Integer>, String> {
        @Override
        public void flatMap(Tuple2<String, Integer> sit, Collector<String> collector) throws Exception {
            // ("hello", 3) becomes "hello:3", the form Splitter2 parses back.
            String msg = sit.f0 + ":"  + sit.f1.toString();
            collector.collect(msg);
        }
    }

    // split words and convert them to tuple (word, 1)
    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {

        @Override
        public void flatMap(String sentence, Collector<Tuple2<String, Integer>> out) throws Exception {
            // Splits on every single space, so "to be" gives (to,1) and (be,1). Two adjacent
            // spaces yield an empty word, which is counted too. Trailing spaces add nothing
            // because split drops trailing empty strings.
            for (String word: sentence.split(" ")) {
                out.collect(new Tuple2<String, Integer>(word, 1));
            }
        }
    }

    // parse "word:count" entries and convert them to tuple (word, count)
    public static class Splitter2 implements FlatMapFunction<String, Tuple2<String, Integer>> {

        @Override
        public void flatMap(String sentence, Collector<Tuple2<String, Integer>> out) throws Exception {
            // One incoming message may carry several space-separated "word:count" tokens.
            for (String wordstring: sentence.split(" ")) {
                // the count follows the last colon, as a word may hold colons too
                int colon = wordstring.lastIndexOf(":");
                // Without a colon, lastIndexOf returns -1 and substring(0) is the whole token; the
                // colon >= 0 check below then drops it.
                String count = wordstring.substring(colon + 1);
                // \\d+ needs at least one digit, so "a:" and "a:-1" are dropped, while "a:b:3"
                // gives ("a:b", 3). A digit run beyond int range still matches, and parseInt then
                // throws NumberFormatException.
                if (colon >= 0 && count.matches("\\d+")) {
                    out.collect(new Tuple2<String, Integer>(wordstring.substring(0, colon), Integer.parseInt(count)));
                }
            }
        }
    }
}
