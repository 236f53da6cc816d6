import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JMS client that subscribes to a monitoring topic and prints every received
 * map message to the console.
 * <p>
 * The TopicConnectionFactory and the topic are looked up through JNDI. The topic
 * name is taken from the system property "samplesTopic" and defaults to
 * "monitor.samples". The client runs until 'q' or 'Q' is typed or standard input ends.
 */
public class MonitorClient implements MessageListener, ExceptionListener {

        /**
         * JMS control
         */
        private TopicConnection topicConnection  = null;
        private TopicSession topicSession  = null;

        /**
         * Creates an MonitorClient Client
         */
        public MonitorClient() {

                int status = 0;
                try {
                        Context ctx = new InitialContext();
                        Hashtable env = ctx.getEnvironment();
                        System.out.println("Connected to "+env.get(InitialContext.PROVIDER_URL));

			TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) ctx.lookup("TopicConnectionFactory");

			String topicNameToMonitor = System.getProperty("samplesTopic", "monitor.samples");
			Topic topic = (Topic) ctx.lookup(topicNameToMonitor);

			// Both lookups must finish before the context is closed.
			ctx.close();

                        topicConnection = topicConnectionFactory.createTopicConnection();
                        // A connection failure reported here ends the process with status 1
                        // through onException.
                        topicConnection.setExceptionListener(this);

			// Non-transacted; AUTO_ACKNOWLEDGE acknowledges each message once onMessage returns.
			topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                        TopicSubscriber topicSubscriber = topicSession.createSubscriber(topic);
                        topicSubscriber.setMessageListener(this);
                        // Delivery starts only here, after the listener is set; this subscriber is
                        // non-durable, so messages published before it was created are not
                        // received.
                        topicConnection.start();
			System.out.println("Subscribed to JMS topic \"" + topicNameToMonitor + "\"");

                        // Wait for quit
                        wait_for_quit();
                } catch (JMSException jmse){
                        System.out.println("Connection problem: "+jmse.toString());
                        status = 1;
                } catch (NamingException jndie) {
                        System.out.println("JNDI lookup problem: "+jndie.toString());
                        status = 1;
                } finally {
                        // Cleaning up
                        if (topicConnection != null){
                                try {
                                        System.out.println("Closing topic connection\n");
                                        if (topicSession != null)
                                                topicSession.close();
                                        topicConnection.close();
                                } catch (Exception ignored){
                                }
                        }
                        // Runs on every path, so the constructor never returns; the process
                        // exits with status 1 after a JNDI or connection failure.
                        System.exit(status);
                }
        }

        /**
         * Prints the AgentName, SamplerId and MessageType properties and every
         * map entry of a received map message. Other messages are ignored.
         */
        public void onMessage(Message msg) {
                if( !(msg instanceof MapMessage) ) 
                        return;

		MapMessage mapMessage = (MapMessage) msg;
		
		try {
			// A missing property comes back as null and is printed as "null" by format.
			System.out.println(format("AgentName", mapMessage.getStringProperty("AgentName")));
			System.out.println(format("SamplerId", mapMessage.getStringProperty("SamplerId")));
			System.out.println(format("MessageType", mapMessage.getStringProperty("MessageType")));

			// The order of map names is whatever the provider returns.
			for (Enumeration enumeration = mapMessage.getMapNames(); enumeration.hasMoreElements();)
			{
				String key = (String) enumeration.nextElement();
				Object value = mapMessage.getObject(key);
				System.out.println(format(key, value));
			}

			System.out.println();
		}
		catch (JMSException exception){
			// A failure on one message is only logged; later messages are still delivered.
			exception.printStackTrace();
		}
        }

        /**
         * ExceptionListener 
         */
        public void onException(JMSException e) {
		e.printStackTrace();
                System.exit(1);
        }

	// Pads the key with dots to a fixed width and appends the value
	private String format(String key, Object value) {
		if (value == null)
			value = "null";

		StringBuffer buffer = new StringBuffer(128);
		// Keys longer than padSize give a negative padding and get no dots; e.g. "AgentName" (9
		// chars) gets 21 dots, then a space and the value.
		int padding = padSize-key.length();

		buffer.append(key);
		for (int i = 0; i < padding; ++i)
			buffer.append(".");

		buffer.append(" ").append(value.toString());
		return buffer.toString();
	}

        /**
         * Reads standard input until 'q' or 'Q' is typed or the input ends.
         * 
         * @return 1 if an I/O error occurred, otherwise 0
         *
         */
        public static int wait_for_quit () {
                InputStreamReader r = new InputStreamReader(System.in);
                char c = '\0';
                int errors = 0;

                while (c!= 'q' && c!='Q'){
                        try {
                                // Reads one character at a time, so newlines and other keys just
                                // repeat the loop; an I/O error sets errors but keeps reading.
                                int read = r.read();
                                if (read == -1)
                                        break;
                                c = (char) read;
                        } catch (IOException e) {
                                System.out.println("I/O exception: "+e.toString());
                                errors = 1;
                        }
                }
                return errors;
        }

        /**
         * Main method.
         */
        public static void main(String[] args) {
                new MonitorClient();
        }

	static final private int padSize = 30;

}
