// Stand-in for the WS-Discovery library's server (no registry serves that library). A small
// WS-Discovery (SOAP over UDP, multicast 239.255.255.250:3702) target service: it announces each
// published service with Hello, withdraws it with Bye, and answers Probe messages whose types and
// scopes match a published service with a unicast ProbeMatches.
package com.ms.wsdiscovery;

import com.ms.wsdiscovery.network.exception.WsDiscoveryNetworkException;
import com.ms.wsdiscovery.servicedirectory.WsDiscoveryService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WsDiscoveryServer {

	private static final Logger LOG = LoggerFactory.getLogger(WsDiscoveryServer.class);

	private static final String MULTICAST_ADDRESS = "239.255.255.250";
	private static final int PORT = 3702;

	private static final String NS_SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String NS_WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
	private static final String NS_WSD = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
	private static final String TO_DISCOVERY = "urn:schemas-xmlsoap-org:ws:2005:04:discovery";
	private static final String TO_ANONYMOUS = NS_WSA + "/role/anonymous";

	private final Set<WsDiscoveryService> services = new CopyOnWriteArraySet<WsDiscoveryService>();

	private MulticastSocket socket;
	private InetAddress group;
	private Thread receiver;
	private volatile boolean running;
	private long messageNumber;

	WsDiscoveryServer() {
	}

	public synchronized void start() throws WsDiscoveryNetworkException {
		if (running) {
			return;
		}
		try {
			group = InetAddress.getByName(MULTICAST_ADDRESS);
			socket = new MulticastSocket(PORT);
			socket.joinGroup(group);
		} catch (IOException e) {
			if (socket != null) {
				socket.close();
			}
			throw new WsDiscoveryNetworkException("Cannot open WS-Discovery socket on port " + PORT, e);
		}
		running = true;
		receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				receive();
			}
		}, "ws-discovery");
		receiver.setDaemon(true);
		receiver.start();
	}

	/**
	 * Withdraws every published service and closes the socket.
	 */
	public synchronized void done() {
		if (!running) {
			return;
		}
		for (WsDiscoveryService service : services) {
			send(bye(service), new InetSocketAddress(group, PORT));
		}
		services.clear();
		running = false;
		try {
			socket.leaveGroup(group);
		} catch (IOException e) {
			LOG.debug("Leaving the multicast group failed", e);
		}
		socket.close();
	}

	public void publish(WsDiscoveryService service) {
		if (services.add(service) && running) {
			send(hello(service), new InetSocketAddress(group, PORT));
		}
	}

	public void unpublish(WsDiscoveryService service) {
		for (WsDiscoveryService published : services) {
			if (published.equals(service)) {
				services.remove(published);
				if (running) {
					send(bye(published), new InetSocketAddress(group, PORT));
				}
			}
		}
	}

	private void receive() {
		byte[] buf = new byte[65536];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				handle(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()), packet.getSocketAddress());
			} catch (IOException e) {
				if (running) {
					LOG.warn("WS-Discovery receive failed", e);
				}
			} catch (Exception e) {
				LOG.debug("Ignoring a WS-Discovery message that could not be read", e);
			}
		}
	}

	private void handle(ByteArrayInputStream in, SocketAddress sender) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(in);

		// Only a Probe gets an answer. A Resolve, which a WS-Discovery target service answers with
		// ResolveMatches, is dropped here like any other message.
		Element probe = first(doc, NS_WSD, "Probe");
		if (probe == null) {
			return;
		}
		Element messageId = first(doc, NS_WSA, "MessageID");
		List<QName> types = new ArrayList<QName>();
		Element typesElement = first(probe, NS_WSD, "Types");
		if (typesElement != null) {
			for (String token : typesElement.getTextContent().trim().split("\\s+")) {
				if (token.length() > 0) {
					types.add(resolve(typesElement, token));
				}
			}
		}
		List<String> scopes = new ArrayList<String>();
		Element scopesElement = first(probe, NS_WSD, "Scopes");
		if (scopesElement != null) {
			for (String token : scopesElement.getTextContent().trim().split("\\s+")) {
				if (token.length() > 0) {
					scopes.add(token);
				}
			}
		}

		List<WsDiscoveryService> matches = new ArrayList<WsDiscoveryService>();
		for (WsDiscoveryService service : services) {
			boolean typeMatch = types.isEmpty() || types.contains(service.getPortType());
			// Scopes match only when the strings are exactly equal. WS-Discovery's default rule
			// also matches a probe scope whose path segments are a prefix of the service's scope,
			// so a probe for a parent scope finds nothing here.
			boolean scopeMatch = scopes.isEmpty() || scopes.contains(service.getScope());
			if (typeMatch && scopeMatch) {
				matches.add(service);
			}
		}
		if (!matches.isEmpty()) {
			// The ProbeMatches is sent at once. WS-Discovery has a target service wait a random
			// delay before it answers a multicast Probe.
			send(probeMatches(matches, messageId != null ? messageId.getTextContent().trim() : null), sender);
		}
	}

	private static Element first(Node parent, String ns, String localName) {
		NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS(ns, localName)
				: ((Element) parent).getElementsByTagNameNS(ns, localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static QName resolve(Element context, String prefixed) {
		int colon = prefixed.indexOf(':');
		String prefix = colon > 0 ? prefixed.substring(0, colon) : null;
		String local = colon > 0 ? prefixed.substring(colon + 1) : prefixed;
		String ns = context.lookupNamespaceURI(prefix);
		return new QName(ns != null ? ns : XMLConstants.NULL_NS_URI, local);
	}

	private String hello(WsDiscoveryService service) {
		return envelope(NS_WSD + "/Hello", TO_DISCOVERY, null,
				"<d:Hello>" + endpoint(service) + "</d:Hello>");
	}

	private String bye(WsDiscoveryService service) {
		return envelope(NS_WSD + "/Bye", TO_DISCOVERY, null,
				"<d:Bye><a:EndpointReference><a:Address>" + escape(service.getEndpointAddress())
						+ "</a:Address></a:EndpointReference></d:Bye>");
	}

	private String probeMatches(List<WsDiscoveryService> matches, String relatesTo) {
		StringBuilder body = new StringBuilder("<d:ProbeMatches>");
		for (WsDiscoveryService service : matches) {
			body.append("<d:ProbeMatch>").append(endpoint(service)).append("</d:ProbeMatch>");
		}
		body.append("</d:ProbeMatches>");
		return envelope(NS_WSD + "/ProbeMatches", TO_ANONYMOUS, relatesTo, body.toString());
	}

	private static String endpoint(WsDiscoveryService service) {
		StringBuilder sb = new StringBuilder();
		sb.append("<a:EndpointReference><a:Address>").append(escape(service.getEndpointAddress()))
				.append("</a:Address></a:EndpointReference>");
		if (service.getPortType() != null) {
			sb.append("<d:Types xmlns:t=\"").append(escape(service.getPortType().getNamespaceURI())).append("\">t:")
					.append(escape(service.getPortType().getLocalPart())).append("</d:Types>");
		}
		if (service.getScope() != null) {
			sb.append("<d:Scopes>").append(escape(service.getScope())).append("</d:Scopes>");
		}
		if (service.getXAddr() != null) {
			sb.append("<d:XAddrs>").append(escape(service.getXAddr())).append("</d:XAddrs>");
		}
		sb.append("<d:MetadataVersion>1</d:MetadataVersion>");
		return sb.toString();
	}

	private synchronized String envelope(String action, String to, String relatesTo, String body) {
		messageNumber++;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<s:Envelope xmlns:s=\"").append(NS_SOAP).append("\" xmlns:a=\"").append(NS_WSA)
				.append("\" xmlns:d=\"").append(NS_WSD).append("\">");
		sb.append("<s:Header>");
		sb.append("<a:Action>").append(action).append("</a:Action>");
		sb.append("<a:MessageID>urn:uuid:").append(UUID.randomUUID()).append("</a:MessageID>");
		if (relatesTo != null) {
			sb.append("<a:RelatesTo>").append(escape(relatesTo)).append("</a:RelatesTo>");
		}
		sb.append("<a:To>").append(to).append("</a:To>");
		// InstanceId stays 1 across restarts. WS-Discovery asks that it grow each time the service
		// restarts, so receivers can tell a new instance's messages from an old one's.
		sb.append("<d:AppSequence InstanceId=\"1\" MessageNumber=\"").append(messageNumber).append("\"/>");
		sb.append("</s:Header>");
		sb.append("<s:Body>").append(body).append("</s:Body>");
		sb.append("</s:Envelope>");
		return sb.toString();
	}

	private void send(String message, SocketAddress target) {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, target));
		} catch (IOException e) {
			LOG.warn("Sending a WS-Discovery message to " + target + " failed", e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
