/*
 * Turns groups of addresses, SIDs and UIDs into ipset sets, so that each group is matched by one
 * rule instead of one rule per member. generatePolicy first calls generateSets. That method clears
 * and refills six id-keyed maps from the descriptor's policies, then writes ipset create and add
 * statements into the template at two configurable tokens. Next it writes application-logging
 * rules and hands the template to the superclass. The rule builders read the same maps to choose
 * set names, so their set references hold only after generateSets has run for the same descriptor.
 * A policy whose user, source or destination cannot be expressed yields no rule.
 */
package com.bellator.identity.common.backend.util;

import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.PolicyEnforcerServiceException;
import com.bellator.identity.common.data.SimpleDomainMember;
import com.bellator.identity.common.data.SimpleGroup;
import com.bellator.identity.common.data.SimpleNetwork;
import com.bellator.identity.common.data.SimpleNode;
import com.bellator.identity.common.data.SimpleNodeGroup;
import com.bellator.identity.common.data.SimplePolicy;
import com.bellator.identity.common.data.SimplePolicyEnforcerDescriptor;
import com.bellator.identity.common.data.SimplePolicyNode;
import com.bellator.identity.common.data.SimpleTimeWindow;
import com.bellator.identity.common.data.SimpleUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to help build iptables policy framework.
 * 
 */
public class IPSetUtil extends IPTablesUtil {
	/** Construction constants */
	private static final String IPSET_COMMAND_REF = "$IPSETCOMMAND";
	/**
	 * Both references are written unresolved into every statement: creation lines start with
	 * IPSET_COMMAND_REF and addition lines start with IPSET_REF.
	 */
	private static final String IPSET_REF = "$IPSET";
	/**
	 * ipset set types: iphash holds node IPs, nethash holds CIDR ranges, and the two crc types
	 * hold the SIDs and UIDs that identity rules match.
	 */
	private static final String IPHASH_TYPE = "iphash";
	private static final String NETHASH_TYPE = "nethash";
	private static final String UIDCRCHASH_TYPE = "uidcrchash";
	private static final String SIDCRCHASH_TYPE = "sidcrchash";
	/**
	 * Direction flags passed to --match-set, telling the set whether to test a packet's source or
	 * destination address.
	 */
	private static final String SRC_TOKEN = "src";
	private static final String DST_TOKEN = "dst";
	/**
	 * Suffixes appended to a numeric id to form a set name; for example, node group 7 used as a
	 * destination becomes "7_inbound_dest". Destination node groups and multi-CIDR destination
	 * networks both use INBOUND_DST_TOKEN.
	 */
	private static final String INBOUND_DST_TOKEN = "_inbound_dest";
	private static final String INBOUND_ENABLED_SRC_TOKEN = "_inbound_enabled_src";
	private static final String INBOUND_NONENABLED_SRC_TOKEN = "_inbound_nonenabled_src";
	private static final String INBOUND_IDENT_SRC_TOKEN = "_inbound_ident_src";
	private static final String INBOUND_SRC_TOKEN = "_inbound_src";
	/** Construction constants */
	private static final Pattern SET_PATTERN = Pattern.compile("-m set");
	/** Properties */
	private String ipsetCreationToken;
	/**
	 * Literal placeholder in the template that generateSets replaces with the ipset add
	 * statements; ipsetCreationToken plays the same part for the create statements.
	 */
	private String ipsetAdditionToken;
	/**
	 * Per-call maps keyed by node group, network or user group id. generateSets clears and refills
	 * them, and the rule builders read them afterwards. Values are IP or CIDR strings, or SIDs and
	 * UIDs held as Integers.
	 */
	private HashMap<Integer, Set<String>> destinationAssetGroups = new HashMap<Integer, Set<String>>();
	private HashMap<Integer, Set<Integer>> enabledSourceAssetGroups = new HashMap<Integer, Set<Integer>>();
	private HashMap<Integer, Set<String>> nonenabledSourceAssetGroups = new HashMap<Integer, Set<String>>();
	private HashMap<Integer, Set<Integer>> sourceIdentityGroups = new HashMap<Integer, Set<Integer>>();
	private Map<Integer, Set<String>> sourceNetworks = new HashMap<Integer, Set<String>>();
	private Map<Integer, Set<String>> destinationNetworks = new HashMap<Integer, Set<String>>();

	/**
	 * Accepts the policy descriptor and created and populates node and
	 * identity groups in order to reduce the number of rules.
	 * 
	 * @param descriptor
	 *            The policy descriptor.
	 * @param policyTemplate
	 *            The policy template.
	 * @return The generated policy.
	 * @exception ServiceException
	 *                if an error occurs.
	 */
	public String generatePolicy(SimplePolicyEnforcerDescriptor descriptor, String policyTemplate)
			throws ServiceException {
		if (isGenerateInverseRules()) {
			createInverseRules(descriptor);
		}
		// generateSets must run before generateApplicationRules, because generateEnabledRule looks
		// up enabledSourceAssetGroups to pick a source set name, and that map is filled only by
		// generateSets.
		policyTemplate = generateSets(descriptor, policyTemplate);
		policyTemplate = generateApplicationRules(descriptor, policyTemplate);
		// By the time the superclass fills in the rest of the template, the ipset and application
		// tokens have already been replaced.
		policyTemplate = super.generatePolicy(descriptor, policyTemplate);

		return policyTemplate;
	}

