/*
 * Counts incoming MQTT messages by their first colon-separated field and writes a running total
 * for each update to rolling text files. Splitter turns each message into a (key, 1) pair. keyBy
 * on tuple field 0 and sum on field 1 keep one cumulative count per key with no window, so every
 * input produces a new total. An anonymous flatMap prefixes each total with the job name and the
 * current wall-clock time in milliseconds before the file sink writes it. Broker URLs, topics and
 * the job name come from command-line arguments.
 */
package elsavia;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.serialization.SimpleStringEncoder;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.fs.Path;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.filesystem.StreamingFileSink;
import org.apache.flink.streaming.api.functions.sink.filesystem.rollingpolicies.DefaultRollingPolicy;
import org.apache.flink.util.Collector;

public class OperatorStreamThree{
    public static void main(String[] args) throws Exception {

        Configuration config = new Configuration();
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        final ParameterTool parameters = ParameterTool.fromArgs(args);
        // A missing argument comes back as null, and the String.format calls below throw
        // NullPointerException when given null.
        String jobname = parameters.get("jobname");
        String sourcemqtt = parameters.get("sourcemqtt");
        String sinkmqtt = parameters.get("sinkmqtt");
        String sourcetopic = parameters.get("sourcetopic");
        String sinktopic = parameters.get("sinktopic");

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
        mqttSinkProp.setProperty(MQTTSink.CLIENT_ID, String.format(pub_client_id));
        mqttSinkProp.setProperty(MQTTSink.URL, String.format(sinkmqtt));
        mqttSinkProp.setProperty(MQTTSink.TOPIC, String.format(sinktopic));
        mqttSinkProp.setProperty(MQTTSink.USERNAME, String.format("test"));
        mqttSinkProp.setProperty(MQTTSink.PASSWORD, String.format("test"));
        MQTTSink mqttSink = new MQTTSink(mqttSinkProp);
        /******************************************/


        DataStream<String> dataStream = env.addSource(mqttSource);
        // There is no window, so the count for a key never resets. For inputs "x:1", "y:2", "x:3"
        // the stream emits (x,1), (y,1), (x,2), one tuple per message.
        DataStream<Tuple2<String, Integer>> sumPairs = dataStream.flatMap(new Splitter())
                                                                .keyBy(0)
                                                                .sum(1);
        DataStream<String> dataStreamMerged = sumPairs.flatMap(new FlatMapFunction<Tuple2<String, Integer>, String>() {
            public void flatMap(Tuple2<String, Integer> sst, Collector<String> collector) throws Exception {
                // The timestamp is taken when the total is formatted, in processing time, and not
                // from the message itself.
                long unixTime = System.currentTimeMillis();
                String uts = String.valueOf(unixTime);
                // With job name "j" and tuple (x,2) the line reads "j, <millis>, x, 2", fields
                // separated by comma and space.
                String msg = jobname + ", " + uts + ", " + sst.f0 + ", " + sst.f1.toString();
                collector.collect(msg);
            }
        });

        // The job name is joined to "output" with no separator, so job "j" writes into the
        // relative directory "joutput".
        String outputPath = jobname + "output";
        // SimpleStringEncoder writes each string as UTF-8 followed by a newline. The policy rolls
        // a part file after one minute open, after five minutes without writes, or at 1073741824
        // bytes (1024*1024*1024, which still fits in an int), whichever comes first.
        final StreamingFileSink<String> sink = StreamingFileSink
                .forRowFormat(new Path(outputPath), new SimpleStringEncoder<String>("UTF-8"))
                .withRollingPolicy(
                        DefaultRollingPolicy.create()
                                .withRolloverInterval(TimeUnit.MINUTES.toMillis(1))
                                .withInactivityInterval(TimeUnit.MINUTES.toMillis(5))
                                .withMaxPartSize(1024 * 1024 * 1024)
                                .build())
                .build();
        dataStreamMerged.addSink(sink);
        // The job is submitted under the fixed name "Traffic Counter", not the jobname argument.
        env.execute("Traffic Counter");

    }

    public static class Splitter implements FlatMapFunction<String, Tuple2<String, Integer>> {
        public void flatMap(String s, Collector<Tuple2<String, Integer>> out) throws Exception {
            // A message without a colon is keyed by its whole text. Fields after the first are
            // ignored, and each message adds exactly 1.
            List<String> items = Arrays.asList(s.split(":"));
            out.collect(new Tuple2<String, Integer>(items.get(0), 1));
        }
    }



}
