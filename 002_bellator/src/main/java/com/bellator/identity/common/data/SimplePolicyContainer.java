package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimplePolicyAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * {@link SimplePolicy} instances need to be returned as a 
 * list within object models.  Wrap within this container 
 * in order to guide proper JAXB marshalling.
 */
@XmlType(name = "SimplePolicyListType")
public class SimplePolicyContainer
{

  /**
   * Keeps the given list reference unchanged, with no copy; null until set.
   */
  private List<SimplePolicy> policies;
  
  /**
   * Instantiate a new empty SimplePolicyContainer
   */
  public SimplePolicyContainer()
  {
    // JAXB needs this no-argument constructor.
    super();
  }
  
  /**
   * Instantiate a new SimplePolicyContainer with a List<SimplePolicy>
   * @param policies The list of SimplePolicy instances.
   */
  public SimplePolicyContainer(List<SimplePolicy> policies)
  {
    super();
    this.setSimplePolicies(policies);
  }

  /**
   * Sets this SimplePolicyContainer's collection of SimplePolicy instances
   * @param policies The list of SimplePolicy instances.
   */
  public void setSimplePolicies(List<SimplePolicy> policies)
  {
    this.policies = policies;
  }

  /**
   * Gets this SimplePolicyContainer's collection of SimplePolicy instances
   * @return The list of SimplePolicy instances.
   */
  @XmlElementWrapper(name = "policies")
  @XmlElement(name = "policy")
  @XmlJavaTypeAdapter(SimplePolicyAdapter.class)
  public List<SimplePolicy> getSimplePolicies()
  {
    // Marshals as policies wrapping one policy element per entry, via SimplePolicyAdapter, in list
    // order.
    return policies;
  }
  
}