	/**
	 * Clearing every map at the start of each generateSets call stops ids from an earlier
	 * descriptor from producing sets for groups that no longer appear in any policy.
	 */
	private void clearGroups() {
		destinationAssetGroups.clear();
		enabledSourceAssetGroups.clear();
		nonenabledSourceAssetGroups.clear();
		sourceIdentityGroups.clear();
		sourceNetworks.clear();
		destinationNetworks.clear();
	}

	/**
	 * Only node groups and multi-address networks get sets. A single node, or a network whose CIDR
	 * list has no comma past its first character, is matched inline by the rule builders, so
	 * nothing is recorded for it. Identities are recorded only for user groups, never for single
	 * users.
	 */
	private void populateGroups(Collection<SimplePolicy> policies) {
		Iterator<SimplePolicy> i = policies.iterator();
		SimplePolicy policy;
		SimplePolicyNode node;
		SimpleDomainMember member;
		while (i.hasNext()) {
			policy = (SimplePolicy) i.next();

			// Destination.
			node = (SimplePolicyNode) policyNodeMap.get(policy.getDestinationId());

			if (node instanceof SimpleNodeGroup) {
				populateDestinationAssetGroups((SimpleNodeGroup) node);
			} else if (node instanceof SimpleNetwork) {
				if (((SimpleNetwork) node).getCidrAddresses().indexOf(",") > 0) {
					populateDestinationNetworks((SimpleNetwork) node);
				}
			}

			// Source.
			node = (SimplePolicyNode) policyNodeMap.get(policy.getSourceId());

			if (node instanceof SimpleNodeGroup) {
				populateSourceAssetGroups((SimpleNodeGroup) node);
			} else if (node instanceof SimpleNetwork) {
				if (((SimpleNetwork) node).getCidrAddresses().indexOf(",") > 0) {
					populateSourceNetworks((SimpleNetwork) node);
				}
			}

			// Identity.
			member = (SimpleDomainMember) domainMemberMap.get(policy.getUserId());

			if (member instanceof SimpleGroup) {
				populateSourceIdentityGroups((SimpleGroup) member);
			}
		}
	}

	/**
	 * Splits the comma list into a set without trimming, so "a, b" stores " b" with its leading
	 * space, and repeated CIDRs collapse to one entry. Unlike the asset-group methods it does not
	 * check for an existing entry, so a network used by several policies is rebuilt and replaced
	 * with the same content each time.
	 */
	private void populateNetworksCommon(SimpleNetwork network, Map<Integer, Set<String>> map) {
		String[] cidrs = ((SimpleNetwork) network).getCidrAddresses().split(",");
		Set<String> cidrSet = new HashSet<String>(cidrs.length);

		for (String cidr : cidrs) {
			cidrSet.add(cidr);
		}

		map.put(network.getId(), cidrSet);
	}

	private void populateDestinationNetworks(SimpleNetwork dest) {
		populateNetworksCommon(dest, destinationNetworks);
	}

	private void populateSourceNetworks(SimpleNetwork src) {
		populateNetworksCommon(src, sourceNetworks);
	}

	/**
	 * Results are cached by group id, so a group used by several policies is resolved once per
	 * generateSets call. Only direct members that are SimpleNode, not marked deleted and with an
	 * IP address contribute; member groups and unknown ids are skipped. A group with no qualifying
	 * members still gets an empty entry, which later yields a create statement but no add
	 * statements.
	 */
	private void populateDestinationAssetGroups(SimpleNodeGroup dest) {
		if (isTraceEnabled()) {
			trace("Called populateDestinationAssetGroups for node group: " + dest);
		}

		Set<String> ips = destinationAssetGroups.get(dest.getId());

		if (isTraceEnabled()) {
			trace("IP list for destination node group: " + ips);
		}

		if (ips == null) {
			ips = new HashSet<String>();

			int[] members = ((SimpleNodeGroup) dest).getNodeIds();
			SimplePolicyNode temp;

			if (members != null) {
				for (int i = 0; i < members.length; i++) {
					temp = (SimplePolicyNode) policyNodeMap.get(Integer.valueOf(members[i]));

					if ((temp instanceof SimpleNode)) {
						// Dirty status 3 marks a deleted node.
						if ((temp.getDirtyStatusId() != 3)
								&& (((SimpleNode) temp).getIpAddress() != null)) {
							if (isTraceEnabled()) {
								trace("Adding node IP to node group IP list: " + ((SimpleNode) temp).getIpAddress());
							}

							ips.add(((SimpleNode) temp).getIpAddress());
						}
					}
				}
			}

			destinationAssetGroups.put(dest.getId(), ips);
		}
	}

