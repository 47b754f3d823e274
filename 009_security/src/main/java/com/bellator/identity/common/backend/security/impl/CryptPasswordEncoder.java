/*
 * Encodes and checks passwords with MD5-based crypt under Acegi's password encoder contract.
 * Checking re-encodes the raw password with the given salt and compares the result with the stored
 * string one character at a time. Separate helpers convert between a password-salt pair and the
 * $1$salt$password form.
 */
package com.bellator.identity.common.backend.security.impl;

import com.bellator.common.security.MD5Crypt;

import java.security.NoSuchAlgorithmException;

import org.acegisecurity.providers.encoding.BasePasswordEncoder;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public class CryptPasswordEncoder extends BasePasswordEncoder {

    @Override
    protected String[] demergePasswordAndSalt(String mergedPasswordSalt) {
        if ((mergedPasswordSalt == null) || "".equals(mergedPasswordSalt)) {
            throw new IllegalArgumentException("Cannot pass a null or empty String");
        }
        // Example: "$1$ab$xy" splits into ["", "1", "ab", "xy"], giving password "xy" and salt
        // "ab".
        String[] temp = mergedPasswordSalt.split("\\$");
        // Any other shape, including "$1$ab$" where split drops the empty trailing password, is
        // returned whole with an empty salt.
        if (temp.length != 4) {
            // expect $1$[salt]$[password]  as input format
            return new String[] { mergedPasswordSalt, "" };
        }
        return new String[] { temp[3], temp[2] };

    }

    @Override
    protected String mergePasswordAndSalt(String password,
                                          Object salt,
                                          boolean strict) {
        if (password == null) {
            password = "";
        }

        if ((salt == null) || salt.equals("")) {
            return password;
        }
        return "$1$" + salt + "$" + password;
    }


    public String encodePassword(String rawPass, Object salt)
            throws DataAccessException {
        String saltString = (salt != null) ? salt.toString() : "";

        String pass = null;
        try {
            pass = MD5Crypt.crypt(rawPass, saltString);
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm is rethrown as Spring's data-access failure, which
            // matches the declared exception.
            throw new DataAccessResourceFailureException(
                    "Missing algorithm", e);
        }
        return pass;
    }

    public boolean isPasswordValid(String encPass,
                                   String rawPass,
                                   Object salt)
            throws DataAccessException {
        // Concatenation turns a null stored value into the text "null" instead of throwing.
        String pass1 = "" + encPass;
        String pass2 = encodePassword(rawPass, salt);

        return constantTimeEquals(pass1, pass2);

    }

    private static boolean constantTimeEquals(String a, String b) {
        if ((a == null) || (b == null) || (a.length() != b.length())) {
            return false;
        }
        int result = 0;
        // Every character is examined even after a mismatch, so the loop's length depends only on
        // the input length.
        for (int i = 0; i < a.length(); i++) {
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }
}
