/*
 * Stores passwords for an object of a given type, keeping old ones as soft-deleted rows marked
 * with a deletion time. Saving looks up the default policy and the current password, and checks
 * the new plaintext for strength, minimum age and recent history. It then sets an expiry from the
 * maximum age, digests the password, marks the previous one deleted and saves the new one. Lookups
 * filter by type and associated object id and leave out deleted rows unless the full history is
 * wanted.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.common.security.PasswordGenerator;
import com.bellator.common.security.PasswordValidator;
import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.data.Password;
import com.bellator.identity.common.data.PasswordType;
import com.bellator.identity.imanager.backend.dao.data.PasswordDao;
import com.bellator.identity.imanager.backend.dao.data.PasswordPolicy;
import com.bellator.identity.imanager.backend.dao.data.PasswordPolicyDao;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaPassword;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.beans.BeanUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.JpaCallback;

public class JpaPasswordDaoImpl extends
		AbstractMutableJpaDaoImpl<Password, JpaPassword> implements
		PasswordDao {

	/**
	 * When null, save applies no policy checks at all.
	 */
	private PasswordPolicyDao passwordPolicyDao;
	/**
	 * When null, strength checks are skipped with a warning.
	 */
	private PasswordValidator passwordValidator;
	private PasswordGenerator passwordGenerator;

	public PasswordValidator getPasswordValidator() {
		return passwordValidator;
	}

	public void setPasswordValidator(PasswordValidator passwordValidator) {
		this.passwordValidator = passwordValidator;
	}

	public PasswordGenerator getPasswordGenerator() {
		return passwordGenerator;
	}

	public void setPasswordGenerator(PasswordGenerator passwordGenerator) {
		this.passwordGenerator = passwordGenerator;
	}

	public PasswordPolicyDao getPasswordPolicyDao() {
		return passwordPolicyDao;
	}

	public void setPasswordPolicyDao(PasswordPolicyDao passwordPolicyDao) {
		this.passwordPolicyDao = passwordPolicyDao;
	}

	/**
	 * Takes the first non-deleted password found, or null when none exists; save marks the one
	 * found here deleted before storing its replacement.
	 */
	@Override
	public Password getCurrentPassword(PasswordType type,
			Integer associatedObjectId) throws DataAccessException {

		Collection<Password> passwordCol = getPasswords(type,
				associatedObjectId, false);
		return passwordCol.size() > 0 ? passwordCol.iterator().next() : null;
	}

	@Override
	public Collection<Password> getAllPasswords(PasswordType type,
			Integer associatedObjectId) throws DataAccessException {

		return getPasswords(type, associatedObjectId, true);
	}

	/**
	 * Selects by type and associatedObjectId; with includeDeleted false, rows that have a deletion
	 * time are dropped.
	 */
	private Collection<Password> getPasswords(final PasswordType type,
			final Integer associatedObjectId, final boolean includeDeleted) {

		if (getLog().isDebugEnabled())
			getLog().debug(
					"Retrieving passwords for type " + type
							+ ", associated object id " + associatedObjectId
							+ ", include deleted " + includeDeleted);

		return toNativeList(getJpaTemplate().executeFind(
				new JpaCallback<Collection<JpaPassword>>() {
					public Collection<JpaPassword> doInJpa(
							EntityManager entityManager)
							throws PersistenceException {

						String queryText = getSelectAllQuery() + " where "
								+ "jpaObj" + ".type = :type and "
								+ "jpaObj"
								+ ".associatedObjectId = :associatedObjectId";

						if (!includeDeleted)
							queryText += " and jpaObj.deletionTime is null";

						Query query = entityManager.createQuery(queryText);
						query.setParameter("type", type);
						query.setParameter("associatedObjectId",
								associatedObjectId);

						return (Collection<JpaPassword>) query.getResultList();
					}

				}));
	}

	/**
	 * Copies matching bean properties from the native password into a new JpaPassword.
	 */
	@Override
	protected JpaPassword createJpaObject(Password nativeObject) {
		JpaPassword jpaPass = new JpaPassword();

		BeanUtils.copyProperties(nativeObject, jpaPass);

		return jpaPass;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Class getJpaObjectType() {
		return JpaPassword.class;
	}

	/**
	 * Sorts every stored password, deleted ones included, newest first by creation time. It then
	 * compares the candidate plaintext with the historySize newest digests via
	 * Password.checkPassword and throws IllegalArgumentException on a match. For example,
	 * historySize 3 with 5 stored checks the 3 newest; with only 2 stored it checks both. Sorting
	 * needs a creation time on every stored password, which save fills in when missing.
	 */
	private void checkPasswordPolicyHistory(int historySize, Password password) {
		if (getLog().isTraceEnabled())
			getLog().trace("Checking password history size of " + historySize);

		List<Password> allPasswords = (List<Password>) getPasswords(
				password.getType(), password.getAssociatedObjectId(), true);

		Collections.sort(allPasswords, new Comparator<Password>() {

			@Override
			public int compare(Password o1, Password o2) {
				return (o2.getCreationTime().compareTo(o1.getCreationTime()));
			}
		});

		if (getLog().isTraceEnabled())
			getLog().trace("User password history size: " + allPasswords.size());

		Password checkPass = null;
		for (int i = 0; i < Math.min(historySize, allPasswords.size()); ++i) {
			checkPass = allPasswords.get(i);

			if (getLog().isTraceEnabled())
				getLog().trace(
						"Checking password " + i + ", created at "
								+ checkPass.getCreationTime());

			if (Password.checkPassword(password.getPassword(),
					checkPass.getPassword()))
				throw new IllegalArgumentException(
						"Password previously used at "
								+ checkPass.getCreationTime());
		}
	}

	/**
	 * Checks run in order: strength, minimum age, then history, with minimum age and history
	 * failures throwing IllegalArgumentException. Only after all three pass does the maximum age
	 * set an expiration time on the new password.
	 */
	private void checkPasswordPolicy(PasswordPolicy policy,
			Password currentPass, Password newPass) {
		if (getLog().isDebugEnabled())
			getLog().debug(
					"Checking password against policy: " + policy.getName());

		if (getPasswordValidator() != null
				&& policy.getPasswordStrength() != null) {
			getPasswordValidator().validatePassword(
					policy.getPasswordStrength(), newPass.getPassword());
		} else {
			getLog().warn("Cannot verify password strength, no validator available");
		}

		if (policy.getMinimumPasswordChangeDays() > 0 && currentPass != null) {
			// Age in fractional days: a password created 36 hours ago gives 1.5, which fails a
			// two-day minimum.
			float passwordAgeDays = (float) (System.currentTimeMillis() - currentPass
					.getCreationTime().getTime()) / (1000 * 60 * 60 * 24);

			if (getLog().isTraceEnabled())
				getLog().trace(
						"Passwords cannot be changed more often than every "
								+ policy.getMinimumPasswordChangeDays()
								+ " days, Current password age is: "
								+ passwordAgeDays);

			if (passwordAgeDays < policy.getMinimumPasswordChangeDays())
				throw new IllegalArgumentException(
						"Passwords can only be changed every "
								+ policy.getMinimumPasswordChangeDays()
								+ " days");
		}

		if (policy.getPasswordHistoryCheckSize() > 0)
			checkPasswordPolicyHistory(policy.getPasswordHistoryCheckSize(),
					newPass);

		// The long literal makes the millisecond product long: 30 days is 2,592,000,000 ms, beyond
		// the int maximum of 2,147,483,647.
		if (policy.getMaximumPasswordChangeDays() > 0)
			newPass.setExpirationTime(new Date(System.currentTimeMillis()
					+ (policy.getMaximumPasswordChangeDays() * (1000l * 60 * 60 * 24))));

	}

	/**
	 * Policy checks run on the plaintext before it is replaced by its digest, since the history
	 * check compares plaintext against stored digests. The existing password is then soft-deleted
	 * so that getCurrentPassword afterwards returns the new one.
	 */
	@Override
	public Password save(Password obj) throws DataAccessException {
		PasswordPolicy policy = getPasswordPolicyDao() != null ? getPasswordPolicyDao()
				.getDefaultPasswordPolicy() : null;

		Password existingPass = getCurrentPassword(obj.getType(),
				obj.getAssociatedObjectId());

		if (policy != null) {
			checkPasswordPolicy(policy, existingPass, obj);
		}

		obj.setPassword(SecurityUtil.digest(obj.getPassword()));

		// Mark the old password as deleted if it exists
		if (existingPass != null) {
			existingPass.setDeletionTime(new Date());
			super.save(existingPass, true);
		}

		if (obj.getCreationTime() == null)
			obj.setCreationTime(new Date());

		return super.save(obj, true);
	}
}
