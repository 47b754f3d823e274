/*
 * Builds a DefaultHealthStatus from an XML health report. The root element supplies the version, a
 * GMT timestamp and, through its first non-text child, the general status. Every Item element
 * anywhere below the root becomes one HealthStatusItem carrying a name, a status and a combined
 * message. The code checks only ItemDetail and ItemErrorMessage for absence; every other node it
 * reads must be present.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.XMLUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HealthStatusFactory {

    public static HealthStatus createHealthStatus(String xml) throws SAXException, ParseException, ParserConfigurationException, IOException {
        HealthStatus defaultHealthStatus = new DefaultHealthStatus();
        org.w3c.dom.Document healthStatusDoc = XMLUtil.parseDocument(xml);

        org.w3c.dom.Element gwStatusElem = healthStatusDoc.getDocumentElement();
        defaultHealthStatus.setVersion(gwStatusElem.getAttribute("version"));
        // The date and time attributes are joined with a space and a literal GMT, so the pattern's
        // zone field always reads GMT; text that does not fit yyyy-MM-dd HH:mm:ss raises
        // ParseException.
        defaultHealthStatus.setStatusDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(gwStatusElem.getAttribute("currentDate") + " " + gwStatusElem.getAttribute("currentTime") + " GMT"));

        org.w3c.dom.Node genStatusNode;
        // Steps past text nodes, such as whitespace, among the root's children; the first child of
        // any other kind must exist, and its own first child holds the general status text.
        for (genStatusNode = gwStatusElem.getFirstChild(); genStatusNode != null && genStatusNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE; genStatusNode = genStatusNode.getNextSibling()) {
        }
        defaultHealthStatus.setGeneralStatus(genStatusNode.getFirstChild().getNodeValue());


        org.w3c.dom.NodeList items = healthStatusDoc.getElementsByTagName("Item");
        List statusItems = new ArrayList();
        defaultHealthStatus.setStatusItems(statusItems);
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            org.w3c.dom.Node itemStatus = item.getElementsByTagName("ItemStatus").item(0);
            org.w3c.dom.Node itemDetail = null;
            org.w3c.dom.NodeList itemDetails = item.getElementsByTagName("ItemDetail");
            if (itemDetails.getLength() > 0) {
                // Because item(0) is an element, this loop stops at once and itemDetail is the
                // first ItemDetail; it stays null when there is none, which leaves detail empty.
                for (itemDetail = itemDetails.item(0); itemDetail != null && itemDetail.getNodeType() == org.w3c.dom.Node.TEXT_NODE; itemDetail = itemDetail.getNextSibling()) {
                }
            }

            String detail = "";
            if (itemDetail != null) {
                detail = itemDetail.getFirstChild().getNodeValue();
            }

            String error = "";
            org.w3c.dom.Node itemErrorMessage = null;
            org.w3c.dom.NodeList errorMsgs = item.getElementsByTagName("ItemErrorMessage");
            for (int e = 0; e < errorMsgs.getLength(); e++) {

                for (itemErrorMessage = errorMsgs.item(e); itemErrorMessage != null && itemErrorMessage.getNodeType() == org.w3c.dom.Node.TEXT_NODE; itemErrorMessage = itemErrorMessage.getNextSibling()) {
                }
                // Only messages with content count, each followed by a space: errors a and b with
                // detail d give "a b d", and with no detail they give "a b ".
                if ((itemErrorMessage != null) && (itemErrorMessage.getFirstChild() != null)) {
                    error += itemErrorMessage.getFirstChild().getNodeValue() + " ";
                }
            }

            statusItems.add(new HealthStatusItem(item.getAttribute("name"), itemStatus.getFirstChild().getNodeValue(), error + detail));
        }

        return defaultHealthStatus;

    }

}
