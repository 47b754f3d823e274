/*
 * Stand-in for a NATS Streaming server (no registry serves one). It speaks the streaming protocol
 * that the io.nats:java-nats-streaming client uses over a core NATS server (e.g. Debian's
 * nats-server), to which it talks the plain core NATS text protocol itself: connect, publish (with
 * acknowledgement), subscribe, unsubscribe and close. It keeps no store: a subscriber gets the
 * messages published after it subscribed, once each, in order; acknowledgements are taken and
 * nothing is redelivered.
 *
 * Run: java -cp <classpath> stubs.nats.NatsStreamingStandIn [nats://127.0.0.1:4222] [cluster id]
 */
package stubs.nats;

import io.nats.streaming.protobuf.CloseRequest;
import io.nats.streaming.protobuf.CloseResponse;
import io.nats.streaming.protobuf.ConnectRequest;
import io.nats.streaming.protobuf.ConnectResponse;
import io.nats.streaming.protobuf.MsgProto;
import io.nats.streaming.protobuf.PubAck;
import io.nats.streaming.protobuf.PubMsg;
import io.nats.streaming.protobuf.SubscriptionRequest;
import io.nats.streaming.protobuf.SubscriptionResponse;
import io.nats.streaming.protobuf.UnsubscribeRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class NatsStreamingStandIn implements AutoCloseable {

	private final Socket socket;
	private final OutputStream out;
	private final Thread reader;
	private final String prefix = "_STAN.standin." + UUID.randomUUID().toString().replace("-", "");
	private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<String, AtomicLong>();
	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();
	private final AtomicLong ackInboxes = new AtomicLong();

	private static final class Subscriber {
		final String clientId;
		final String subject;
		final String inbox;
		final String ackInbox;

		Subscriber(String clientId, String subject, String inbox, String ackInbox) {
			this.clientId = clientId;
			this.subject = subject;
			this.inbox = inbox;
			this.ackInbox = ackInbox;
		}
	}

	/** A message of the core NATS server: its subject, reply subject (or null) and data. */
	private static final class Message {
		final String subject;
		final String replyTo;
		final byte[] data;

		Message(String subject, String replyTo, byte[] data) {
			this.subject = subject;
			this.replyTo = replyTo;
			this.data = data;
		}
	}

	public NatsStreamingStandIn(String natsUrl, String clusterId) throws Exception {
		URI uri = new URI(natsUrl);
		socket = new Socket(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 4222);
		out = socket.getOutputStream();
		final InputStream in = new BufferedInputStream(socket.getInputStream());
		readLine(in); // INFO {...}
		write("CONNECT {\"verbose\":false,\"pedantic\":false,\"name\":\"nats-streaming-stand-in\"}\r\n"
				+ "SUB _STAN.discover." + clusterId + " 1\r\nSUB " + prefix + ".> 2\r\nPING\r\n", null);
		String line;
		while (!"PONG".equals(line = readLine(in))) {
			if (line.startsWith("-ERR")) {
				throw new IOException("NATS server refused the stand-in: " + line);
			}
		}
		reader = new Thread(() -> read(in), "nats-streaming-stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	/** Reads the server's messages (MSG subject sid [reply] size), answering its pings. */
	private void read(InputStream in) {
		try {
			String line;
			while ((line = readLine(in)) != null) {
				if (line.startsWith("MSG ")) {
					String[] fields = line.split(" ");
					byte[] data = new byte[Integer.parseInt(fields[fields.length - 1])];
					for (int read = 0, n; read < data.length; read += n) {
						if ((n = in.read(data, read, data.length - read)) < 0) {
							throw new IOException("closed in a message");
						}
					}
					readLine(in);
					handle(new Message(fields[1], fields.length == 5 ? fields[3] : null, data));
				} else if (line.equals("PING")) {
					write("PONG\r\n", null);
				}
			}
		} catch (IOException e) {
			if (!socket.isClosed()) {
				log("connection lost: " + e);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return null;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private synchronized void write(String text, byte[] data) {
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			if (data != null) {
				out.write(data);
				out.write('\r');
				out.write('\n');
			}
			out.flush();
		} catch (IOException e) {
			log("failed to write: " + e);
		}
	}

	private void publish(String subject, byte[] data) {
		write("PUB " + subject + " " + data.length + "\r\n", data);
	}

	private void handle(Message message) {
		try {
			String subject = message.subject;
			if (subject.startsWith("_STAN.discover.")) {
				ConnectRequest request = ConnectRequest.parseFrom(message.data);
				// Any client ID is taken, even one that is already connected, and the client's
				// heartbeat inbox is never pinged; a NATS Streaming server refuses a client ID
				// that is still registered and sends heartbeats to connected clients.
				reply(message, ConnectResponse.newBuilder()
						.setPubPrefix(prefix + ".pub")
						.setSubRequests(prefix + ".sub")
						.setUnsubRequests(prefix + ".unsub")
						.setSubCloseRequests(prefix + ".subclose")
						.setCloseRequests(prefix + ".close")
						.setProtocol(0)
						.build().toByteArray());
				log("connected " + request.getClientID());
			} else if (subject.startsWith(prefix + ".pub.")) {
				PubMsg published = PubMsg.parseFrom(message.data);
				long sequence = sequences.computeIfAbsent(published.getSubject(), s -> new AtomicLong()).incrementAndGet();
				for (Subscriber subscriber : subscribers) {
					if (subscriber.subject.equals(published.getSubject())) {
						publish(subscriber.inbox, MsgProto.newBuilder()
								.setSequence(sequence)
								.setSubject(published.getSubject())
								.setData(published.getData())
								.setTimestamp(System.currentTimeMillis() * 1000000L)
								.build().toByteArray());
					}
				}
				reply(message, PubAck.newBuilder().setGuid(published.getGuid()).build().toByteArray());
			} else if (subject.equals(prefix + ".sub")) {
				// Only the client ID, subject and inbox of the request are read; its start
				// position, durable name, queue group, max in flight and ack wait are ignored. So
				// each subscription starts with the next message published, and every subscriber
				// of a subject gets every message. A NATS Streaming server honors these settings,
				// for example delivering from the first stored message or sharing messages among a
				// queue group.
				SubscriptionRequest request = SubscriptionRequest.parseFrom(message.data);
				String ackInbox = prefix + ".ack." + ackInboxes.incrementAndGet();
				subscribers.add(new Subscriber(request.getClientID(), request.getSubject(), request.getInbox(), ackInbox));
				reply(message, SubscriptionResponse.newBuilder().setAckInbox(ackInbox).build().toByteArray());
				log(request.getClientID() + " subscribed to " + request.getSubject());
			} else if (subject.equals(prefix + ".unsub") || subject.equals(prefix + ".subclose")) {
				UnsubscribeRequest request = UnsubscribeRequest.parseFrom(message.data);
				subscribers.removeIf(s -> s.clientId.equals(request.getClientID()) && s.subject.equals(request.getSubject()));
				reply(message, SubscriptionResponse.newBuilder().build().toByteArray());
			} else if (subject.equals(prefix + ".close")) {
				CloseRequest request = CloseRequest.parseFrom(message.data);
				subscribers.removeIf(s -> s.clientId.equals(request.getClientID()));
				reply(message, CloseResponse.newBuilder().build().toByteArray());
				log("closed " + request.getClientID());
			}
			// acknowledgements (prefix.ack.N) need no answer
		} catch (Exception e) {
			log("failed to handle " + message.subject + ": " + e);
		}
	}

	private void reply(Message request, byte[] data) {
		if (request.replyTo != null) {
			publish(request.replyTo, data);
		}
	}

	private static void log(String text) {
		System.out.println("[nats-streaming stand-in] " + text);
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		NatsStreamingStandIn standIn = new NatsStreamingStandIn(args.length > 0 ? args[0] : "nats://127.0.0.1:4222",
				args.length > 1 ? args[1] : "test-cluster");
		log("running");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				standIn.close();
			} catch (Exception e) {
				// stopping anyway
			}
		}));
		Thread.currentThread().join();
	}
}