	/**
	 * Builds two views of the same group, each cached separately by group id: the SIDs of members
	 * with a positive SID, for the sidcrchash set, and the IP addresses of members with an
	 * address, for the iphash set. One member can appear in both views.
	 */
	private void populateSourceAssetGroups(SimpleNodeGroup src) {
		if (isTraceEnabled()) {
			trace("Called populateSourceAssetGroups for node group: " + src);
		}

		// Populate enabled nodes.
		Set<Integer> sids = enabledSourceAssetGroups.get(src.getId());

		if (isTraceEnabled()) {
			trace("SID list for source node group: " + sids);
		}

		// An entry is stored even when no member has a SID. So for every group reached through
		// populateGroups, generateEnabledRule finds a set here and chooses the enabled-source set
		// name.
		if (sids == null) {
			sids = new HashSet<Integer>();

			int[] members = ((SimpleNodeGroup) src).getNodeIds();
			SimplePolicyNode temp;

			if (members != null) {
				for (int i = 0; i < members.length; i++) {
					temp = (SimplePolicyNode) policyNodeMap.get(Integer.valueOf(members[i]));

					if ((temp instanceof SimpleNode)) {
						// Status 3 is the same deleted marker checked for destination groups; a
						// SID of zero or less counts as none.
						if ((temp.getDirtyStatusId() != 3)
								&& (((SimpleNode) temp).getSid() > 0)) {
							if (isTraceEnabled()) {
								trace("Adding node SID to node group SID list: " + ((SimpleNode) temp).getSid());
							}

							sids.add(Integer.valueOf(((SimpleNode) temp).getSid()));
						}
					}
				}
			}

			enabledSourceAssetGroups.put(src.getId(), sids);
		}

		// Populate non-enabled nodes.
		Set<String> ips = nonenabledSourceAssetGroups.get(src.getId());

		if (isTraceEnabled()) {
			trace("IP nonenabled list for source node group: " + ips);
		}

		if (ips == null) {
			ips = new HashSet<String>();

			int[] members = ((SimpleNodeGroup) src).getNodeIds();
			SimplePolicyNode temp;

			if (members != null) {
				for (int i = 0; i < members.length; i++) {
					temp = (SimplePolicyNode) policyNodeMap.get(Integer.valueOf(members[i]));

					if ((temp instanceof SimpleNode)) {
						if ((temp.getDirtyStatusId() != 3)
								&& (((SimpleNode) temp).getIpAddress() != null)) {
							if (isTraceEnabled()) {
								trace("Adding node IP to node group IP list: " + ((SimpleNode) temp).getIpAddress());
							}

							ips.add(((SimpleNode) temp).getIpAddress());
						}
					}
				}
			}

			nonenabledSourceAssetGroups.put(src.getId(), ips);
		}
	}

	/**
	 * Collects the UIDs of member users that are active, not marked deleted and have a positive
	 * UID. Members that are groups themselves, and unknown ids, are skipped, so nested user groups
	 * are not expanded.
	 */
	private void populateSourceIdentityGroups(SimpleGroup group) {
		if (isTraceEnabled()) {
			trace("Called populateSourceIdentityGroups for user group: " + group);
		}

		Set<Integer> uids = sourceIdentityGroups.get(group.getId());

		if (isTraceEnabled()) {
			trace("UID list for source user group: " + uids);
		}

		if (uids == null) {
			uids = new HashSet<Integer>();

			int[] members = ((SimpleGroup) group).getUserIds();
			SimpleDomainMember temp;

			if (members != null) {
				for (int i = 0; i < members.length; i++) {
					temp = (SimpleDomainMember) domainMemberMap.get(Integer.valueOf(members[i]));

					if ((temp instanceof SimpleUser)) {
						if ((temp.getDirtyStatusId() != 3)
								&& (((SimpleUser) temp).isActive())) {
							if ((((SimpleUser) temp).getUid() > 0)) {
								if (isTraceEnabled()) {
									trace("Adding UID to user group UID list: " + ((SimpleUser) temp).getUid());
								}

								uids.add(Integer.valueOf(((SimpleUser) temp).getUid()));
							}
						}
					}
				}
			}

			sourceIdentityGroups.put(group.getId(), uids);
		}
	}

	/**
	 * Emits one create line per map key, even when that key's set is empty, in the form
	 * "$IPSETCOMMAND -N <id><suffix> <type>". For example, key 7 with INBOUND_DST_TOKEN and iphash
	 * gives "$IPSETCOMMAND -N 7_inbound_dest iphash". Lines follow the HashMap's key order, which
	 * is not sorted.
	 */
	private List<String> generateSetCreationStatements(Map groupMap, String nameSuffix, String mapType) {
		List<String> sets = new ArrayList<String>();
		Iterator i = groupMap.keySet().iterator();
		Integer id;

		while (i.hasNext()) {
			id = (Integer) i.next();

			StringBuffer creationBuffer = new StringBuffer();

			creationBuffer.append(IPSET_COMMAND_REF);
			creationBuffer.append(" -N ");
			creationBuffer.append(id.intValue() + nameSuffix);
			creationBuffer.append(" ");
			creationBuffer.append(mapType);
			sets.add(creationBuffer.toString());
		}

		return sets;
	}

