package com.bellator.common.security;

/**
 * Checks passwords against a {@link PasswordStrength}. Upper and lower case characters and digits
 * are counted as {@link Character} classes them; every other character that is not white space
 * counts as special.
 */
public class PasswordValidator {

	/**
	 * @param strength the strength the password must have
	 * @param password the plain password
	 * @throws IllegalArgumentException naming the first rule the password breaks
	 */
	public void validatePassword(PasswordStrength strength, String password) throws IllegalArgumentException {
		if (password == null) {
			throw new IllegalArgumentException("No password given");
		}

		int upperCase = 0;
		int lowerCase = 0;
		int numeric = 0;
		int special = 0;
		int longestRun = 0;
		int run = 0;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (Character.isUpperCase(c)) {
				upperCase++;
			} else if (Character.isLowerCase(c)) {
				lowerCase++;
			} else if (Character.isDigit(c)) {
				numeric++;
			} else if (!Character.isWhitespace(c)) {
				special++;
			}
			run = i > 0 && password.charAt(i - 1) == c ? run + 1 : 1;
			longestRun = Math.max(longestRun, run);
		}

		if (password.length() < strength.getMinimumLength()) {
			throw new IllegalArgumentException("Password must be at least " + strength.getMinimumLength()
					+ " characters long");
		}
		if (upperCase < strength.getMinimumUpperCaseCharacters()) {
			throw new IllegalArgumentException("Password must contain at least "
					+ strength.getMinimumUpperCaseCharacters() + " upper case characters");
		}
		if (lowerCase < strength.getMinimumLowerCaseCharacters()) {
			throw new IllegalArgumentException("Password must contain at least "
					+ strength.getMinimumLowerCaseCharacters() + " lower case characters");
		}
		if (numeric < strength.getMinimumNumericCharacters()) {
			throw new IllegalArgumentException("Password must contain at least "
					+ strength.getMinimumNumericCharacters() + " numeric characters");
		}
		if (special < strength.getMinimumSpecialCharacters()) {
			throw new IllegalArgumentException("Password must contain at least "
					+ strength.getMinimumSpecialCharacters() + " special characters");
		}
		if (strength.getMaximumRepeatingCharacters() > 0 && longestRun > strength.getMaximumRepeatingCharacters()) {
			throw new IllegalArgumentException("Password must not repeat a character more than "
					+ strength.getMaximumRepeatingCharacters() + " times in a row");
		}
	}
}
