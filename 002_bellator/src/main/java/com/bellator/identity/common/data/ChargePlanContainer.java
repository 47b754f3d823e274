package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ChargePlanAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents an aggregation of common charge plans.
 */
@XmlType(name = "ChargePlanListType")
public class ChargePlanContainer {
	/**
	 * List of common charge plans.
	 */
	private List<ChargePlan> chargePlans;

	/**
	 * Creates a new container.
	 */
	public ChargePlanContainer() {
	}

	/**
	 * Class constructor.
	 *
	 * @param chargePlans
	 * 		the charge plans.
	 */
	public ChargePlanContainer(List<ChargePlan> chargePlans) {
		// Goes through the setter so both ways of filling the container store the list the same
		// way.
		setChargePlans(chargePlans);
	}

	/**
	 * Specifies the charge plans.
	 *
	 * @param chargePlans
	 * 		the charge plans.
	 */
	public void setChargePlans(List<ChargePlan> chargePlans) {
		// Keeps the caller's list without a copy; null is accepted.
		this.chargePlans = chargePlans;
	}

	/**
	 * Gets the common charge plans.
	 *
	 * @return the charge plans.
	 */
	@XmlElementWrapper(name = "chargePlans")
	@XmlElement(name = "chargePlan")
	@XmlJavaTypeAdapter(ChargePlanAdapter.class)
	public List<ChargePlan> getChargePlans() {
		// Each plan is written as a "chargePlan" element inside a "chargePlans" wrapper and is
		// converted by the adapter, since JAXB cannot bind the interface directly.
		return chargePlans;
	}
}