	/**
	 * Emits one add line per non-null member, "$IPSET -A <id><suffix> <value>", using toString on
	 * the value, so SID and UID sets are written as decimal numbers. For example, key 3, suffix
	 * INBOUND_ENABLED_SRC_TOKEN and SID 42 give "$IPSET -A 3_inbound_enabled_src 42".
	 */
	private List<String> generateSetAdditionStatements(Map groupMap, String nameSuffix) {
		List<String> adds = new ArrayList<String>();
		Iterator i = groupMap.entrySet().iterator();
		Map.Entry e;
		Integer id;
		Set values;
		Iterator j;
		Object temp;

		while (i.hasNext()) {
			e = (Map.Entry) i.next();
			id = (Integer) e.getKey();
			values = (Set) e.getValue();
			j = values.iterator();

			while (j.hasNext()) {
				temp = j.next();

				if (temp != null) {
					StringBuffer additionBuffer = new StringBuffer();

					additionBuffer.append(IPSET_REF);
					additionBuffer.append(" -A ");
					additionBuffer.append(id.intValue() + nameSuffix);
					additionBuffer.append(" ");
					additionBuffer.append(temp.toString());
					adds.add(additionBuffer.toString());
				}
			}
		}

		return adds;
	}

	/**
	 * Returns the template with both ipset tokens replaced. An empty map contributes nothing, so
	 * when no policy uses a group each token is replaced by an empty string.
	 */
	private String generateSets(SimplePolicyEnforcerDescriptor descriptor, String policyTemplate) {
		// Populate groups.
		clearGroups();
		// The maps are rebuilt from this descriptor's policies before any statement is written,
		// and they stay filled afterwards so the rule builders can read them.
		populateGroups(descriptor.getPolicies());

		// Generate creation statements.
		StringBuffer creationStatements = new StringBuffer();

		// Destination asset group sets.
		if (!destinationAssetGroups.isEmpty()) {
			creationStatements.append(CollectionUtil.join(
					generateSetCreationStatements(destinationAssetGroups, INBOUND_DST_TOKEN, IPHASH_TYPE), "\n"));
			creationStatements.append("\n");
		}

		// Source enabled asset group sets.
		if (!enabledSourceAssetGroups.isEmpty()) {
			creationStatements.append(CollectionUtil.join(
					generateSetCreationStatements(enabledSourceAssetGroups, INBOUND_ENABLED_SRC_TOKEN, SIDCRCHASH_TYPE),
					"\n"));
			creationStatements.append("\n");
		}

		// Source non-enabled asset group sets.
		if (!nonenabledSourceAssetGroups.isEmpty()) {
			creationStatements.append(CollectionUtil.join(
					generateSetCreationStatements(nonenabledSourceAssetGroups, INBOUND_NONENABLED_SRC_TOKEN, IPHASH_TYPE),
					"\n"));
			creationStatements.append("\n");
		}

		// Source network sets.
		if (!sourceNetworks.isEmpty()) {
			creationStatements.append(CollectionUtil.join(
					generateSetCreationStatements(sourceNetworks, INBOUND_SRC_TOKEN, NETHASH_TYPE), "\n"));
			creationStatements.append("\n");
		}

		// Destination network sets.
		if (!destinationNetworks.isEmpty()) {
			creationStatements.append(CollectionUtil.join(
					generateSetCreationStatements(destinationNetworks, INBOUND_DST_TOKEN, NETHASH_TYPE), "\n"));
			creationStatements.append("\n");
		}

		// Source identity group sets.
		if (!sourceIdentityGroups.isEmpty()) {
			creationStatements.append(CollectionUtil.join(
					generateSetCreationStatements(sourceIdentityGroups, INBOUND_IDENT_SRC_TOKEN, UIDCRCHASH_TYPE), "\n"));
			creationStatements.append("\n");
		}

		if (isTraceEnabled()) {
			trace("Replacing token with IPSet creation statements: " + creationStatements.toString());
		}

		// String.replace swaps every literal occurrence of the token and throws
		// NullPointerException if ipsetCreationToken was never set. The setter must therefore be
		// called before generatePolicy.
		policyTemplate = policyTemplate.replace(ipsetCreationToken, creationStatements);

		// Generate addition statements.
		StringBuffer additionStatements = new StringBuffer();

		// Destination asset group sets.
		if (!destinationAssetGroups.isEmpty()) {
			// Addition blocks come in a different order from creation blocks: identity sets come
			// before network sets. Each block ends with a newline so the next block starts on its
			// own line.
			additionStatements.append(
					CollectionUtil.join(generateSetAdditionStatements(destinationAssetGroups, INBOUND_DST_TOKEN), "\n"));
			additionStatements.append("\n");
		}

		// Source enabled asset group sets.
		if (!enabledSourceAssetGroups.isEmpty()) {
			additionStatements.append(CollectionUtil
					.join(generateSetAdditionStatements(enabledSourceAssetGroups, INBOUND_ENABLED_SRC_TOKEN), "\n"));
			additionStatements.append("\n");
		}

		// Source non-enabled asset group sets.
		if (!nonenabledSourceAssetGroups.isEmpty()) {
			additionStatements.append(CollectionUtil
					.join(generateSetAdditionStatements(nonenabledSourceAssetGroups, INBOUND_NONENABLED_SRC_TOKEN), "\n"));
			additionStatements.append("\n");
		}

		// Source identity group sets.
		if (!sourceIdentityGroups.isEmpty()) {
			additionStatements.append(
					CollectionUtil.join(generateSetAdditionStatements(sourceIdentityGroups, INBOUND_IDENT_SRC_TOKEN), "\n"));
			additionStatements.append("\n");
		}

		// Source network sets.
		if (!sourceNetworks.isEmpty()) {
			additionStatements.append(
					CollectionUtil.join(generateSetAdditionStatements(sourceNetworks, INBOUND_SRC_TOKEN), "\n"));
			additionStatements.append("\n");
		}

		// Destination network sets.
		if (!destinationNetworks.isEmpty()) {
			additionStatements.append(
					CollectionUtil.join(generateSetAdditionStatements(destinationNetworks, INBOUND_DST_TOKEN), "\n"));
			additionStatements.append("\n");
		}

		if (isTraceEnabled()) {
			trace("Replacing token with IPSet addition statements: " + additionStatements.toString());
		}

		policyTemplate = policyTemplate.replace(ipsetAdditionToken, additionStatements);

		return policyTemplate;
	}

