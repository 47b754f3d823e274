package com.bellator.identity.common.data;

import com.bellator.common.net.Inet4AddressLongObjectTranslator;
import com.bellator.common.net.Inet4AddressObjectTranslator;
import com.bellator.common.util.ObjectTranslator;
import com.bellator.common.util.ObjectTranslatorComparator;

/**
 * Comparator that can compare two nodes by the IP address of their management interfaces.
 */
public final class NodeIpComparator extends ObjectTranslatorComparator {

    /*
     * Constructs a new instance
     */
    public NodeIpComparator() {
        // The innermost translator reduces a Node to its management IP. That translator is wrapped
        // by Inet4AddressObjectTranslator, which is wrapped by Inet4AddressLongObjectTranslator,
        // and the outermost one is what the base comparator uses.
        super(new Inet4AddressLongObjectTranslator(
                new Inet4AddressObjectTranslator(new NodeManagementInterfaceIpObjectTranslator())));
    }

    /*
     * Translates the Node management interface into its underlying IP address.
     */
    private static final class NodeManagementInterfaceIpObjectTranslator implements ObjectTranslator {

        /*
         * Constructs a new instance
         */
        private NodeManagementInterfaceIpObjectTranslator() {
        }

        /*
         * @see ObjectTranslator#translateObject(Object)
         */
        public Object translateObject(Object object) {
            // Anything that is not a Node is rejected with a message naming the object.
            if (!(object instanceof Node)) {
                throw new IllegalArgumentException(object + " is not a Node");
            }
            Node node = (Node) object;
            // Every compared Node must have a management interface, because this line dereferences
            // it without a check.
            return node.getManagementInterface().getIpAddress();
        }
    }
}
