/*
 * Fills the SummaryReport's local account collection from SAX events, using two states: the
 * account list level and a single account. A start "account" tag appends an empty UserAccount and
 * enters the account state. End tags of child elements then set fields on the last account in the
 * list, and the end "account" tag returns to the list level. The end "localaccounts" tag hands
 * control back to IN_STATS_REPORT_XML, while any other end tag at the list level, or an end tag in
 * an unrelated state, throws IllegalArgumentException.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.UserAccount;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse an XML formatted set of local account information.
 * <p>
 * A set of accounts is formatted in the following way:
 * <pre>
 * &lt;localaccounts&gt;
 *     &lt;account&gt;
 *         &lt;name&gt;username&lt;/name&gt;
 *         &lt;domain&gt;domain name&lt;/domain&gt;
 *         &lt;status&gt;status&lt;/status&gt;
 *         &lt;admin&gt;Yes/No (is admin?)&lt;/admin&gt;
 *         &lt;lastLogin&gt;last use time&lt;/lastLogin&gt;
 *     &lt;/account&gt;
 *     ...
 * &lt;/localaccounts&gt;
 * </pre>
 */
public class LocalAccountsXmlParseStateHandler extends AbstractXmlParseStateHandler {
    @Override
    public XmlParseState startElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfiguration,
                                      XmlParseState currentState, SummaryReport currentReport,
                                      String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The isTraceEnabled guard avoids building the argument array when trace logging is off.
        if (getLog().isTraceEnabled()) {
            getLog().trace("startElement, currentState = {}, localName = {}", new Object[]{currentState, localName});
        }

        XmlParseState nextState = currentState;
        // Start tags in any other state, or with any other name, leave the state unchanged and
        // record nothing.
        if (currentState == XmlParseState.IN_STATS_LOCAL_ACCOUNTS) {
            if (localName.equals("account")) {
                // Relies on getLocalAccounts returning a collection that accepts adds; the new
                // account's fields are set by later end tags.
                currentReport.getLocalAccounts().add(new UserAccount());
                nextState = XmlParseState.IN_STATS_LOCAL_ACCOUNT;
            }
        }
        if (getLog().isTraceEnabled()) {
            getLog().trace("startElement, currentState = {}, localName = {}, nextState = {}", new Object[]{currentState, localName, nextState});
        }
        return nextState;
    }

    @Override
    public XmlParseState endElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfiguration,
                                    XmlParseState currentState, SummaryReport currentReport,
                                    String uri, String localName, String qName, String elementValue)
            throws SAXException {
        XmlParseState nextState = currentState;

        if (getLog().isTraceEnabled()) {
            getLog().trace("endElement, currentState = {}, localName = {}, elementValue = {}", new Object[]{currentState, localName, elementValue});
        }
        // The list level accepts only its own closing tag; any other end tag here falls to the
        // final else and throws.
        if (currentState == XmlParseState.IN_STATS_LOCAL_ACCOUNTS && localName.equals("localaccounts")) {
            nextState = XmlParseState.IN_STATS_REPORT_XML;
        } else if (currentState == XmlParseState.IN_STATS_LOCAL_ACCOUNT) {
            // The cast to List is needed to reach, by index, the account that startElement
            // appended last.
            List<UserAccount> accountList = (List<UserAccount>) currentReport.getLocalAccounts();
            UserAccount curAccount = accountList.get(accountList.size() - 1);
            // Unrecognised child element names fall through this switch silently, unlike at the
            // list level, where they throw.
            switch (localName) {
                case "name":
                    curAccount.setName(elementValue);
                    break;
                case "domain":
                    curAccount.setDomain(elementValue);
                    break;
                case "status":
                    try {
                        // The text is upper-cased before valueOf, which matches constant names
                        // exactly; an unknown value is logged and the status is left as it was.
                        curAccount.setStatus(UserAccount.Status.valueOf(elementValue.toUpperCase()));
                    } catch (IllegalArgumentException e) {
                        getLog().error("Invalid login account status: " + elementValue);
                    }
                    break;
                case "admin":
                    // Any text other than "yes" in some case, including "No" or an empty string,
                    // sets admin to false.
                    curAccount.setAdmin(elementValue.equalsIgnoreCase("yes"));
                    break;
                case "lastLogin":
                    try {
                        curAccount.setLastLogin(DateUtil.parseXsdDateTimeType(elementValue));
                    } catch (IllegalArgumentException e) {
                        getLog().error("Invalid login account date: " + elementValue);
                    }
                    break;
                // Closing "account" returns to the list level, so the next "account" start appends
                // another entry.
                case "account":
                    nextState = XmlParseState.IN_STATS_LOCAL_ACCOUNTS;
                    break;
            }
        }
        // Else this is a mismatch of XML state vs element name
        else {
            // Raised as an unchecked exception rather than SAXException, so it propagates out of
            // the SAX callback unwrapped.
            throw new IllegalArgumentException("Unexpected end-element state, element " + localName + ", current state " + currentState);
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("endElement, currentState = {}, localName = {}, elementValue = {}, nextState = {}", new Object[]{currentState, localName, elementValue, nextState});
        }
        return nextState;
    }
}