	/**
	 * Appends an ipset match clause; for example, a negated destination group 7 gives " -m set !
	 * --match-set 7_inbound_dest dst". The name must match a set created in generateSets with the
	 * same id and suffix, and the suffix src or dst selects which packet address is tested.
	 */
	private void populateSetMatch(StringBuffer ruleBuffer, String setName, String suffix, boolean isNotRule) {
		Matcher m = SET_PATTERN.matcher(ruleBuffer);
		int i = 1;

		while (m.find()) {
			i++;
		}

		ruleBuffer.append(" -m set");
		ruleBuffer.append((isNotRule) ? " !" : "");
		ruleBuffer.append(" --match-set");
		ruleBuffer.append(" ");
		ruleBuffer.append(setName);
		ruleBuffer.append(" ");
		ruleBuffer.append(suffix);
	}

	/**
	 * Returns null when StringUtil.defined rejects the prefix, and callers drop null rules.
	 * Policies whose identified value is 1 get identity-aware rules; every other value gets plain
	 * address rules.
	 */
	private StringBuffer generateRule(SimplePolicy policy, String rulePrefix, String jumpTarget) {
		if (!StringUtil.defined(rulePrefix)) {
			return null;
		}

		return (policy.getIdentified() == 1)
				? generateEnabledRule(policy, rulePrefix, jumpTarget)
				: generateNonenabledRule(policy, rulePrefix, jumpTarget);
	}

