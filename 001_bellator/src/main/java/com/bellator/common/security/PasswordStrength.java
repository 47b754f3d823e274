/*
 * Holds the six limits that PasswordValidator checks a password against, through plain getters and
 * setters with no checks of their own. Every field starts at 0, so a new instance accepts any
 * non-null password.
 */
package com.bellator.common.security;

/**
 * The strength a password must have. A limit of 0 means no limit.
 *
 * @see PasswordValidator
 */
public class PasswordStrength {

	/**
	 * Compared with String.length(), so it counts UTF-16 chars, not code points.
	 */
	private int minimumLength;

	private int minimumUpperCaseCharacters;

	private int minimumLowerCaseCharacters;

	private int minimumNumericCharacters;

	private int minimumSpecialCharacters;

	/**
	 * PasswordValidator only applies this when it is above 0, so 0 or a negative value allows any
	 * run; a limit of 2 rejects "aaa" but not "aab".
	 */
	private int maximumRepeatingCharacters;

	/**
	 * The minimums need no such check: the counts are never negative, so 0 or less never fails.
	 */
	public int getMinimumLength() {
		return minimumLength;
	}

	public void setMinimumLength(int minimumLength) {
		this.minimumLength = minimumLength;
	}

	public int getMinimumUpperCaseCharacters() {
		return minimumUpperCaseCharacters;
	}

	public void setMinimumUpperCaseCharacters(int minimumUpperCaseCharacters) {
		this.minimumUpperCaseCharacters = minimumUpperCaseCharacters;
	}

	public int getMinimumLowerCaseCharacters() {
		return minimumLowerCaseCharacters;
	}

	public void setMinimumLowerCaseCharacters(int minimumLowerCaseCharacters) {
		this.minimumLowerCaseCharacters = minimumLowerCaseCharacters;
	}

	public int getMinimumNumericCharacters() {
		return minimumNumericCharacters;
	}

	public void setMinimumNumericCharacters(int minimumNumericCharacters) {
		this.minimumNumericCharacters = minimumNumericCharacters;
	}

	public int getMinimumSpecialCharacters() {
		return minimumSpecialCharacters;
	}

	public void setMinimumSpecialCharacters(int minimumSpecialCharacters) {
		this.minimumSpecialCharacters = minimumSpecialCharacters;
	}

	/**
	 * @return the longest run of one character repeated in a row that is allowed
	 */
	public int getMaximumRepeatingCharacters() {
		return maximumRepeatingCharacters;
	}

	public void setMaximumRepeatingCharacters(int maximumRepeatingCharacters) {
		this.maximumRepeatingCharacters = maximumRepeatingCharacters;
	}
}
