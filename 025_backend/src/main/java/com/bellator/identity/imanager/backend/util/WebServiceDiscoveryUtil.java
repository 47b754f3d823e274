package com.bellator.identity.imanager.backend.util;

import com.ms.wsdiscovery.WsDiscoveryBuilder;
import com.ms.wsdiscovery.WsDiscoveryServer;
import com.ms.wsdiscovery.network.exception.WsDiscoveryNetworkException;
import com.ms.wsdiscovery.servicedirectory.WsDiscoveryService;
import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.imanager.backend.event.WebServiceDiscoveryEvent;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;

/**
 * Utility bean used for making available/unavailable newly/no longer available services
 * 
 */
public class WebServiceDiscoveryUtil extends LoggingObject {
	
	/**
	 * WS discovery server instance
	 */
	private WsDiscoveryServer wsd = null;
	
	/**
	 * Start the discovery server and subscribe to discovery events
	 * 
	 * @throws WsDiscoveryNetworkException
	 */
	public void init() throws WsDiscoveryNetworkException {
		if (isTraceEnabled()) trace("Starting discovery server");
	
		wsd = WsDiscoveryBuilder.createServer();
		wsd.start();
		
		AnnotationProcessor.process(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void finalize() throws Throwable {
		if (wsd != null) {
			wsd.done();
		}
	}
	
	/**
	 * Process a service publish/unpublish event and either add or remove the service
	 * 
	 * @param event WebServiceDiscoveryEvent
	 */
	@EventSubscriber(eventClass=WebServiceDiscoveryEvent.class)
	public void onWebServiceDiscoveryEvent(WebServiceDiscoveryEvent event) {
		try {
			
			WsDiscoveryService service = WsDiscoveryBuilder.createService(event.getPortType(), 
					                                                      event.getScope(), 
					                                                      event.getXAddr());
			if (event.isRemove()) {
				if (isTraceEnabled()) trace("Unpublishing service: " + service);
				wsd.unpublish(service);
			} else {
				if (isTraceEnabled()) trace("Publishing service: " + service);
				wsd.publish(service);
			}		
		} catch (Exception e) {
			error("Error processing web service discovery event", e);
		}
	}

}
