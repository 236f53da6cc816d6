/*
 * Tests MonitorClient end to end by launching it in its own JVM, pointed at an embedded ActiveMQ
 * broker, and checking its standard output line by line. Each start call builds the command, and a
 * daemon thread copies the child's output into a queue. nextLine takes from that queue with a
 * timeout, type writes to the child's standard input, and exitStatus waits for the child to end. A
 * test must call start before the other helpers, since they use the client and lines fields it
 * sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs MonitorClient as a child JVM against an embedded broker, since it always ends in System.exit.
 */
public class MonitorClientTest {

	/**
	 * The client prints this second, after its connect line, and tests wait for it before
	 * publishing or typing.
	 */
	private static final String SUBSCRIBED = "Subscribed to JMS topic \"monitor.samples\"";

	private BrokerService broker;
	private String url;
	private Process client;
	private BlockingQueue<String> lines;

	@Before
	public void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the OS choose a free port, and the connect string reports the real one,
		// which is passed to the child as its JNDI provider URL.
		url = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
		broker.start();
		broker.waitUntilStarted();
	}

	@After
	public void stop() throws Exception {
		// Only the most recently started client is held here.
		if (client != null)
			client.destroyForcibly();
		broker.stop();
	}

	@Test
	public void printsEachMapMessage() throws Exception {
		start(url);
		assertEquals("Connected to " + url, nextLine());
		assertEquals(SUBSCRIBED, nextLine());

		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createTopic("monitor.samples"));
			MapMessage sample = session.createMapMessage();
			sample.setStringProperty("AgentName", "agent-1");
			sample.setStringProperty("SamplerId", "cpu-sampler");
			sample.setStringProperty("MessageType", "sample");
			sample.setInt("load", 42);
			sample.setString("aKeyThatIsLongerThanThirtyCharacters", "long");
			producer.send(sample);
			producer.send(session.createTextMessage("ignored"));
			MapMessage partial = session.createMapMessage();
			partial.setStringProperty("AgentName", "agent-2");
			partial.setDouble("cpu", 0.5);
			producer.send(partial);
		} finally {
			connection.close();
		}

		// Each name is padded with dots to 30 characters and followed by a space and the value, so
		// "load" gets 26 dots. These three properties come first, in this order.
		assertEquals("AgentName..................... agent-1", nextLine());
		assertEquals("SamplerId..................... cpu-sampler", nextLine());
		assertEquals("MessageType................... sample", nextLine());
		// Map bodies have no fixed order, so they are compared as a set. A key longer than 30
		// characters gets no dots.
		assertEquals(new HashSet<>(Arrays.asList("load.......................... 42",
				"aKeyThatIsLongerThanThirtyCharacters long")),
				new HashSet<>(Arrays.asList(nextLine(), nextLine())));
		// A blank line ends each message. The text message sent between the two map messages
		// printed nothing.
		assertEquals("", nextLine());
		assertEquals("AgentName..................... agent-2", nextLine());
		// A property that was never set prints as null.
		assertEquals("SamplerId..................... null", nextLine());
		assertEquals("MessageType................... null", nextLine());
		assertEquals("cpu........................... 0.5", nextLine());
		assertEquals("", nextLine());
	}

	@Test
	public void quitsOnQ() throws Exception {
		start(url);
		nextLine();
		assertEquals(SUBSCRIBED, nextLine());

		type("abc\n");
		// A line other than Q must not end the client, so waitFor should time out.
		assertFalse(client.waitFor(1, TimeUnit.SECONDS));
		type("Q\n");
		assertEquals("Closing topic connection", nextLine());
		assertEquals(0, exitStatus());

		start(url);
		nextLine();
		assertEquals(SUBSCRIBED, nextLine());
		// Closing standard input also makes the client close and exit with status 0.
		client.getOutputStream().close();
		assertEquals("Closing topic connection", nextLine());
		assertEquals(0, exitStatus());
	}

	@Test
	public void reportsFailures() throws Exception {
		// The topic name is set to one that JNDI cannot resolve.
		start(url, "-DsamplesTopic=unbound.topic");
		nextLine();
		assertTrue(nextLine().startsWith("JNDI lookup problem: javax.naming.NameNotFoundException: "));

		int port;
		// Binding port 0 and then closing the socket yields a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		start("tcp://localhost:" + port);
		nextLine();
		assertTrue(nextLine().startsWith("Connection problem: "));

		start(url);
		nextLine();
		assertEquals(SUBSCRIBED, nextLine());
		// Stopping the broker under a subscribed client makes it exit with status 1.
		broker.stop();
		assertEquals(1, exitStatus());
	}

	private void start(String providerUrl, String... properties) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.naming.provider.url=" + providerUrl));
		command.addAll(Arrays.asList(properties));
		command.add("MonitorClient");
		// Standard error goes to the test's own console and stays out of the queue.
		client = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BlockingQueue<String> output = new LinkedBlockingQueue<>();
		// Each start gets a fresh queue, so later reads never see an earlier child's output.
		lines = output;
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
		// The stream ends when the child exits. The thread is a daemon so it cannot keep the test
		// JVM alive.
		Thread thread = new Thread(() -> reader.lines().forEach(output::add));
		thread.setDaemon(true);
		thread.start();
	}

	private String nextLine() throws InterruptedException {
		// poll returns null on timeout, which the assertion turns into a failure.
		String line = lines.poll(20, TimeUnit.SECONDS);
		assertNotNull("no line from the client in time", line);
		return line;
	}

	private void type(String text) throws IOException {
		client.getOutputStream().write(text.getBytes());
		// Flushing passes the bytes to the child right away.
		client.getOutputStream().flush();
	}

	private int exitStatus() throws InterruptedException {
		// exitValue only works once the process has ended, so waitFor must succeed first.
		assertTrue("the client did not end in time", client.waitFor(20, TimeUnit.SECONDS));
		return client.exitValue();
	}
}
