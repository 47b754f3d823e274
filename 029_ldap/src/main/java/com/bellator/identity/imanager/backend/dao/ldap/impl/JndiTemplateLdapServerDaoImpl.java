/*
 * Searches and authenticates against LDAP through Spring LDAP's LdapTemplate instead of raw JNDI
 * contexts. getLdapTemplate builds a context source from the URLs, credentials and binary
 * attribute list, then performs a test authentication so that a bad login fails before any search.
 * canAuthenticate turns authentication and name-not-found failures into false.
 * searchAsynchronousImpl builds one template for a single server, then pages through the results,
 * passing each parsed entry or parse error to the listener.
 */
package com.bellator.identity.imanager.backend.dao.ldap.impl;

import com.bellator.common.util.ArrayUtil;
import com.bellator.identity.imanager.backend.dao.ldap.LdapSearchEntryFoundEvent;
import com.bellator.identity.imanager.backend.dao.ldap.LdapServerErrorEvent;
import com.bellator.identity.imanager.backend.dao.ldap.LdapServerListener;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

/**
 * <p><b>Title:</b><br>
 * JNDITemplate LDAP Server DAO implementation.</p>
 *
 * <p><b>Description:</b><br>
 * Implementation of a LDAP DAO that uses JNDITemplate to access LDAP data.</p>
 *
 */
