/*
 * Each test launches a job as a separate JVM, feeds it over one MQTT client and reads back what it
 * publishes or writes to files. The only exception is the MQTTSourceTest test, which runs its job
 * inside the test JVM. The @Before method opens a fresh client and @After kills the job process
 * and disconnects. start launches the process and a reader thread copies its output into the
 * shared console list, which awaitConsole polls until the job reports its subscriptions. Tests
 * subscribe before starting a job so no output is missed. receive and counts sort their results so
 * arrival order never matters. awaitWindowStart lines bursts up with window boundaries before
 * publishing.
 */
package elsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.FileUtils;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each job's main class in its own JVM, as `mvn exec:java` does, against the broker on 127.0.0.1:1883,
 * feeds it by publishing and checks what it publishes or writes.
 */
public class JobsTest {
    static final String BROKER = "tcp://127.0.0.1:1883";
    static final File WORKDIR = new File("target");
    /**
     * Captures name, region and count and skips the millis field, so "A, 1712, east, 2" gives A,
     * east and 2. matches() requires the whole line to fit.
     */
    static final Pattern COUNT_LINE = Pattern.compile("(\\w+), \\d+, (\\w+), (\\d+)");

    /**
     * Synchronized because the reader thread appends while the test thread reads. Streaming over
     * it still needs the explicit lock taken in awaitConsole.
     */
    private final List<String> console = Collections.synchronizedList(new ArrayList<>());
    private Process job;
    /**
     * One connection per test, used for subscribe, publish and receive. Subscriptions made on it
     * collect the job's output.
     */
    private BlockingConnection client;

