package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;

/**
 * Utility methods for RemoteCopyable instances.
 */
public final class RemoteCopyableUtil {
    /** Logger. */
    private static final LoggingObject LOG = LoggingObject.createLog(RemoteCopyableUtil.class);
    
    /**
     * Creates a remote url for this remote copyable and returns it.  
     * 
     * @param rc Remote copyable to create the url for.
     * 
     * @return remote url for this remote copyable and returns it.  
     * 
     * @throws IllegalArgumentException if the remote copyable has invalid attributes.
     */
    public static final String createUrl(final RemoteCopyable rc) {
        // All attributes are read once up front. The same values are used for validation, for
        // building the URL and for masking the log line.
        String host = rc.getRemoteHost();
        String user = rc.getRemoteUser();
        String pass = rc.getRemotePassword();
        String path = rc.getRemotePath();
        RemoteCopyMethod method = rc.getRemoteCopyMethod();
        
        // The guard avoids building the message string when debug logging is off.
        if(LOG.isDebugEnabled()) {
            LOG.debug("Creating url for RemoteCopyable: " + rc);
        }
        
        // The host is checked before the copy method, so a RemoteCopyable missing both is reported
        // as a missing host.
        if(!StringUtil.defined(host)) {
            throw new IllegalArgumentException("Remote host not defined");
        }
        if(method == null) {
            throw new IllegalArgumentException("RemoteCopyMethod not defined");
        }
        
        StringBuffer urlString = new StringBuffer();
        
        // ssh and scp are both mapped to sftp; other protocols are used as given.
        String protocol = method.getProtocol();
        if(protocol.equalsIgnoreCase("ssh") || protocol.equalsIgnoreCase("scp")) {
            protocol = "sftp";
        }
        urlString.append(protocol + "://");
        
        if(StringUtil.defined(user)) {
            urlString.append(user);
            
            if(StringUtil.defined(pass)) {
                urlString.append(":" + pass);
            }
            
            urlString.append("@");
        }
        
        urlString.append(host);
        
        if(StringUtil.defined(path)) {
            // A slash is always inserted between host and path. A path that already starts with
            // "/" therefore yields "h//dir".
            urlString.append("/" + path); 
        }
        
        if(LOG.isDebugEnabled()) {
            // the password is masked in the logged url
            String logUrl = urlString.toString();
            if(StringUtil.defined(user) && StringUtil.defined(pass)) {
                logUrl = logUrl.replace(":" + pass + "@", ":****@");
            }
            LOG.debug("URL is: " + logUrl);
        }
        
        return urlString.toString();
    }
}
