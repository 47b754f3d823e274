package com.bellator.identity.common.data;

/**
 * A named application or group of applications that a policy can refer to. The type is fixed by
 * the subclass.
 */
public abstract class AbstractPolicyApplication extends AbstractSoftDeletableDataObject implements PolicyApplication
{
	private String name;

	protected AbstractPolicyApplication()
	{
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The type comes from the subclass, so the value given here is not kept.
	 */
	@Override
	public void setType(int type)
	{
	}

	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects)
	{
		super.setValues(obj, resetOwnedObjects);
		if (obj instanceof PolicyApplication)
		{
			setName(((PolicyApplication) obj).getName());
		}
	}
}
