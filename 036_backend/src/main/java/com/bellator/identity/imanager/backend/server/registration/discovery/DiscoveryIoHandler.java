/*
 * Answers network discovery requests received through Apache MINA. Each IoBuffer is decoded to
 * text, parsed as XML by DiscoveryXmlHandler, and checked against known machines. If the machine
 * qualifies, it is answered with a DiscoveryResponse XML whose CertificateUrl is built from the
 * portal's invite URL. A machine reporting VM info qualifies through the local node table (when
 * checkVmLocal is set), otherwise through each configured virtual management system, using the
 * data DAO and optional identifier translator matched to that system's type. A machine reporting
 * only hardware info is always answered. A synchronized set of client addresses makes a second
 * message from an address that is still being handled get ignored instead of processed.
 */
package com.bellator.identity.imanager.backend.server.registration.discovery;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.VirtualManagementSystemDao;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataDao;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataEvent;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataListener;
import com.bellator.identity.imanager.backend.server.VirtualMachineIdentifierHardwareProfileTranslator;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class DiscoveryIoHandler extends IoHandlerAdapter {

    private static final LoggingObject LOG = LoggingObject.createLog(DiscoveryIoHandler.class);

    /**
     * Holds the addresses whose message is currently in progress. A failed add marks a concurrent
     * duplicate from the same host.
     */
    private final Set<InetAddress> activeClients = Collections.synchronizedSet(new HashSet<InetAddress>());
    private NodeDao<Node> nodeDao;
    private VirtualManagementSystemDao virtualManagementSystemDao;
    private Collection<VirtualManagementSystemDataDao> vmsDataDaos;
    private CharsetDecoder charsetDecoder;
    private CharsetEncoder charsetEncoder;
    private PortalDao portalDao;
    /**
     * When true, the local node table is searched by hardware profile before any virtual
     * management system is queried.
     */
    private boolean checkVmLocal;
    /**
     * Each %%HOST%% in this template is replaced with the portal invite URL when a response is
     * built.
     */
    private String certificateUrlTemplate;
    /**
     * Matched to systems by type. When none matches, the raw hardware id is used as the VM
     * identifier.
     */
    private Collection<VirtualMachineIdentifierHardwareProfileTranslator> vmHwProfileTranslators;
    
    /**
     * Fills in default-platform-charset coders only where none was injected, so injected coders
     * are kept.
     */
    public void init() {
        
        if (getCharsetDecoder() == null) {
            setCharsetDecoder(Charset.defaultCharset().newDecoder());
        }
        
        if (getCharsetEncoder() == null) {
            setCharsetEncoder(Charset.defaultCharset().newEncoder());
        }
    }

    public String getCertificateUrlTemplate() {
        return certificateUrlTemplate;
    }

    public void setCertificateUrlTemplate(String certificateUrlTemplate) {
        this.certificateUrlTemplate = certificateUrlTemplate;
    }

    public boolean isCheckVmLocal() {
        return checkVmLocal;
    }

    public void setCheckVmLocal(boolean checkVmLocal) {
        this.checkVmLocal = checkVmLocal;
    }
    
    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    public CharsetEncoder getCharsetEncoder() {
        return charsetEncoder;
    }

    public void setCharsetEncoder(CharsetEncoder charsetEncoder) {
        this.charsetEncoder = charsetEncoder;
    }

    public CharsetDecoder getCharsetDecoder() {
        return charsetDecoder;
    }

    public void setCharsetDecoder(CharsetDecoder charsetDecoder) {
        this.charsetDecoder = charsetDecoder;
    }

    public VirtualManagementSystemDao getVirtualManagementSystemDao() {
        return virtualManagementSystemDao;
    }

    public void setVirtualManagementSystemDao(VirtualManagementSystemDao virtualManagementSystemDao) {
        this.virtualManagementSystemDao = virtualManagementSystemDao;
    }

    public Collection<VirtualManagementSystemDataDao> getVmsDataDaos() {
        return vmsDataDaos;
    }

    public void setVmsDataDaos(Collection<VirtualManagementSystemDataDao> vmsDataDaos) {
        this.vmsDataDaos = vmsDataDaos;
    }

    public Collection<VirtualMachineIdentifierHardwareProfileTranslator> getVmHwProfileTranslators() {
        return vmHwProfileTranslators;
    }

    public void setVmHwProfileTranslators(
            Collection<VirtualMachineIdentifierHardwareProfileTranslator> vmHwProfileTranslators) {
        this.vmHwProfileTranslators = vmHwProfileTranslators;
    }

    public NodeDao<Node> getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao<Node> nodeDao) {
        this.nodeDao = nodeDao;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        
        if (LOG.isTraceEnabled()) {
            LOG.trace("Message received, client " + session.getRemoteAddress() + ", message object: " + message);
        }
        
        // The key is the IP address without the port, so two simultaneous connections from one
        // host count as duplicates. Only the call whose add succeeded removes the entry in
        // finally, so a rejected duplicate never releases the first call's claim.
        boolean processMessage = activeClients.add(((InetSocketAddress)session.getRemoteAddress()).getAddress());
        try {
            if (processMessage) {
                if (message instanceof IoBuffer) {
                    IoBuffer buffer = (IoBuffer) message;
                    // The text is decoded with the configured decoder. Any message that is not an
                    // IoBuffer is only logged and gets no response.
                    String messageString = buffer.getString(getCharsetDecoder());
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Message string is: " + messageString);
                    }
                    handleMessage(session, messageString);
                } else {
                    LOG.warn("Unhandled message object type: " + message.getClass());
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Ignoring duplicate message from " + ((InetSocketAddress)session.getRemoteAddress()).getAddress());
                }
            }
        } finally {
            if (processMessage) {
                activeClients.remove(((InetSocketAddress)session.getRemoteAddress()).getAddress());
            }
        }
        // Reached only when handling did not throw, after the address claim has been released.
        super.messageReceived(session, message);
    }
    
    private void handleMessage(IoSession session, String message) throws SAXException, IOException, 
        ParserConfigurationException, TransformerException {
        
        // A fresh handler and reader are built for each message, so parse state is never shared
        // between sessions or threads.
        DiscoveryXmlHandler xmlHandler = new DiscoveryXmlHandler();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // messages come from the network, so external entities and DTDs are not resolved
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        reader.setContentHandler(xmlHandler);
        reader.parse(new InputSource(new StringReader(message)));

        if (LOG.isDebugEnabled()) {
            LOG.debug("Received discovery message.  Hostname = " + xmlHandler.getHostname() + ", hardware info = "
                    + xmlHandler.getHardwareInfo() + ", vm info = " + xmlHandler.getVmInfo() + ", ips = "
                    + xmlHandler.getIpAddresses());
        }
        
        boolean respond = false;
        
        // VM info takes precedence: when present, the answer depends on the lookup. Without it,
        // any hardware info is answered with no lookup at all. A message with neither gets no
        // response.
        if (StringUtil.defined(xmlHandler.getVmInfo())) {
            respond = doesMachineExist(xmlHandler.getVmInfo(), true ); 
        } else if (StringUtil.defined(xmlHandler.getHardwareInfo())) {
            respond = true;
        }
        
        if ( respond ) {
            session.write(generateResponse());
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("Machine not found.  Not responding");
        }
    }

    private IoBuffer generateResponse() throws CharacterCodingException, ParserConfigurationException, TransformerException {
        Document responseDoc = XMLUtil.createDocument("DiscoveryResponse");
        Element certUrlElement = responseDoc.createElement("CertificateUrl");
        String inviteUrl = getPortalDao().getPortal().getInviteUrl();
        // Any colon after the first character is taken as a literal IPv6 address and wrapped in
        // brackets. So an invite URL like a:b is inserted as [a:b], while a plain hostname is
        // inserted unchanged.
        boolean isLiteralIpv6 = inviteUrl.indexOf(':') > 0;
        certUrlElement.setTextContent(getCertificateUrlTemplate().replaceAll("%%HOST%%", 
                (isLiteralIpv6?"[":"") + inviteUrl + (isLiteralIpv6?"]":"")));
        responseDoc.getDocumentElement().appendChild(certUrlElement);
        String response = XMLUtil.toString(responseDoc);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Responding with: " + response);
        }
        // The buffer starts at the string's char count with auto-expand on, because encoding can
        // produce more bytes than chars. flip sets the limit to the bytes written and the position
        // to 0, so MINA writes exactly the response.
        IoBuffer responseBuf = IoBuffer.allocate(response.length());
        responseBuf.setAutoExpand(true);
        responseBuf.putString(response, getCharsetEncoder());
        responseBuf.flip();
        return responseBuf;
    }
    
    /**
     * Compares types with ==, returns the first DAO in collection order whose expected type
     * matches, or null when none does.
     */
    private VirtualManagementSystemDataDao getVmsDataDao(VirtualManagementSystem vms) {
        VirtualManagementSystemDataDao vmsDataDao = null;
        
        for (VirtualManagementSystemDataDao dao : getVmsDataDaos()) {
            if (vms.getType() == dao.getExpectedVirtualManagementSystemType()) {
                vmsDataDao = dao;
                break;
            }
        }
        
        return vmsDataDao;
    }
    
    /**
     * Same first-match rule as getVmsDataDao. A null result means the hardware id string is
     * searched as it stands.
     */
    private VirtualMachineIdentifierHardwareProfileTranslator getHwProfileTranslator(VirtualManagementSystem vms) {
        VirtualMachineIdentifierHardwareProfileTranslator hwProfileTranslator = null;
        
        for ( VirtualMachineIdentifierHardwareProfileTranslator translator : getVmHwProfileTranslators()) {
            if (vms.getType() == translator.getVirtualManagementSystemType()) {
                hwProfileTranslator = translator;
                break;
            }
        }
        return hwProfileTranslator;
    }
    
    /**
     * Returns true on a local hit when checkVmLocal is set. Otherwise it tries each system in
     * turn, returning true on the first one that returns the VM. When the system list is empty,
     * every request counts as found. If systems exist but none returns the VM, the result is
     * false.
     */
    private boolean doesVirtualMachineExist(String hwId) {
        boolean exists = false;
        if (LOG.isTraceEnabled()) {
            LOG.trace("Checking for virtual machine with id: " + hwId);
        }
        // With checkVmLocal false, the node DAO is not consulted and the search goes straight to
        // the virtual management systems.
        exists = isCheckVmLocal() && getNodeDao().getByHardwareProfile(hwId)!=null;
        if (LOG.isTraceEnabled()) {
            LOG.trace("Found machine with id: " + exists);
        }
        if (!exists) {
            Collection<VirtualManagementSystem> vmsCol = getVirtualManagementSystemDao().getAll();
            
            if (LOG.isTraceEnabled()) {
                LOG.trace(vmsCol.size() + " virtual directories to check");
            }
            
            VirtualManagementSystemDataDao vmsDataDao = null;
            VirtualMachineIdentifierHardwareProfileTranslator vmHwProfileTranslator = null;                    

            // A null or empty system list sends control to the else branch, which acknowledges the
            // request instead of denying it.
            if (vmsCol != null && vmsCol.size() > 0) {
                for (VirtualManagementSystem vms : vmsCol) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Checking VMS " + vms.getName());
                    }
                    // A system whose type has no data DAO is skipped with a warning and does not
                    // affect the result.
                    vmsDataDao = getVmsDataDao(vms);
                    if (vmsDataDao != null) {
                        vmHwProfileTranslator = getHwProfileTranslator(vms);
                    
                        // When a translator exists, its output replaces the hardware id. A null
                        // from it skips only this system, with a warning, and the loop moves on to
                        // the next one.
                        Object vmId = vmHwProfileTranslator != null ? 
                                vmHwProfileTranslator.convertHardwareProfileStringToIdentifier(hwId) : hwId;
                        
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Will search for VM with id: " + vmId);
                        }
                    
                        if (vmId != null) {
                            // The listener ignores every event. Only a non-null returned VM counts
                            // as found, and the first hit ends the loop.
                            exists = vmsDataDao.getVirtualMachine(vms, vmId.toString(), new VirtualManagementSystemDataListener() {
                                
                                @Override
                                public void warning(VirtualManagementSystemDataEvent event) {
                                }
                                
                                @Override
                                public void objectRead(VirtualManagementSystemDataEvent event) {
                                }
                                
                                @Override
                                public void error(VirtualManagementSystemDataEvent event) {
                                }
                            }) != null;
                            
                            if ( exists ) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Found VM with id: " + vmId);
                                }
                                break;
                            } 
                        } else {
                            LOG.warn("Failed to translated hardware profile into VM identifier");
                            continue;
                        }                                                
                    } else {
                        LOG.warn("No VMS data dao found for type " + vms.getType() + ".  Ignoring");
                    }
                }
            } else {
                if ( LOG.isTraceEnabled() ) {
                    LOG.trace("No VM directories defined.  Ack'ing all requests");
                }
                // With no systems defined, every VM-info request is answered.
                exists = true;
            }
            
        }        
        return exists;
    }
    
    /**
     * With isVirtual true the request takes the multi-system search. With false, only the local
     * node table is checked by hardware profile, regardless of checkVmLocal.
     */
    private boolean doesMachineExist(String id, boolean isVirtual) {
        if (isVirtual) {
            return doesVirtualMachineExist(id);
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Checking for physical machine with hardware: " + id);
            }
            return getNodeDao().getByHardwareProfile(id)!=null;            
        }
    }
    
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
    }

    /**
     * These session lifecycle overrides only add trace logging before delegating to the adapter's
     * default behaviour.
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Discovery session closed, client: " + session.getRemoteAddress());
        }
        super.sessionClosed(session);
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Discovery session created, client: " + session.getRemoteAddress());
        }
        super.sessionCreated(session);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Discovery session opened, client: " + session.getRemoteAddress());
        }
        super.sessionOpened(session);
    }
}
