/*
 * Counts words from an MQTT topic and every ten seconds publishes up to ten of the most frequent
 * words as "word:count" lines. Messages are split on spaces into (word, 1) pairs and summed per
 * word over three-second windows. All those per-window sums are then gathered into one ten-second
 * all-window, whose function merges, sorts and truncates them before Merger formats them for the
 * sink.
 */
package elsavia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.windowing.AllWindowFunction;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.streaming.api.windowing.windows.TimeWindow;
import org.apache.flink.util.Collector;

public class MergedWordStream {

    public static void main(String[] args) throws Exception {

        // createLocalEnvironment runs the job inside this JVM instead of submitting it to a
        // cluster, so calling main starts the pipeline directly.
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment();

        Properties mqttSourceProp = new Properties();
        mqttSourceProp.setProperty("mqtt.client.id", String.format("4"));
        mqttSourceProp.setProperty("mqtt.server.url", String.format("tcp://127.0.0.1:1883"));
        mqttSourceProp.setProperty("mqtt.topic", String.format("topic1"));
        mqttSourceProp.setProperty("mqtt.username", String.format("mqtt-test"));
        mqttSourceProp.setProperty("mqtt.password", String.format("mqtt-test"));
        MQTTSource mqttSource = new MQTTSource(mqttSourceProp);

        Properties mqttSinkProp = new Properties();
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format("5"));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format("tcp://127.0.0.1:1883"));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format("topic3"));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("mqtt-flink-test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("mqtt-flink-test"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);


        DataStream<String> dataStream = env.addSource(mqttSource);
        // Emits the top 10 words by count over each 10 second window
        DataStream<Tuple2<String, Integer>> sumPairs = dataStream.flatMap(new Splitter()).keyBy(0).timeWindow(Time.seconds(3)).sum(1).keyBy(0).timeWindowAll(Time.seconds(10)).apply(new AllWindowFunction<Tuple2<String, Integer>, Tuple2<String, Integer>, TimeWindow>() {
            // timeWindowAll gathers the output for every key into one window that runs with
            // parallelism 1, so apply sees all words from the ten seconds at once.
            @Override
            public void apply(TimeWindow timeWindow, Iterable<Tuple2<String, Integer>> iterable, Collector<Tuple2<String, Integer>> out) throws Exception {
                // a word counted in several three-second windows gets the sum of its counts
                Map<String, Integer> sums = new LinkedHashMap<String, Integer>();
                for(Tuple2<String, Integer> val : iterable) {
                    // Inputs (a,2), (b,5) and (a,4), for example, give a=6 and b=5. The
                    // LinkedHashMap keeps first-seen order, which decides ties in the sort below.
                    sums.merge(val.f0, val.f1, Integer::sum);
                }
                List<Tuple2<String, Integer>> sorted = new ArrayList<Tuple2<String, Integer>>();
                for(Map.Entry<String, Integer> sum : sums.entrySet()) {
                    sorted.add(new Tuple2<String, Integer>(sum.getKey(), sum.getValue()));
                }
                // Sorts by count, highest first. Collections.sort is stable, so words with equal
                // counts keep their first-seen order from the map.
                Collections.sort(sorted, new Comparator<Tuple2<String, Integer>>() {
                    @Override
                    public int compare(Tuple2<String, Integer> o1, Tuple2<String, Integer> o2) {
                        // Comparing intValue() rather than the Integer objects with == avoids an
                        // identity comparison of boxed values outside the small-integer cache.
                        if (o1.f1.intValue() == o2.f1.intValue())
                            return 0;
                        return o1.f1.intValue() > o2.f1.intValue() ? -1 : 1;
                    }
                });
                // Emits at most ten entries. With fewer words every entry is emitted, and an empty
                // window emits nothing.
                for(int i = 0; i < Math.min(10, sorted.size()); i++) {
                    String word = sorted.get(i).f0;
                    Integer count = sorted.get(i).f1;
                    out.collect(new Tuple2<String, Integer>(word,count));
                }
            }
        });

        sumPairs.flatMap(new Merger()).addSink(mqttSink);
        // execute program
        env.execute("Window WordCount");
    }

    /**
     * Plain holder that pairs a word with its count.
     */
    public static class entries {
        String word;
        Integer count;

        public entries(String word, Integer count) {
            this.word = word;
            this.count = count;
        }
    }

    public static class Merger implements FlatMapFunction<Tuple2<String, Integer>, String> {
        @Override
        public void flatMap(Tuple2<String, Integer> sit, Collector<String> collector) throws Exception {
            collector.collect(sit.f0 + ":" + sit.f1.toString());
        }
    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        @Override
        public void flatMap(String sentence, Collector<Tuple2<String, Integer>> out) throws Exception {
            // As in the other jobs, consecutive or leading spaces produce empty-string words that
            // are counted too.
            for (String word : sentence.split(" ")) {
                out.collect(new Tuple2<String, Integer>(word, 1));
            }
        }
    }
}
