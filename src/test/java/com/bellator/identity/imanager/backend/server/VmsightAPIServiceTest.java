/*
 * Runs the web-service facade end to end in the Spring context against the database. Each test
 * builds objects with the static helpers at the bottom, adds them, reads them back through the
 * matching find call, checks the stored fields, removes them and then expects the not-found
 * exception. Every name gets the RUN prefix, so calling a helper again with the same short name
 * builds a new lookup object that still matches the stored row by name. Inside each test the finds
 * come before the removes, and policies and machines are removed before the groups, applications
 * and time windows they name.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.identity.imanager.backend.service.VmsightAPIService;
import com.bellator.identity.imanager.backend.service.api.Application;
import com.bellator.identity.imanager.backend.service.api.ApplicationNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ChargePlan;
import com.bellator.identity.imanager.backend.service.api.ChargePlanDiscountRate;
import com.bellator.identity.imanager.backend.service.api.ChargePlanNotFoundException;
import com.bellator.identity.imanager.backend.service.api.GroupNotFoundException;
import com.bellator.identity.imanager.backend.service.api.Machine;
import com.bellator.identity.imanager.backend.service.api.MachineGroup;
import com.bellator.identity.imanager.backend.service.api.MachineNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ParameterNotSetException;
import com.bellator.identity.imanager.backend.service.api.Policy;
import com.bellator.identity.imanager.backend.service.api.PolicyNode;
import com.bellator.identity.imanager.backend.service.api.PolicyNotFoundException;
import com.bellator.identity.imanager.backend.service.api.ServiceLevel;
import com.bellator.identity.imanager.backend.service.api.ServiceLevelNotFoundException;
import com.bellator.identity.imanager.backend.service.api.TimeWindow;
import com.bellator.identity.imanager.backend.service.api.TimeWindowNotFoundException;
import com.bellator.identity.imanager.backend.service.api.User;
import com.bellator.identity.imanager.backend.service.api.UserGroup;
import com.bellator.identity.imanager.backend.service.api.UserNotFoundException;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;

import org.codehaus.xfire.XFire;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Each operation group of the public API service on objects made here, in the running context
 * against the database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class VmsightAPIServiceTest {

	/** Names unique to this run, so earlier runs' rows do not match. */
	private static final String RUN = "apitest" + Long.toString(System.currentTimeMillis(), 36);

	/**
	 * The tests call this bean in-process; only the WSDL test goes through the XFire export.
	 */
	@Autowired
	private VmsightAPIService vmsightAPIService;
	/**
	 * Used only to generate the WSDL of the service under its exported name.
	 */
	@Autowired
	private XFire xfire;

	@Test
	public void serviceIsExportedWithItsWsdl() throws Exception {
		// The WSDL is written into a byte buffer, so its text can be searched without touching the
		// file system.
		ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
		xfire.generateWSDL("VmsightAPIService", wsdl);
		String text = wsdl.toString("UTF-8");
		assertTrue(text.contains("http://www.vmsight.com/vmsightapi1.0/"));
		// Both an operation and a declared exception type must appear in the generated
		// description.
		assertTrue(text.contains("movePolicyDownById") && text.contains("ParameterNotSetException"));
	}

	/**
	 * Covers both shapes of application: TCP with a port range, and ICMP with a type and code
	 * instead of ports.
	 */
	@Test
	public void applications() throws Exception {
		vmsightAPIService.addApplication(application("web", Application.ProtocolName.TCP, 8080, 8081));
		Application ping = new Application();
		ping.setName(RUN + "-ping");
		ping.setProtocol(Application.ProtocolName.ICMP);
		ping.setIcmpType((short) 8);
		ping.setIcmpCode((short) 0);
		vmsightAPIService.addApplication(ping);

		// A null protocol makes the helper skip protocol and ports, so this lookup object carries
		// only the name RUN-web. The stored TCP protocol and the max port 8081 come back from the
		// database.
		Application web = vmsightAPIService.findApplication(application("web", null, 0, 0));
		assertEquals(Application.ProtocolName.TCP, web.getProtocol());
		assertEquals(8081, web.getPortMax());
		// Here the full ICMP object is passed back as the lookup.
		assertEquals(8, vmsightAPIService.findApplication(ping).getIcmpType());

		// The object returned by find is used for the removal.
		vmsightAPIService.removeApplication(web);
		vmsightAPIService.removeApplication(ping);
		// After removal the find must throw; fail is reached only if it still returns something.
		try {
			vmsightAPIService.findApplication(ping);
			fail("removed application found");
		} catch (ApplicationNotFoundException expected) {
		}
	}

	@Test
	public void chargePlans() throws Exception {
		ChargePlan hourly = chargePlan("hourly", ChargePlan.CurrencyType.USD, ChargePlan.MeterFactorType.PER_CONNECTION_HOUR);
		ChargePlanDiscountRate rate = new ChargePlanDiscountRate();
		rate.setDiscountPercent(10);
		rate.setMinimumUnitQuantity(100);
		// The discount rate is attached to the plan before it is added, so it is stored together
		// with the plan (10 percent from 100 units).
		hourly.getDiscountRates().add(rate);
		vmsightAPIService.addChargePlan(hourly);
		vmsightAPIService.addChargePlan(chargePlan("mb", ChargePlan.CurrencyType.EUR, ChargePlan.MeterFactorType.PER_BANDWIDTH_MB));

		ChargePlan found = vmsightAPIService.findChargePlan(hourly);
		assertEquals(ChargePlan.MeterFactorType.PER_CONNECTION_HOUR, found.getUnitMeter());
		// Only one rate was added, so the first element from the iterator is that rate.
		assertEquals(10, found.getDiscountRates().iterator().next().getDiscountPercent());
		// With null currency and meter this is a name-only lookup. The EUR read back therefore
		// comes from the stored plan.
		assertEquals(ChargePlan.CurrencyType.EUR, vmsightAPIService.findChargePlan(chargePlan("mb", null, null)).getUnitCurrencyCode());

		vmsightAPIService.removeChargePlan(hourly);
		vmsightAPIService.removeChargePlan(chargePlan("mb", null, null));
		try {
			vmsightAPIService.findChargePlan(hourly);
			fail("removed charge plan found");
		} catch (ChargePlanNotFoundException expected) {
		}
	}

	@Test
	public void machineGroupsAndMachines() throws Exception {
		vmsightAPIService.addMachineGroup(machineGroup("servers"));
		vmsightAPIService.addMachineGroup(machineGroup("desktops"));
		// The helper derives the description from the short name, so "servers" becomes "servers of
		// " followed by RUN.
		assertEquals("servers of " + RUN, vmsightAPIService.findMachineGroup(machineGroup("servers")).getDescription());

		// The groups were added first, so the full group names given here refer to existing
		// groups.
		vmsightAPIService.addMachine(machine("a", "10.251.0.1", RUN + "-servers"));
		vmsightAPIService.addMachine(machine("b", "10.251.0.2", RUN + "-desktops"));
		// A null IP and an empty varargs list give a lookup object with only a name.
		Machine a = vmsightAPIService.findMachine(machine("a", null));
		assertEquals("10.251.0.1", a.getIpaddress());
		assertEquals(Collections.singleton(RUN + "-servers"), a.getGroups());
		// This lookup has only an IP address and no name. The stored name RUN-b must come back,
		// and the same object then serves for removal.
		Machine byIp = new Machine();
		byIp.setIpaddress("10.251.0.2");
		assertEquals(RUN + "-b", vmsightAPIService.findMachine(byIp).getName());

		vmsightAPIService.removeMachine(a);
		vmsightAPIService.removeMachine(byIp);
		try {
			vmsightAPIService.findMachine(a);
			fail("removed machine found");
		} catch (MachineNotFoundException expected) {
		}
		// The groups are removed only after the machines that belonged to them.
		vmsightAPIService.removeMachineGroup(machineGroup("servers"));
		vmsightAPIService.removeMachineGroup(machineGroup("desktops"));
		try {
			vmsightAPIService.findMachineGroup(machineGroup("servers"));
			fail("removed machine group found");
		} catch (GroupNotFoundException expected) {
		}
	}

	@Test
	public void usersAndUserGroups() throws Exception {
		vmsightAPIService.addUserGroup(userGroup("staff"));
		// Ann joins staff through her own group list. Bob is added with no groups and is then put
		// into admins through the group's user list, so membership is set from both sides.
		vmsightAPIService.addUser(user("ann", User.UserRole.USER, RUN + "-staff"));
		vmsightAPIService.addUser(user("bob", User.UserRole.POLICY_ADMIN));
		UserGroup admins = userGroup("admins");
		admins.getUsers().add(RUN + "-bob");
		vmsightAPIService.addUserGroup(admins);

		User ann = vmsightAPIService.findUser(user("ann", null));
		assertEquals(User.UserRole.USER, ann.getRole());
		assertEquals(Collections.singleton(RUN + "-staff"), ann.getGroups());
		assertEquals(User.UserRole.POLICY_ADMIN, vmsightAPIService.findUser(user("bob", null)).getRole());
		// Membership is checked from the group side too: staff must list ann, although only her
		// user record named the group.
		assertEquals(Collections.singleton(RUN + "-ann"), vmsightAPIService.findUserGroup(userGroup("staff")).getUsers());
		assertEquals(Collections.singleton(RUN + "-bob"), vmsightAPIService.findUserGroup(admins).getUsers());

		// The groups are removed before the users they list.
		vmsightAPIService.removeUserGroup(admins);
		vmsightAPIService.removeUserGroup(userGroup("staff"));
		vmsightAPIService.removeUser(ann);
		vmsightAPIService.removeUser(user("bob", null));
		try {
			vmsightAPIService.findUser(ann);
			fail("removed user found");
		} catch (UserNotFoundException expected) {
		}
		try {
			vmsightAPIService.findUserGroup(admins);
			fail("removed user group found");
		} catch (GroupNotFoundException expected) {
		}
	}

	@Test
	public void serviceLevelsAndTimeWindows() throws Exception {
		vmsightAPIService.addServiceLevel(serviceLevel("fast", 20));
		vmsightAPIService.addServiceLevel(serviceLevel("slow", 500));
		// The lookups pass a round-trip time of 0, yet the stored 20 and 500 come back, so the
		// lookup works by name.
		assertEquals(20, vmsightAPIService.findServiceLevel(serviceLevel("fast", 0)).getRoundtripTransitTime());
		assertEquals(500, vmsightAPIService.findServiceLevel(serviceLevel("slow", 0)).getRoundtripTransitTime());

		// Only Monday and Friday are set active; Sunday is never set, and the later check expects
		// it to be false.
		TimeWindow office = timeWindow("office", "08:00", "18:00");
		office.setActiveOnMonday(true);
		office.setActiveOnFriday(true);
		vmsightAPIService.addTimeWindow(office);
		// This window runs from 22:00 to 06:00, crossing midnight; it is stored as given and only
		// removed later.
		vmsightAPIService.addTimeWindow(timeWindow("night", "22:00", "06:00"));
		TimeWindow found = vmsightAPIService.findTimeWindow(office);
		assertEquals("18:00", found.getEndTime());
		assertTrue(found.isActiveOnMonday() && found.isActiveOnFriday() && !found.isActiveOnSunday());

		vmsightAPIService.removeServiceLevel(serviceLevel("fast", 0));
		vmsightAPIService.removeServiceLevel(serviceLevel("slow", 0));
		vmsightAPIService.removeTimeWindow(office);
		// A name-only lookup with null start and end times.
		vmsightAPIService.removeTimeWindow(timeWindow("night", null, null));
		try {
			vmsightAPIService.findServiceLevel(serviceLevel("fast", 0));
			fail("removed service level found");
		} catch (ServiceLevelNotFoundException expected) {
		}
		try {
			vmsightAPIService.findTimeWindow(office);
			fail("removed time window found");
		} catch (TimeWindowNotFoundException expected) {
		}
	}

	@Test
	public void policies() throws Exception {
		// Everything the policies reference by name is created first: the machine group, both
		// applications and the time window.
		vmsightAPIService.addMachineGroup(machineGroup("policed"));
		vmsightAPIService.addApplication(application("ssh", Application.ProtocolName.TCP, 22, 22));
		vmsightAPIService.addApplication(application("telnet", Application.ProtocolName.TCP, 23, 23));
		vmsightAPIService.addTimeWindow(timeWindow("policy", "00:00", "23:59"));

		// The helper sets log type PARTIAL, which is checked at read-back.
		Policy first = policy(901);
		first.setSource(policyNode(RUN + "-policed"));
		first.setApplication(application("ssh", null, 0, 0));
		first.setTimeWindow(timeWindow("policy", null, null));
		vmsightAPIService.addPolicy(first);
		// The second policy has no time window and is not authorizing, which checks that both are
		// optional or settable.
		Policy second = policy(902);
		second.setSource(policyNode(RUN + "-policed"));
		second.setApplication(application("telnet", null, 0, 0));
		second.setAuthorize(false);
		vmsightAPIService.addPolicy(second);

		// Each policy is resolved to its id through the same objects used to add it; all later
		// calls work by id.
		int firstId = vmsightAPIService.getPolicyId(first);
		int secondId = vmsightAPIService.getPolicyId(second);
		Policy found = vmsightAPIService.findPolicyById(firstId);
		assertEquals(RUN + "-ssh", found.getApplication().getName());
		assertEquals(RUN + "-policed", found.getSource().getFqmnOrGroupName());
		assertEquals(Policy.LogType.PARTIAL, found.getLogType());

		// The checks expect the two priorities to swap. First goes from 901 to 902 and second from
		// 902 to 901; moving first up then restores 901.
		vmsightAPIService.movePolicyDownById(firstId);
		assertEquals(Integer.valueOf(902), vmsightAPIService.findPolicyById(firstId).getPriority());
		assertEquals(Integer.valueOf(901), vmsightAPIService.findPolicyById(secondId).getPriority());
		vmsightAPIService.movePolicyUpById(firstId);
		assertEquals(Integer.valueOf(901), vmsightAPIService.findPolicyById(firstId).getPriority());

		// The policies are removed before the applications, window and group they reference.
		vmsightAPIService.removePolicyById(firstId);
		vmsightAPIService.removePolicyById(secondId);
		try {
			vmsightAPIService.findPolicyById(firstId);
			fail("removed policy found");
		} catch (PolicyNotFoundException expected) {
		}
		vmsightAPIService.removeApplication(application("ssh", null, 0, 0));
		vmsightAPIService.removeApplication(application("telnet", null, 0, 0));
		vmsightAPIService.removeTimeWindow(timeWindow("policy", null, null));
		vmsightAPIService.removeMachineGroup(machineGroup("policed"));
	}

	@Test
	public void validatorRejectsUserWithoutRole() throws Exception {
		try {
			// A user built with a null role must be rejected with ParameterNotSetException
			// carrying error code 2501.
			vmsightAPIService.addUser(user("norole", null));
			fail("user without role added");
		} catch (ParameterNotSetException e) {
			assertEquals(2501, e.getErrorCode());
		}
		// The rejected user must not have been stored.
		try {
			vmsightAPIService.findUser(user("norole", null));
			fail("rejected user stored");
		} catch (UserNotFoundException expected) {
		}
	}

	/**
	 * Prefixes the name with RUN. The port arguments are ignored when the protocol is null, which
	 * gives a name-only lookup object.
	 */
	private static Application application(String name, Application.ProtocolName protocol, int portMin, int portMax) {
		Application app = new Application();
		app.setName(RUN + "-" + name);
		if (protocol != null) {
			app.setProtocol(protocol);
			app.setPortMin(portMin);
			app.setPortMax(portMax);
		}
		return app;
	}

	/**
	 * Every plan costs 2.5 per 1 unit. Currency and meter are passed through and may be null for
	 * lookups.
	 */
	private static ChargePlan chargePlan(String name, ChargePlan.CurrencyType currency, ChargePlan.MeterFactorType meter) {
		ChargePlan plan = new ChargePlan();
		plan.setName(RUN + "-" + name);
		plan.setUnitCurrencyCode(currency);
		plan.setUnitMeter(meter);
		plan.setUnitCost(2.5f);
		plan.setUnitQuantity(1);
		return plan;
	}

	private static MachineGroup machineGroup(String name) {
		MachineGroup group = new MachineGroup();
		group.setName(RUN + "-" + name);
		group.setDescription(name + " of " + RUN);
		return group;
	}

	/**
	 * The FQMN is derived from the prefixed name. The varargs group names are copied into a
	 * HashSet, so no arguments give an empty set.
	 */
	private static Machine machine(String name, String ip, String... groups) {
		Machine machine = new Machine();
		machine.setName(RUN + "-" + name);
		machine.setFqmn(RUN + "-" + name + ".example.test");
		machine.setIpaddress(ip);
		machine.setGroups(new HashSet<String>(java.util.Arrays.asList(groups)));
		return machine;
	}

	/**
	 * The role may be null; this is used for lookups and for the validator test.
	 */
	private static User user(String name, User.UserRole role, String... groups) {
		User user = new User();
		user.setName(RUN + "-" + name);
		user.setEmail(name + "@example.test");
		user.setRole(role);
		user.setGroups(new HashSet<String>(java.util.Arrays.asList(groups)));
		return user;
	}

	private static UserGroup userGroup(String name) {
		UserGroup group = new UserGroup();
		group.setName(RUN + "-" + name);
		return group;
	}

	private static ServiceLevel serviceLevel(String name, int roundtrip) {
		ServiceLevel level = new ServiceLevel();
		level.setName(RUN + "-" + name);
		level.setRoundtripTransitTime(roundtrip);
		return level;
	}

	private static TimeWindow timeWindow(String name, String start, String end) {
		TimeWindow window = new TimeWindow();
		window.setName(RUN + "-" + name);
		window.setStartTime(start);
		window.setEndTime(end);
		return window;
	}

	/**
	 * Every policy made here has log type PARTIAL and only the given priority set.
	 */
	private static Policy policy(int priority) {
		Policy policy = new Policy();
		policy.setLogType(Policy.LogType.PARTIAL);
		policy.setPriority(priority);
		return policy;
	}

	/**
	 * The node always has the machine-group type and refers to the group by its full name.
	 */
	private static PolicyNode policyNode(String groupName) {
		PolicyNode node = new PolicyNode();
		node.setType(PolicyNode.NodeTypeEnum.MACHINE_GROUP);
		node.setFqmnOrGroupName(groupName);
		return node;
	}
}