public class JndiTemplateLdapServerDaoImpl extends AbstractJNDILdapServerDaoImpl {
    /**
     * Returns an initialized LDAP template object.  Throws an {@link AuthenticationException} if we couldn't successfully bind to the
     * LDAP server.
     */
    private LdapTemplate getLdapTemplate(final URI[] urls, final String userName, final String password, final String searchBase,
            final String[] binaryAttributes) throws DataAccessException {
        // Each call builds a new context source and template, so nothing is reused between calls
        // and every search or check binds again.
        final LdapContextSource cs = new LdapContextSource();

        LdapTemplate lt = null;

        // An empty URL array passes this loop, but urls[0] below then throws inside the try, and
        // that ends up wrapped as a DataAccessResourceFailureException.
        String[] strUrls = new String[urls.length];

        for (int i = 0; i < urls.length; i++) {
            strUrls[i] = urls[i].toString();
        }

        try {
            cs.setUrls(strUrls);
            cs.setUserDn(userName);
            cs.setPassword(password);
            cs.setBase(searchBase);

            // Set the baseEnvironmentProperties
            final Map<String, String> props = new HashMap<String, String>(2);

            // Set binary attributes, if any were specified
            if (binaryAttributes != null) {
                // Names are joined with spaces, so {"objectGUID", "jpegPhoto"} becomes "objectGUID
                // jpegPhoto", and JNDI returns those values as byte[] instead of String.
                props.put("java.naming.ldap.attributes.binary", ArrayUtil.join(binaryAttributes, " "));
            }

            // Only the first URL is given to the shared helper, so any settings it derives from a
            // URL come from that server alone.
            setCommonEnvironmentVariables(urls[0], props);

            cs.setBaseEnvironmentProperties(props);

            // This must run after every setter above and before the template is created, because
            // it finishes the source's configuration.
            cs.afterPropertiesSet();

            lt = new LdapTemplate(cs);

            lt.setIgnorePartialResultException(true);

            lt.afterPropertiesSet();

            // Test the connection
            final AndFilter filter = new AndFilter();

            filter.and(new EqualsFilter("objectclass", "person"));
            filter.and(new EqualsFilter("dn", userName));

            // The empty path is relative to the base set earlier. Exceptions raised while looking
            // up or binding as the matching person entry reach the catch blocks below.
            lt.authenticate(DistinguishedName.EMPTY_PATH, filter.encode(), password);

        } catch (final org.springframework.ldap.AuthenticationException e) {
            // Rethrown unchanged and unlogged so that canAuthenticate can treat them as a failed
            // login rather than a server error.
            throw e;

        } catch (final NameNotFoundException e) {
            throw e;

        } catch (final Exception e) {
            // Other data access exceptions are rethrown as they are. Anything else, such as a
            // runtime error from setup, is wrapped.
            error("Unknown LDAP error", e);

            // Rethrow data access exceptions as-is so that we don't keep a ton of nested exceptions
            throw e instanceof DataAccessException ? (DataAccessException) e
                    : new DataAccessResourceFailureException("Unknown LDAP error", e);
        }

        return lt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAuthenticate(final URI[] serverUrls, final String name, final String password, final String searchBase)
            throws DataAccessException {
        boolean valid = false;

        try {
            // Failures other than the two caught below, such as resource failures, propagate to
            // the caller instead of producing false.
            getLdapTemplate(serverUrls, name, password, searchBase, null);
            valid = true;

        } catch (final org.springframework.ldap.AuthenticationException e) {
            // Do nothing

        } catch (final NameNotFoundException e) {
            // Do nothing

        }

        return valid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void searchAsynchronousImpl(final URI serverUrl, final String adminName, final String adminPassword,
            final String searchBase, final String searchFilter, final String[] returnedAtts, final String[] binaryAttributes, final int pageSize,
            final LdapServerListener searchListener) throws DataAccessException {
        // A page size of zero or less becomes Integer.MAX_VALUE, which asks for all matches in one
        // page.
        PagedResultsDirContextProcessor pager =
                new PagedResultsDirContextProcessor((pageSize) > 0 ? pageSize : Integer.MAX_VALUE);

        final SearchControls searchControls = createSearchControls(mergeAttributes(returnedAtts, binaryAttributes));
        // This is atomic because the anonymous mapper can only capture final locals but has to
        // update a counter.
        final AtomicInteger matchCount = new AtomicInteger();

        // Built once and reused for every page. Its test bind checks the admin credentials before
        // the first search.
        final LdapTemplate lt = getLdapTemplate(new URI[] {serverUrl}, adminName, adminPassword, searchBase, binaryAttributes);

        do {
            // The pager adds the paged-results request control before each search and reads the
            // response cookie afterwards.
            lt.search(DistinguishedName.EMPTY_PATH, searchFilter, searchControls, new ContextMapper() {
                @Override
                public Object mapFromContext(final Object context) {
                    Map<String, List> result = null;

                    try {
                        final DirContextAdapter dca = (DirContextAdapter) context;
                        // Repackages the adapter as a SearchResult so that the shared parseResult
                        // can be reused. The override supplies the full DN, which this constructor
                        // does not record.
                        final SearchResult sr =
                                new SearchResult(dca.getNameInNamespace(), null, dca.getAttributes()) {
                                    @Override
                                    public String getNameInNamespace() {
                                        return dca.getNameInNamespace();
                                    }
                                };

                        result = parseResult(sr);

                        searchListener.entryFound(new LdapSearchEntryFoundEvent(this, result));

                    } catch (final NamingException e) {
                        // The failed entry is reported as an error event and not delivered, and
                        // mapping continues with the next entry.
                        warn("Failed to parse LDAP reuslt", e);
                        searchListener.errorOccurred(new LdapServerErrorEvent(this, e));

                    } catch (final RuntimeException e) {
                        warn("Failed to parse LDAP reuslt", e);
                        searchListener.errorOccurred(new LdapServerErrorEvent(this, e));

                    }

                    // The count is incremented even after a parse failure, so it counts entries
                    // returned by the server, not entries delivered.
                    matchCount.incrementAndGet();
                    return result;
                }
            }, pager);

            if (isTraceEnabled()) {
                // The counter is never reset, so this is a running total across all pages so far.
                trace("Processed {} results", matchCount.get());
            }

            // If no page size was specified, this is just 0, and there will be no cookie data
            pager = new PagedResultsDirContextProcessor(pageSize, pager.getCookie());
        } while ((pager.getCookie() != null) && (pager.getCookie().getCookie() != null));
    }
}