	private StringBuffer generateEnabledRule(SimplePolicy policy, String rulePrefix, String jumpTarget) {
		StringBuffer ruleBuffer = new StringBuffer(rulePrefix);
		SimpleDomainMember user = (SimpleDomainMember) domainMemberMap.get(policy.getUserId());
		SimplePolicyNode src = (SimplePolicyNode) policyNodeMap.get(policy.getSourceId());
		SimplePolicyNode dest = (SimplePolicyNode) policyNodeMap.get(policy.getDestinationId());

		// Verify user.
		if ((user == null)
				|| ((user instanceof SimpleUser) && ((SimpleUser) user).isActive() == false) && !policy.isNotUser()) {
			if (isDebugEnabled()) {
				debug("Identity iptables rule has invalid or inactive user for policy: " + policy.getId());
			}

			return null;
		}

		// User.
		if ((user instanceof SimpleGroup)) {
			populateSetMatch(ruleBuffer, user.getId() + INBOUND_IDENT_SRC_TOKEN, SRC_TOKEN, policy.isNotUser());
		} else if ((user instanceof SimpleUser)) {
			// A single user with no positive UID adds no user clause.
			if (((SimpleUser) user).getUid() > 0) {
				// The identity match module is appended only when "-m identity" is not found past
				// the buffer's first character, so the user, source and health clauses share one
				// module declaration.
				if (ruleBuffer.indexOf("-m identity") <= 0) {
					ruleBuffer.append(" -m identity");
				}

				ruleBuffer.append((policy.isNotUser()) ? " !" : "");
				ruleBuffer.append(" --identity-uidcrc ");
				ruleBuffer.append(((SimpleUser) user).getUid());
			}
		}

		// Source.
		if ((src instanceof SimpleNodeGroup)) {
			// Chooses the SID set name when enabledSourceAssetGroups has an entry for the group,
			// else the IP set name; populateSourceAssetGroups stores an entry for every group it
			// handles, even an empty one.
			boolean hasEnabledSources = (enabledSourceAssetGroups.get(src.getId()) != null);

			populateSetMatch(ruleBuffer,
					src.getId() + (hasEnabledSources ? INBOUND_ENABLED_SRC_TOKEN : INBOUND_NONENABLED_SRC_TOKEN), SRC_TOKEN,
					policy.isNotSource());
		} else if ((src instanceof SimpleNode)) {
			// A node with a positive SID is matched by its identity SID; otherwise the rule falls
			// back to the node's IP address, and a node with neither yields no rule.
			if (((SimpleNode) src).getSid() > 0) {
				if (ruleBuffer.indexOf("-m identity") <= 0) {
					ruleBuffer.append(" -m identity");
				}

				ruleBuffer.append((policy.isNotSource()) ? " !" : "");
				ruleBuffer.append(" --identity-sidcrc ");
				ruleBuffer.append(((SimpleNode) src).getSid());
			} else {
				if (((SimpleNode) src).getIpAddress() == null) {
					if (isDebugEnabled()) {
						debug("Identity iptables rule has invalid src address for policy: " + policy.getId());
					}

					return null;
				}

				ruleBuffer.append((policy.isNotSource()) ? " !" : "");
				ruleBuffer.append(" -s ");
				ruleBuffer.append(((SimpleNode) src).getIpAddress());
			}
		} else {
			// Any source that is neither a node group nor a node is cast to a network. A CIDR list
			// without a comma becomes an inline -s clause; a list with a comma uses the nethash
			// set filled by populateNetworksCommon.
			if (((SimpleNetwork) src).getCidrAddresses() == null) {
				if (isDebugEnabled()) {
					debug("Identity iptables rule has invalid src cidr for policy: " + policy.getId());
				}

				return null;
			}

			if (((SimpleNetwork) src).getCidrAddresses().indexOf(",") < 0) {
				ruleBuffer.append((policy.isNotSource()) ? " !" : "");
				ruleBuffer.append(" -s ");
				ruleBuffer.append(((SimpleNetwork) src).getCidrAddresses());
			} else {
				populateSetMatch(ruleBuffer, src.getId() + INBOUND_SRC_TOKEN, SRC_TOKEN, policy.isNotSource());
			}
		}

		// Destination.
		if ((dest instanceof SimpleNodeGroup)) {
			// Destinations are matched only by address, never by SID; a destination group uses its
			// iphash set with the dst flag.
			populateSetMatch(ruleBuffer, dest.getId() + INBOUND_DST_TOKEN, DST_TOKEN, policy.isNotDestination());
		} else if ((dest instanceof SimpleNode)) {
			if (((SimpleNode) dest).getIpAddress() == null) {
				if (isDebugEnabled()) {
					debug("Identity iptables rule has invalid dest address for policy: " + policy.getId());
				}

				return null;
			}

			ruleBuffer.append((policy.isNotDestination()) ? " !" : "");
			ruleBuffer.append(" -d ");
			ruleBuffer.append(((SimpleNode) dest).getIpAddress());
		} else {
			if (((SimpleNetwork) dest).getCidrAddresses() == null) {
				if (isDebugEnabled()) {
					debug("Identity iptables rule has invalid dest cidr for policy: " + policy.getId());
				}

				return null;
			}

			if (((SimpleNetwork) dest).getCidrAddresses().indexOf(",") < 0) {
				ruleBuffer.append((policy.isNotDestination()) ? " !" : "");
				ruleBuffer.append(" -d ");
				ruleBuffer.append(((SimpleNetwork) dest).getCidrAddresses());
			} else {
				populateSetMatch(ruleBuffer, dest.getId() + INBOUND_DST_TOKEN, DST_TOKEN, policy.isNotDestination());
			}
		}

		// Health.
		if (checkHealth && (policy.getRequiredHealthLevel() > 0)) {
			if (ruleBuffer.indexOf("-m identity") <= 0) {
				ruleBuffer.append(" -m identity");
			}

			ruleBuffer.append(" --identity-health ");
			ruleBuffer.append(policy.getRequiredHealthLevel());
		}

		ruleBuffer.append(" -j " + jumpTarget);

		if (isDebugEnabled()) {
			debug("Identity iptables rule is: " + ruleBuffer.toString());
		}

		return ruleBuffer;
	}