    @Before
    public void connect() throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost(BROKER);
        client = mqtt.blockingConnection();
        client.connect();
    }

    @After
    public void stop() throws Exception {
        if (job != null) {
            // waitFor blocks until the killed process has exited, so its broker connections and
            // output files are gone before the next test starts.
            job.destroyForcibly().waitFor();
        }
        client.disconnect();
    }

    // starts a job in its own JVM and waits until each of its sources has subscribed
    private void start(Class<?> main, int sources, String... args) throws Exception {
        // Uses the same java binary and classpath as the test JVM. Opens java.base's java.lang and
        // java.util packages to classpath code.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        // The working directory is target, so relative output folders the job creates land where
        // the File paths in these tests look. Merging stderr lets one reader capture everything,
        // and failure messages show it too.
        job = new ProcessBuilder(command).directory(WORKDIR).redirectErrorStream(true).start();
        // Draining the output keeps the child from blocking on a full pipe. The read ends when the
        // stream closes or the process is killed, and that exception is deliberately ignored.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(job.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (Exception ended) {
            }
        });
        // Daemon so a still-running reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // MQTTSource prints this line after subscribing. Waiting for it ensures messages published
        // next reach the job, since the broker drops non-retained messages with no subscriber.
        awaitConsole("[Source] Subscribed to", sources);
    }

    private static String[] jobArgs(String jobname, String sourcetopic, String sinktopic) {
        return new String[] {"--jobname", jobname, "--sourcemqtt", BROKER, "--sinkmqtt", BROKER,
                "--sourcetopic", sourcetopic, "--sinktopic", sinktopic};
    }

    private void awaitConsole(String text, int times) throws Exception {
        // Polls every 100 ms for up to 60 s and returns once at least `times` lines contain the
        // text.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            synchronized (console) {
                if (console.stream().filter(line -> line.contains(text)).count() >= times) {
                    return;
                }
            }
            // A dead process can print nothing more, so it stops waiting early and fails with the
            // captured output.
            if (!job.isAlive()) {
                break;
            }
        }
        fail("job did not print \"" + text + "\":\n" + String.join("\n", console));
    }

    private void subscribe(String topic) throws Exception {
        client.subscribe(new Topic[] {new Topic(topic, QoS.AT_LEAST_ONCE)});
    }

    private void publish(String topic, String... messages) throws Exception {
        for (String message : messages) {
            // Not retained, so nothing lingers on the topic for later subscribers.
            client.publish(topic, message.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
        }
    }

    // the next n messages on the subscribed topics, sorted
    private List<String> receive(int n) throws Exception {
        List<String> messages = new ArrayList<>();
        while (messages.size() < n) {
            // Waits up to 30 s for each message. A null means timeout, and the failure shows what
            // had arrived.
            Message message = client.receive(30, TimeUnit.SECONDS);
            if (message == null) {
                fail("received only " + messages);
            }
            messages.add(new String(message.getPayload(), StandardCharsets.UTF_8));
            message.ack();
        }
        Collections.sort(messages);
        return messages;
    }

    // sleeps until just after the next window of this size starts, so that a burst falls in one window
    private static void awaitWindowStart(long size) throws InterruptedException {
        // Targets boundaries at multiples of size since the epoch. With size 10000 and now%size
        // 7300 it sleeps 2700+200 = 2900 ms, landing 200 ms into the next window.
        Thread.sleep(size - System.currentTimeMillis() % size + 200);
    }

    // the "<region>:<count>" of "<name>, <millis>, <region>, <count>" lines, sorted, checking the name
    private static List<String> counts(List<String> lines, String name) {
        List<String> counts = new ArrayList<>();
        for (String line : lines) {
            Matcher matcher = COUNT_LINE.matcher(line);
            // Passing the line as the message makes a failing match show the offending text.
            assertTrue(line, matcher.matches());
            assertEquals(name, matcher.group(1));
            counts.add(matcher.group(2) + ":" + matcher.group(3));
        }
        Collections.sort(counts);
        return counts;
    }

    // waits until the part files under the folder hold n lines, and gives them
    private static List<String> fileLines(File folder, int n) throws Exception {
        List<String> lines = new ArrayList<>();
        // Re-reads every file on each pass because part files grow over time. Clearing first
        // avoids counting lines twice. On timeout it returns what it has, so the caller's
        // assertEquals reports the shortfall. The folder may not exist until the sink first
        // writes.
        for (long end = System.currentTimeMillis() + 30000; lines.size() < n && System.currentTimeMillis() < end; Thread.sleep(200)) {
            lines.clear();
            if (folder.exists()) {
                try (Stream<Path> files = Files.walk(folder.toPath())) {
                    for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        lines.addAll(Files.readAllLines(file));
                    }
                }
            }
        }
        return lines;
    }

    // running counts by region of east, east, west are east 1, east 2 and west 1, written as "<name>, <millis>, <region>, <count>" lines
    private void assertRunningCountsInFiles(String topic, File folder, String name) throws Exception {
        // east appears twice, so its running count reaches 2, while west stays at 1.
        publish(topic, "east:1", "east:2", "west:1");
        assertEquals(Arrays.asList("east:1", "east:2", "west:1"), counts(fileLines(folder, 3), name));
    }

    // runs a job with ARGS for this job name, which writes to "<jobname>output", and checks its running counts
    private void assertJobWritesRunningCountsToFiles(Class<?> main, String jobname) throws Exception {
        File folder = new File(WORKDIR, jobname + "output");
        // Removes files from earlier runs that would otherwise add extra lines.
        FileUtils.deleteDirectory(folder);
        start(main, 1, jobArgs(jobname, jobname + "in", jobname + "out"));
        assertRunningCountsInFiles(jobname + "in", folder, jobname);
    }

    @Test
    public void sumWordStreamCountsWordsInWindows() throws Exception {
        subscribe("topic3");
        // Two means it waits for two subscription lines before publishing.
        start(SumWordStream.class, 2);
        // words in two three-second windows, one with a colon, and a stray message on topic2, in one ten-second window
        awaitWindowStart(10000);
        publish("topic1", "to be or not to be");
        publish("topic2", "stray");
        // Pushes the second burst into the next three-second window, about 3.2 s in and still
        // inside the ten-second one. be appears twice then once, giving be:3, and the stray word
        // is absent from the output.
        Thread.sleep(3000);
        publish("topic1", "be a:b");
        assertEquals(Arrays.asList("a:b:1", "be:3", "not:1", "or:1", "to:2"), receive(5));
        // and it shows Flink's web UI
        try (InputStream config = new URL("http://localhost:8081/config").openStream()) {
            assertTrue(new String(config.readAllBytes(), StandardCharsets.UTF_8).contains("\"flink-version\":\"1.11.6\""));
        }
    }

    @Test
    public void mergedWordStreamPublishesOnlyTheTopTen() throws Exception {
        // twelve words, word i said i times
        StringBuilder words = new StringBuilder();
        // For i = 3 this appends "w3 w3 w3 "; the trailing space is trimmed before publishing.
        for (int i = 1; i <= 12; i++) {
            words.append(String.join(" ", Collections.nCopies(i, "w" + i))).append(' ');
        }
        subscribe("topic3");
        start(MergedWordStream.class, 1);
        awaitWindowStart(10000);
        publish("topic1", words.toString().trim());
        // ten more w1 in the next three-second window make w1 the third
        Thread.sleep(3000);
        publish("topic1", String.join(" ", Collections.nCopies(10, "w1")));
        // The list is sorted as strings, so "w10:10" comes before "w1:11" because '0' sorts below
        // ':'. With w1 at 11, w2 and w3 are the two left out.
        assertEquals(Arrays.asList("w10:10", "w11:11", "w12:12", "w1:11", "w4:4", "w5:5", "w6:6", "w7:7", "w8:8", "w9:9"), receive(10));
        // No eleventh message within 3 s confirms only ten were published.
        assertNull(client.receive(3, TimeUnit.SECONDS));
    }

    @Test
    public void operatorThreeCountsByRegionInWindows() throws Exception {
        subscribe("op3out");
        start(OperatorThree.class, 1, jobArgs("op3", "op3in", "op3out"));
        awaitWindowStart(5000);
        publish("op3in", "north:a", "north:b", "south:c");
        // Compared as raw strings, so the JSON spacing must match exactly.
        assertEquals(Arrays.asList("{\"region\":\"north\", \"count\":2}", "{\"region\":\"south\", \"count\":1}"), receive(2));
    }

    @Test
    public void operatorOneKeepsTheFirstEightFields() throws Exception {
        subscribe("op1out");
        start(OperatorOne.class, 1, jobArgs("op1", "op1in", "op1out"));
        publish("op1in", "a:b:c:d:e:f:g:h:i:j");
        // Ten colon-separated fields go in and only the first eight come out.
        assertEquals(Arrays.asList("a:b:c:d:e:f:g:h"), receive(1));
    }

    @Test
    public void operatorTwoRelays() throws Exception {
        subscribe("op2out");
        start(OperatorTwo.class, 1, jobArgs("op2", "op2in", "op2out"));
        publish("op2in", "hello relay");
        assertEquals(Arrays.asList("hello relay"), receive(1));
    }

    @Test
    public void operatorStreamThreeWritesRunningCountsToFiles() throws Exception {
        assertJobWritesRunningCountsToFiles(OperatorStreamThree.class, "ost3");
    }

    @Test
    public void operatorStreamFourWritesRunningCountsToFiles() throws Exception {
        assertJobWritesRunningCountsToFiles(OperatorStreamFour.class, "ost4");
    }

    @Test
    public void mqttSourceTestReadsATopicOnAHostAndPort() throws Exception {
        // retained, so that the source gets it whenever it subscribes
        client.publish("sourcetest", "hello source".getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, true);
        subscribe("sourcetestout");
        Properties sinkProp = new Properties();
        sinkProp.setProperty(MQTTSink.CLIENT_ID, "sourcetest");
        sinkProp.setProperty(MQTTSink.URL, BROKER);
        sinkProp.setProperty(MQTTSink.TOPIC, "sourcetestout");
        sinkProp.setProperty(MQTTSink.USERNAME, "test");
        sinkProp.setProperty(MQTTSink.PASSWORD, "test");
        // This job runs inside the test JVM, so job stays null and stop only disconnects the
        // client.
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.addSource(new MQTTSourceTest("127.0.0.1", 1883, "sourcetest")).addSink(new MQTTSink(sinkProp));
        env.executeAsync();
        try {
            assertEquals(Arrays.asList("hello source"), receive(1));
        } finally {
            // An empty retained payload clears the retained message, so later runs do not receive
            // it. Doing this in finally clears it even when the assertion fails.
            client.publish("sourcetest", new byte[0], QoS.AT_LEAST_ONCE, true);
        }
    }

    @Test
    public void streamAWCountsByRegionInWindowsOnTheGivenBrokers() throws Exception {
        subscribe("T-2");
        // Only brokers are passed; the job reads T-1 and writes T-2.
        start(StreamAW.class, 1, "--sourcemqtt", BROKER, "--sinkmqtt", BROKER);
        awaitWindowStart(5000);
        publish("T-1", "north:a", "north:b", "south:c");
        assertEquals(Arrays.asList("north:2", "south:1"), counts(receive(2), "AW"));
    }

    @Test
    public void streamAWritesRunningCountsToFilesFromTheGivenBroker() throws Exception {
        // A fixed folder name, resolved under target like the job's own working directory.
        File folder = new File(WORKDIR, "outputTrafficTest");
        FileUtils.deleteDirectory(folder);
        start(StreamA.class, 1, "--sourcemqtt", BROKER, "--sinkmqtt", BROKER);
        assertRunningCountsInFiles("T-1", folder, "A");
    }

    @Test
    public void flowCheckTagsEachMessageWithTheJobName() throws Exception {
        subscribe("fcout");
        start(FlowCheck.class, 1, jobArgs("fc1", "fcin", "fcout"));
        publish("fcin", "hello");
        assertEquals(Arrays.asList("hello_fc1"), receive(1));
        // Also checks that the job printed the tagged message to its console.
        awaitConsole("hello_fc1", 1);
    }
}
