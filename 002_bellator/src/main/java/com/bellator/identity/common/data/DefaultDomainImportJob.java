/*
 * Keeps the counters and flags of one domain import in a plain bean behind the DomainImportJob
 * interface, so that any other implementation can be turned into this one through the copy
 * constructor. Nothing checks the values against each other: an imported count above its total, or
 * a job marked both done and in error, is stored as given.
 */
package com.bellator.identity.common.data;

/**
 * Progress of one domain import: how many groups and users there are and how many were imported,
 * whether it is done or failed, and a status text.
 */
public class DefaultDomainImportJob implements DomainImportJob {

    /**
     * Id of the job, 0 until set; nothing here ties it to any other job.
     */
    private int id;
    /**
     * Totals and imported counts for groups and users; each starts at 0 and its setter replaces it
     * whole, since nothing here adds to a count.
     */
    private int numGroups;
    private int numGroupsImported;
    private int numUsers;
    private int numUsersImported;
    /**
     * Done and error are separate flags, so a failed job can carry error with or without done.
     */
    private boolean done;
    private boolean error;
    private String status;

    public DefaultDomainImportJob() {
    }

    /**
     * Copies every value field by field through this class's setters; job must not be null, or the
     * first getter call throws NullPointerException, and the status String is shared with the
     * source.
     */
    public DefaultDomainImportJob(DomainImportJob job) {
        setId(job.getId());
        setNumGroups(job.getNumGroups());
        setNumGroupsImported(job.getNumGroupsImported());
        setNumUsers(job.getNumUsers());
        setNumUsersImported(job.getNumUsersImported());
        setDone(job.isDone());
        setError(job.isError());
        setStatus(job.getStatus());
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getNumGroups() {
        return numGroups;
    }

    @Override
    public void setNumGroups(int numGroups) {
        this.numGroups = numGroups;
    }

    @Override
    public int getNumGroupsImported() {
        return numGroupsImported;
    }

    @Override
    public void setNumGroupsImported(int numGroupsImported) {
        this.numGroupsImported = numGroupsImported;
    }

    @Override
    public int getNumUsers() {
        return numUsers;
    }

    @Override
    public void setNumUsers(int numUsers) {
        this.numUsers = numUsers;
    }

    @Override
    public int getNumUsersImported() {
        return numUsersImported;
    }

    @Override
    public void setNumUsersImported(int numUsersImported) {
        this.numUsersImported = numUsersImported;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }
}