	/**
	 * Builds a plain address rule with no user or health clause. Source node groups always use the
	 * IP set because SIDs play no part here. The null-address checks and the comma test for
	 * networks work as in generateEnabledRule.
	 */
	private StringBuffer generateNonenabledRule(SimplePolicy policy, String rulePrefix, String jumpTarget) {
		StringBuffer ruleBuffer = new StringBuffer(rulePrefix);
		SimplePolicyNode src = (SimplePolicyNode) policyNodeMap.get(policy.getSourceId());
		SimplePolicyNode dest = (SimplePolicyNode) policyNodeMap.get(policy.getDestinationId());

		// Source.
		if ((src instanceof SimpleNodeGroup)) {
			populateSetMatch(ruleBuffer, src.getId() + INBOUND_NONENABLED_SRC_TOKEN, SRC_TOKEN, policy.isNotSource());
		} else if ((src instanceof SimpleNode)) {
			if (((SimpleNode) src).getIpAddress() == null) {
				if (isDebugEnabled()) {
					debug("Exception iptables rule has invalid src address for policy: " + policy.getId());
				}

				return null;
			}

			ruleBuffer.append((policy.isNotSource()) ? " !" : "");
			ruleBuffer.append(" -s ");
			ruleBuffer.append(((SimpleNode) src).getIpAddress());
		} else {
			if (((SimpleNetwork) src).getCidrAddresses() == null) {
				if (isDebugEnabled()) {
					debug("Exception iptables rule has invalid src cidr for policy: " + policy.getId());
				}

				return null;
			}

			if (((SimpleNetwork) src).getCidrAddresses().indexOf(",") < 0) {
				ruleBuffer.append((policy.isNotSource()) ? " !" : "");
				ruleBuffer.append(" -s ");
				ruleBuffer.append(((SimpleNetwork) src).getCidrAddresses());
			} else {
				populateSetMatch(ruleBuffer, src.getId() + INBOUND_SRC_TOKEN, SRC_TOKEN, policy.isNotSource());
			}
		}

		// Destination.
		if ((dest instanceof SimpleNodeGroup)) {
			populateSetMatch(ruleBuffer, dest.getId() + INBOUND_DST_TOKEN, DST_TOKEN, policy.isNotDestination());
		} else if ((dest instanceof SimpleNode)) {
			if (((SimpleNode) dest).getIpAddress() == null) {
				if (isDebugEnabled()) {
					debug("Exception iptables rule has invalid dest address for policy: " + policy.getId());
				}

				return null;
			}

			ruleBuffer.append((policy.isNotDestination()) ? " !" : "");
			ruleBuffer.append(" -d ");
			ruleBuffer.append(((SimpleNode) dest).getIpAddress());
		} else {
			if (((SimpleNetwork) dest).getCidrAddresses() == null) {
				if (isDebugEnabled()) {
					debug("Exception iptables rule has invalid dest cidr for policy: " + policy.getId());
				}

				return null;
			}

			if (((SimpleNetwork) dest).getCidrAddresses().indexOf(",") < 0) {
				ruleBuffer.append((policy.isNotDestination()) ? " !" : "");
				ruleBuffer.append(" -d ");
				ruleBuffer.append(((SimpleNetwork) dest).getCidrAddresses());
			} else {
				populateSetMatch(ruleBuffer, dest.getId() + INBOUND_DST_TOKEN, DST_TOKEN, policy.isNotDestination());
			}
		}

		ruleBuffer.append(" -j " + jumpTarget);

		if (isDebugEnabled()) {
			debug("Exception iptables rule is: " + ruleBuffer.toString());
		}

		return ruleBuffer;
	}

	/**
	 * A policy with a positive time window id yields one rule per window returned by
	 * resolveTimeWindowMatches, each with its own prefix; otherwise one rule is built with a null
	 * window. Null results from generateRule are left out, so the list can be empty.
	 */
	private List<String> generateRulesFromPolicy(SimplePolicy policy) throws PolicyEnforcerServiceException {
		ArrayList<String> rules = new ArrayList<String>();

		if (policy.getTimeWindowId() > 0) {
			List<SimpleTimeWindow> windows = resolveTimeWindowMatches(policy);
			Iterator<SimpleTimeWindow> i = windows.iterator();

			while (i.hasNext()) {
				SimpleTimeWindow window = i.next();
				StringBuffer ruleBuffer = generateRule(policy, generateCommonRulePrefix(policy, window),
						resolveJumpTarget(policy));

				if (StringUtil.defined(ruleBuffer)) {
					rules.add(ruleBuffer.toString());
				}
			}
		} else {
			StringBuffer ruleBuffer = generateRule(policy, generateCommonRulePrefix(policy, null),
					resolveJumpTarget(policy));

			if (StringUtil.defined(ruleBuffer)) {
				rules.add(ruleBuffer.toString());
			}
		}

		return rules;
	}

	/**
	 * Works like generateRulesFromPolicy but uses the application prefix, and every rule jumps to
	 * NFQUEUE with --queue-bypass, which lets packets continue rather than be dropped when no
	 * program is reading the queue.
	 */
	private List<String> generateAppRulesFromPolicy(SimplePolicy policy) throws PolicyEnforcerServiceException {
		ArrayList<String> rules = new ArrayList<String>();

		if (policy.getTimeWindowId() > 0) {
			List<SimpleTimeWindow> windows = resolveTimeWindowMatches(policy);
			Iterator<SimpleTimeWindow> i = windows.iterator();

			while (i.hasNext()) {
				SimpleTimeWindow window = i.next();
				StringBuffer ruleBuffer = generateRule(policy, generateApplicationRulePrefix(policy, window),
						"NFQUEUE --queue-bypass");

				if (StringUtil.defined(ruleBuffer)) {
					rules.add(ruleBuffer.toString());
				}
			}
		} else {
			StringBuffer ruleBuffer = generateRule(policy, generateApplicationRulePrefix(policy, null),
					"NFQUEUE --queue-bypass");

			if (StringUtil.defined(ruleBuffer)) {
				rules.add(ruleBuffer.toString());
			}
		}

		return rules;
	}

