package com.bellator.identity.common.backend.server;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * This server's SOAP services for the tests that call them: XFire's servlet over the services the
 * context exports, in an embedded Jetty on 127.0.0.1 at the port of the setting http.port, where the
 * front services reach their command services. Started once (again after stop); before it starts, the
 * appliance's files are laid down by the installation stand-in (stubs/bin/appliance-install, found
 * through PATH).
 */
public final class BackendServer {

	private static Server server;

	private BackendServer() {
	}

	public static synchronized void start(final XFire services, int port) throws Exception {
		if (server != null) {
			return;
		}
		Process install = new ProcessBuilder("appliance-install").inheritIO().start();
		if (install.waitFor() != 0) {
			throw new IllegalStateException("appliance-install failed");
		}
		Server jetty = new Server();
		// XFire's MTOM requests fold their long Content-Type header, as RFC 2616 allows
		ServerConnector connector = new ServerConnector(jetty,
				new HttpConnectionFactory(new HttpConfiguration(), HttpCompliance.RFC2616));
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder servlet = new ServletHolder(new XFireServlet() {
			@Override
			public XFire createXFire() {
				return services;
			}
		});
		context.addServlet(servlet, "/services/*");
		// as web.xml: the gateways send their audit files to /services/reporting/NetauditService
		context.addServlet(servlet, "/services/reporting/*");
		jetty.setHandler(context);
		jetty.start();
		server = jetty;
	}

	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
