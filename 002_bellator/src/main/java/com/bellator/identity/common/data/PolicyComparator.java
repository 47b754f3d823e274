package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

import java.util.Comparator;

import org.apache.commons.collections.ComparatorUtils;

public class PolicyComparator implements Comparator {

    /**
     * The order of this chain is the sort order: trusted network, then destination, application,
     * user and source. Each later comparator only breaks ties left by the earlier ones. The chain
     * is built once and shared by all instances.
     */
    private static final Comparator POLICY_COMPARATOR =
            ComparatorUtils.chainedComparator(new Comparator[] {new PolicyTrustedNetworkComparator(), new PolicyDestinationComparator(),
                    new PolicyApplicationComparator(), new PolicyUserComparator(), new PolicySourceComparator()});

    public PolicyComparator() {
    }

    public int compare(Object obj1, Object obj2) {
        // Both arguments are checked before the chain runs, so a non-Policy fails with this
        // message instead of one from a sub-comparator.
        if (!(obj1 instanceof Policy) || !(obj2 instanceof Policy)) {
            throw new IllegalArgumentException("Can only compare Policy objects");
        } else {
            return POLICY_COMPARATOR.compare(obj1, obj2);
        }
    }

    public static class PolicyTrustedNetworkComparator extends TrustedNetworkComparator {

        /**
         * Method used to get the object that is used to perform the comparison.
         *
         * @param obj the object being compared
         * @return the comparable object
         */
        protected Comparable getComparableObject(Object obj) {
            if (!(obj instanceof Policy)) {
                throw new IllegalArgumentException(obj + " is not a Policy");
            } else {
                // The Policy's network, not the Policy itself, is passed to
                // TrustedNetworkComparator's own extraction.
                return super.getComparableObject(((Policy) obj).getTrustedNetwork());
            }
        }
    }

    public static class PolicyDestinationComparator extends PolicyNodeComparator {

        protected Comparable getComparableObject(Object obj) {
            if (!(obj instanceof Policy)) {
                throw new IllegalArgumentException(obj + " is not a Policy");
            } else {
                // The destination is handed to PolicyNodeComparator; a null destination means all
                // destinations.
                return super.getComparableObject(((Policy) obj).getDestination());
            }
        }
    }

    public static class PolicyApplicationComparator extends ApplicationComparator {

        /**
         * Method used to get the object that is used to perform the comparison.
         *
         * @param obj the object being compared
         * @return the comparable object
         */
        protected Comparable getComparableObject(Object obj) {
            if (!(obj instanceof Policy)) {
                throw new IllegalArgumentException(obj + " is not a Policy");
            } else {
                return super.getComparableObject(((Policy) obj).getApplication());
            }
        }
    }

    public static class PolicyUserComparator extends NullComparator {

        protected Comparable getComparableObject(Object obj) {
            if (!(obj instanceof Policy)) {
                throw new IllegalArgumentException(obj + " is not a Policy");
            } else {
                // Users compare by identifier. A null user, meaning all users, yields null and is
                // placed by NullComparator's null ordering.
                return ((Policy) obj).getUser() != null ? ((Policy) obj).getUser().getIdentifier() : null;
            }
        }
    }

    public static class PolicySourceComparator extends NullComparator {

        /**
         * Creates a new instance.
         */
        public PolicySourceComparator() {
            super();
        }

        /**
         * Method used to get the object that is used to perform the comparison.
         *
         * @param obj the object being compared
         * @return the comparable object
         */
        protected Comparable getComparableObject(Object obj) {
            if (!(obj instanceof Policy)) {
                throw new IllegalArgumentException(obj + " is not a Policy");
            } else {
                // Sources compare by name only, so two different sources with the same name tie
                // here. A null source, meaning all sources, yields null.
                return ((Policy) obj).getSource() != null ? ((Policy) obj).getSource().getName() : null;
            }
        }
    }
}