	/**
	 * Generate all iptables rules, inbound policies first.
	 * 
	 * @throws PolicyEnforcerServiceException
	 *             if an error occurs generating the rules.
	 */
	protected String generateRules(List<SimplePolicy> policies) throws PolicyEnforcerServiceException {
		// Sort the policies into direction lists.
		List<SimplePolicy> inboundPolicies = new ArrayList<SimplePolicy>();
		List<SimplePolicy> outboundPolicies = new ArrayList<SimplePolicy>();

		for (SimplePolicy policy : policies) {
			// Direction 0 is inbound, and every other value is treated as outbound; within each
			// list, policies keep their input order.
			if (policy.getDirection() == 0) {
				inboundPolicies.add(policy);
			} else {
				outboundPolicies.add(policy);
			}
		}

		// Generate inbound rules.
		StringBuffer buffer = new StringBuffer();

		// All inbound rules are written before any outbound rule, each block under its own "#"
		// comment header, one rule per line.
		buffer.append("\n#\n");
		buffer.append("# Inbound Policies\n");
		buffer.append("#\n");

		for (SimplePolicy policy : inboundPolicies) {
			for (String rule : generateRulesFromPolicy(policy)) {
				buffer.append(rule);
				buffer.append("\n");
			}
		}

		// Generate outbound rules.
		buffer.append("\n#\n");
		buffer.append("# Outbound Policies\n");
		buffer.append("#\n");

		for (SimplePolicy policy : outboundPolicies) {
			for (String rule : generateRulesFromPolicy(policy)) {
				buffer.append(rule);
				buffer.append("\n");
			}
		}

		return buffer.toString();
	}

	/**
	 * Generates iptables rules for application logging.
	 * 
	 * @param descriptor
	 *            The policy enforcer descriptor.
	 * @param policyTemplate
	 *            The policy enforcer template into which to populate the rules.
	 * @return The template populated with the rules.
	 * @throws PolicyEnforcerServiceException
	 *             if an error occurs generating the rules.
	 */
	protected String generateApplicationRules(SimplePolicyEnforcerDescriptor descriptor, String policyTemplate)
			throws PolicyEnforcerServiceException {
		// Sort the policies into direction lists.
		List<SimplePolicy> inboundPolicies = new ArrayList<SimplePolicy>();
		List<SimplePolicy> outboundPolicies = new ArrayList<SimplePolicy>();
		List<SimplePolicy> policies = descriptor.getPolicies();
		boolean inline = descriptor.isInline();

		for (SimplePolicy policy : policies) {
			// Bit value 8 of the logging flags selects application logging. For example, logging
			// 12 (8 + 4) gives 12 & 8 = 8 and is included, while logging 4 gives 0 and is not.
			if ((policy.getLogging() & 8) == 8) {
				if (policy.getDirection() == 0) {
					inboundPolicies.add(policy);
				} else {
					outboundPolicies.add(policy);
				}
			}
		}

		// Generate inbound rules.
		StringBuffer buffer = new StringBuffer();

		buffer.append("\n#\n");
		buffer.append("# Application Logging Policies\n");
		buffer.append("#\n");

		for (SimplePolicy policy : inboundPolicies) {
			for (String rule : generateAppRulesFromPolicy(policy)) {
				buffer.append(rule);
				buffer.append("\n");
			}
		}

		// Generate outbound rules if inline.
		if (inline) {
			// Outbound application rules are written only for inline enforcers; otherwise outbound
			// policies with bit 8 set produce nothing.
			buffer.append("\n#\n");
			buffer.append("# Application Logging Outbound Policies\n");
			buffer.append("#\n");

			for (SimplePolicy policy : outboundPolicies) {
				for (String rule : generateAppRulesFromPolicy(policy)) {
					buffer.append(rule);
					buffer.append("\n");
				}
			}
		}

		// iptablesAppsToken is inherited. Every occurrence in the template is replaced, and when
		// no policy qualifies the replacement is just the header.
		policyTemplate = policyTemplate.replace(iptablesAppsToken, buffer);

		return policyTemplate;
	}

	public String getIpsetAdditionToken() {
		return ipsetAdditionToken;
	}

	/**
	 * The token must be non-null before generatePolicy runs, because generateSets passes it to
	 * String.replace.
	 */
	public void setIpsetAdditionToken(String ipsetAdditionToken) {
		this.ipsetAdditionToken = ipsetAdditionToken;
	}

	public String getIpsetCreationToken() {
		return ipsetCreationToken;
	}

	/**
	 * Placeholder that generateSets replaces with the ipset create statements; like the addition
	 * token, it must be set before generatePolicy runs.
	 */
	public void setIpsetCreationToken(String ipsetCreationToken) {
		this.ipsetCreationToken = ipsetCreationToken;
	}
}
