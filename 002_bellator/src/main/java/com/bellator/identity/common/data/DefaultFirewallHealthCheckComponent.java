package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to implement the FirewallHealthCheckComponent interface.
 */
@XmlType(name = "FirewallHealthCheckComponentType")
public class DefaultFirewallHealthCheckComponent extends
		AbstractActivatableHealthCheckComponent implements
		FirewallHealthCheckComponent {

	private List<HealthProductDefinition> healthProductDefinitions;

	/**
	 * The transient modifier keeps this flag out of Java serialization. The copy constructor,
	 * equals and hashCode also leave it out, so a clone always starts with false.
	 */
	private transient boolean specificHealthProductsRequired;

	/**
	 * Sole or default constructor.
	 */
	public DefaultFirewallHealthCheckComponent() {
	}

	/**
	 * Constructor which initializes all of the fields contained in the
	 * specified <code>FirewallHealthCheckComponent</code>.
	 * 
	 * @param firewallHealthCheckComponent
	 *            The <code>FirewallHealthCheckComponent</code> object from which
	 *            all fields are to be initialized.
	 */
	public DefaultFirewallHealthCheckComponent(
			FirewallHealthCheckComponent firewallHealthCheckComponent) {

		super(firewallHealthCheckComponent);

		// A null source list leaves this component's list null rather than empty.
		if (firewallHealthCheckComponent.getHealthProductDefinitions() != null) {
			// We do a deep copy of the product definitions.
			List<HealthProductDefinition> prodDefList = new ArrayList<>(
			        firewallHealthCheckComponent.getHealthProductDefinitions().size());
			// Each definition is cloned so that edits to the copy's definitions do not reach the
			// source. The cast is needed because clone returns Object. A null element throws here.
			for (HealthProductDefinition element : firewallHealthCheckComponent
					.getHealthProductDefinitions()) {
				prodDefList.add((HealthProductDefinition) element.clone());
			}
			this.setHealthProductDefinitions(prodDefList);
		}
	}

	@Override
	public Object clone() {
		// Goes through the copy constructor, so the clone gets its own list of cloned definitions.
		return new DefaultFirewallHealthCheckComponent(this);
	}

	/**
	 * This <code>equals</code> method uses the functionality of the parent
	 * <code>equals</code> method and adds the evaluation of all of the other
	 * <code>FirewallHealthCheckComponent</code> fields to determine logical
	 * equality.
	 * 
	 * @param obj
	 *            The object against which a comparison is made.
	 * @return <code>true</code> if the objects are logically equivalent, and
	 *         <code>false</code> if not.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (!(obj instanceof FirewallHealthCheckComponent)) {
			return false;
		}

		return super.equals(obj)
				&& ObjectUtil.equals(this.getHealthProductDefinitions(),
						((FirewallHealthCheckComponent) obj)
								.getHealthProductDefinitions(), true);
	}

	@Override
	@XmlElementWrapper(name = "productDefinitions")
	@XmlElement(name = "productDefinition")
	public List<HealthProductDefinition> getHealthProductDefinitions() {
		return healthProductDefinitions;
	}

	/**
	 * This <code>hashCode</code> method uses the functionality of the parent
	 * <code>hashCode</code> method and adds the <code>hashCode</code> value of
	 * all of the other <code>FirewallHealthCheckComponent</code> fields to
	 * determine the hash code value.
	 * 
	 * @return The hash code value.
	 */
	@Override
	public int hashCode() {
		// List.hashCode depends on element order, so the same definitions in a different order
		// generally hash differently.
		return super.hashCode()
				^ (this.getHealthProductDefinitions() != null ? this
						.getHealthProductDefinitions().hashCode() : 0);
	}

	@Override
	public void setHealthProductDefinitions(
			List<HealthProductDefinition> healthProductDefinitions) {
		// Stores the caller's list itself, unlike the copy constructor, which builds a new one.
		this.healthProductDefinitions = healthProductDefinitions;
	}

	@Override
	public String toString() {
		return "DefaultFirewallHealthCheckComponent: active = " + isActive()
				+ ", products = " + this.getHealthProductDefinitions();
	}

	public boolean isSpecificHealthProductsRequired() {
		return specificHealthProductsRequired;
	}

	public void setSpecificHealthProductsRequired(
			boolean specificHealthProductsRequired) {
		this.specificHealthProductsRequired = specificHealthProductsRequired;
	}
}
