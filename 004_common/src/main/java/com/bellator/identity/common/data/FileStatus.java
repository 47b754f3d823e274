/*
 * Adds a filename property and two constants to Status, for statuses tied to an attached file.
 */
package com.bellator.identity.common.data;

public interface FileStatus extends Status {
    public static final String FILE_ATTACHMENT_NAME = "FileStatus.Attachment";
    public static final int FILE_ATTACHED = 0x2A;

    public void setFilename(String filename);

    public String getFilename();
}
