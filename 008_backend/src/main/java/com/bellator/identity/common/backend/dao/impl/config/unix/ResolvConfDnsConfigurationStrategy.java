package com.bellator.identity.common.backend.dao.impl.config.unix;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.DnsConfigurationStrategy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration strategy that knows how to manage DNS configuration by
 * writing and parsing the <code>/etc/resolv.conf</code> file.
 */
public class ResolvConfDnsConfigurationStrategy extends LoggingObject implements DnsConfigurationStrategy {

    /** Token used in resolve.conf file to represent a nameserver. */
    private static final String RESOLV_CONF_NAMESERVER_TOKEN = "nameserver";

    /** Pattern used to extra ip address of each nameserver. */
    private static final Pattern RESOLV_CONF_NAMESERVER_PATTERN =
            Pattern.compile("^" + RESOLV_CONF_NAMESERVER_TOKEN + "\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+).*$");

    /** The DAO used for reading and writing the resolv.conf file. */
    private FilesystemDao filesystemDao = null;

    /** Location of the resolve.conf file. */
    private String resolvConfLocation = null;

    /** {@inheritDoc} */
    @Override
    public List<InetAddress> getServers() throws ConfigurationException {
        List<InetAddress> dnsServers = null;

        try {
            // Only IPv4 nameservers in dotted-quad form match, and anything after the address is
            // ignored. IPv6 nameserver lines are neither returned nor replaced by setServers.
            final List strDnsServers = this.filesystemDao.searchTextFile(this.resolvConfLocation,
                    RESOLV_CONF_NAMESERVER_PATTERN);

            dnsServers = new ArrayList<InetAddress>(strDnsServers.size());

            for (int i = 0; i < strDnsServers.size(); i++) {
                // UnknownHostException is an IOException, so an address that cannot be built is
                // reported as the read failure below.
                dnsServers.add(InetAddress.getByName(strDnsServers.get(i).toString()));
            }
        } catch (final IOException e) {
            throw new ConfigurationException("Failed to read " + this.resolvConfLocation, e);
        }

        return dnsServers;
    }

    /**
     * Gets the filesystem DAO used for reading/writing the resolve.conf file.
     *
     * @return the parsing DAO
     */
    public FilesystemDao getFilesystemDao() {
        return this.filesystemDao;
    }

    /**
     * Gets the location of the resolve.conf file.
     *
     * @return the path on the server to the resolve.conf file
     */
    public String getResolvConfLocation() {
        return this.resolvConfLocation;
    }

    /** {@inheritDoc} */
    @Override
    public void setServers(final List<InetAddress> dnsServers) throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Setting DNS servers: " + dnsServers) ;
        }

        boolean serversWritten;
        String line;
        BufferedReader in;
        ByteArrayOutputStream baos;
        BufferedWriter out;
        try {
            in = new BufferedReader(new InputStreamReader(this.filesystemDao.read(this.resolvConfLocation)));

            // The file is read with the platform default charset and rebuilt in memory before a
            // single write.
            baos = new ByteArrayOutputStream();
            out = new BufferedWriter(new OutputStreamWriter(baos));

            line = null;
            // If the file holds no IPv4 nameserver line, the new servers are never written.
            serversWritten = false;
            while ((line = in.readLine()) != null) {
                final Matcher m = RESOLV_CONF_NAMESERVER_PATTERN.matcher(line);
                // IPv6 nameserver lines, comments and all other non-matching lines are copied
                // unchanged.
                if (!m.matches()) {
                    // non-nameserver line so copy it over to the file we're writing
                    out.write(line);
                } else if (!serversWritten) {
                    // write the new NS servers to the file
                    for (int i = 0; i < dnsServers.size(); i++) {
                        if (i > 0) {
                            out.newLine();
                        }

                        if (isDebugEnabled()) {
                            debug("Writing server: " + dnsServers.get(i));
                        }
                        // getHostAddress writes the literal address, never a name.
                        out.write(RESOLV_CONF_NAMESERVER_TOKEN + " " + dnsServers.get(i).getHostAddress());
                    }

                    serversWritten = true;
                }
                // Every line gets the platform separator, so dropped nameserver lines and an empty
                // list leave blank lines.
                out.newLine();
            }

            // Flushing is required before toByteArray, or buffered lines would be missing from the
            // written file.
            out.flush();

            // the data in baos is the original with the new ns lines in place of the old ones
            this.filesystemDao.write(this.resolvConfLocation, new ByteArrayInputStream(baos.toByteArray()));
        } catch (final IOException e) {
            throw new ConfigurationException("Failed to write out dns servers", e);
        }
    }

    /**
     * Sets the DAO used to read/write the resolve.conf file.
     *
     * @param dao  the new DAO
     */
    public void setFilesystemDao(final FilesystemDao dao) {
        this.filesystemDao = dao;
    }

    /**
     * Sets the location of the resolve.conf file on the system.
     *
     * @param location the fully qualified path
     */
    public void setResolvConfLocation(final String location) {
        this.resolvConfLocation = location;
    }
}
