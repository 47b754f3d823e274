package com.bellator.identity.common.data;

/**
 * Acceptable values for SMTP server encryption.
 *
 */
public enum SmtpEncryptionType {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    NONE, SSL, STARTTLS
}
