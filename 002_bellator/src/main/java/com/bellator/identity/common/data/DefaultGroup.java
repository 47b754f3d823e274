/*
 * Models a group whose members are held in a lazily created set of User objects, alongside a
 * count, an auto-membership criteria string and a monitoring flag. Shared domain behaviour comes
 * from AbstractDomainMember. This class adds copying of members in setValues, a membership
 * fingerprint built from member ids, and audit text that lists member names. Equality and hashCode
 * rest on the superclass plus the flag and the criteria, so adding or removing members changes
 * neither of them.
 */
package com.bellator.identity.common.data;

import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.data.jaxb.adapters.UserAdapter;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;

@XmlType(name="GroupType")
public class DefaultGroup extends AbstractDomainMember implements Group {

    /**
     * Seed for getUsersHashCode, drawn once when the class loads. Fingerprints therefore differ
     * between JVM runs and can only be compared within one process.
     */
    private static final int USERS_HASH_CODE_BASE = SecurityUtil.SECURE_RANDOM.nextInt();
    
    private int count;

    @Override
    public int getCount() {
		return count;
	}

	@Override
	public void setCount(int count) {
		this.count = count;
	}

    @Override
    public String getAutoMemberCriteria() {
		return autoMemberCriteria;
	}

	@Override
	public void setAutoMemberCriteria(String autoMemberCriteria) {
		this.autoMemberCriteria = autoMemberCriteria;
	}   	
	@Override
	public boolean isVcopsMonitoringEnabled() {
		return vcopsMonitoringEnabled;
	}

	@Override
	public void setVcopsMonitoringEnabled(boolean vcopsMonitoringEnabled) {
		this.vcopsMonitoringEnabled = vcopsMonitoringEnabled;
	}
	
	/** Creates a new instance of DefaultGroup */
    public DefaultGroup(Group g) {
        // Type code 2 is set before setValues copies g, and it matches the constant that getType
        // returns.
        setDomainObjectType(2);
        setValues(g);
    }

    /** Creates a new instance of DefaultGroup */
    public DefaultGroup() {
        setDomainObjectType(2);
    }

    /**
     * Creates the set on first use. Adding a user that the set already holds leaves it unchanged,
     * as Set.add does for an equal element.
     */
    @Override
    public void addUser(User user) {
        if (users == null) {
            users = new HashSet<>();
        }
        users.add(user);
    }

    /**
     * This method and removeAllUsers do nothing while no set exists, so they can be called on a
     * fresh group without error.
     */
    @Override
    public void removeUser(User user) {
        if (users != null) {
            users.remove(user);
        }
    }
    
    @Override
    public void removeAllUsers() {
        if (users != null) {
            users.clear();
        }        
    }

    /**
     * JAXB writes the members as a users wrapper with one user element each, converted through
     * UserAdapter. The returned set is the field itself, so a caller that changes it changes this
     * group.
     */
    @Override
    @XmlElementWrapper(name="users")
    @XmlElement(name="user")
    @XmlJavaTypeAdapter(UserAdapter.class)
    public Set<User> getUsers() {
        return users;
    }

    @Override
    public void setUsers(Set<User> users) {
        this.users = users;
    }

    /**
     * Fixed at 2, the same value the constructors pass to setDomainObjectType, and final so that
     * subclasses cannot change it.
     */
    public final int getType() {
        return 2;
    }

    @Override
    public void setValues(DataObject obj, boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);

        // Members and the monitoring flag are copied only when the source is a Group; any other
        // DataObject gets just the superclass copy.
        if(obj instanceof Group) {
            Group group = (Group)obj;
            // A fresh HashSet means later adds or removes here do not touch the source group's
            // set, though the User objects themselves are shared. A null source set becomes an
            // empty set here, not null.
            setUsers(group.getUsers() != null
                    ? new HashSet<User>(group.getUsers())
                    : new HashSet<User>());
            setVcopsMonitoringEnabled(group.isVcopsMonitoringEnabled());
        }
    }

    private int getUsersHashCode(Collection<User> users){
        // XOR of member ids onto the seed, so the result does not depend on iteration order. An
        // empty or null set yields the seed alone, and two users sharing an id cancel
        // out.
        int userHashCode = USERS_HASH_CODE_BASE;
        if (users != null){
            for(User user : users){
                userHashCode ^= user.getId();
            }
        }

        return userHashCode;
    }
    
    /**
     * Fingerprint of the current members. For example, members with ids 5 and 3 give seed ^ 6 in
     * either iteration order, and no members give the seed alone.
     */
    @Override
    public int getUsersHashCode(){
        return getUsersHashCode(getUsers()); 
    }

	/**
	 * Checks the superclass first, then the monitoring flag, then the criteria, which
	 * StringUtils.equals compares null-safely. Members and count play no part, and any Group
	 * implementation can compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Group)) {
			return false;
		}

		Group group = (Group) obj;

		return super.equals(obj) && isVcopsMonitoringEnabled() == ((Group)obj).isVcopsMonitoringEnabled() &&
		StringUtils.equals(getAutoMemberCriteria(), group.getAutoMemberCriteria());
	}

	/**
	 * Uses the same fields as equals, so equal groups hash alike. The flag adds a fixed constant
	 * only when set, and a null criteria adds 0.
	 */
	@Override
	public int hashCode() {
		return super.hashCode()
				^ (isVcopsMonitoringEnabled() ? 92929223 : 0)
				^ (getAutoMemberCriteria() != null ? getAutoMemberCriteria().hashCode() : 0);

	}

    /**
     * Drops getUsers from the methods the superclass inspects for toString, so member lists are
     * not printed. Removal goes through the iterator because removing through the collection
     * inside the loop could throw ConcurrentModificationException.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Collection getToStringMethods() {
        Collection toStringMethods = super.getToStringMethods();

        for(Iterator it = toStringMethods.iterator(); it.hasNext();) {
            Method m = (Method)it.next();
            if(m.getName().equals("getUsers")) {
                it.remove();
            }
        }

        return toStringMethods;
    }

    /**
     * The group name serves as the identifier, so setting one sets the other.
     */
    @Override
    public String getIdentifier() {
        return getName();
    }
    
    @Override
    public void setIdentifier(String identifier) {
        setName(identifier);
    }    

    /**
     * Joins member names with the audit separator in set iteration order; for example, members A
     * and B give A, separator, B, or B first. A null or empty set yields the empty-value marker
     * instead.
     */
    private String getMembersAuditMessage(){
        StringBuffer strbf = new StringBuffer();
        if (getUsers() != null && getUsers().size() > 0){
            for (User user : getUsers()){
                if (strbf.length() > 0){
                    strbf.append(Strings.MULTIVALUE_SEPARATOR_AUDIT_VALUE);
                }
                strbf.append(user.getName());
            }
        }
        else{
            strbf.append(Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE);
        }

        return strbf.toString();
    }

    /**
     * Audit values are the group name followed by the member list.
     */
    @Override
    protected Object[] getAuditMessageValues(){
        return new Object[]{getName(), getMembersAuditMessage()};
    }    

	private String autoMemberCriteria;
	private boolean vcopsMonitoringEnabled;
    
    /**
     * Null until addUser, setUsers or setValues assigns it, and transient so Java serialization
     * skips it.
     */
    protected transient Set<User> users;
}
