package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.DefaultStorableJob;

import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.quartz.JobKey;

///////////////////////////////////////////////////////////////////////////////
// SchedulerService.java : SchedulerService class
///////////////////////////////////////////////////////////////////////////////
/**
 * The class defines the service interface to the Scheduler.
 *
 */
@WebService(name = "SchedulerService", targetNamespace = "http://www.bellator.com/identity/imanager/backend")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SchedulerService {

    /**
     * Return a set of the job keys for all of the jobs scheduled
     * with the quartz scheduler
     * @return The set of Scheduled JobKeys 
     * @throws ServiceException 
     */
    @WebMethod(action = "getJobs")
    @WebResult(name = "names")
    Set<JobKey> getJobs() throws ServiceException;

    /**
     * Add the supplied DefaultStorableJob to the Scheduler service
     *
     * @param job The job to be added
     *
     * @return The date at which the job is scheduled.
     * @throws ServiceException 
     */
    @WebMethod(action = "addJob")
    @WebResult(name = "date")
    long addJob(@WebParam(name = "job") DefaultStorableJob job) throws ServiceException;

    /**
     * This method removes the provided job from the scheduler.
     *
     * @param job The job to be removed
     *
     * @throws ServiceException
     */
    @WebMethod(action = "removeJob")
    void removeJob(@WebParam(name = "job") DefaultStorableJob job) throws ServiceException;

    /**
     * Reloads all the jobs into the scheduler.
     * 
     * @throws ServiceException 
     */
    @WebMethod(action = "reloadJobs")
    void reloadJobs() throws ServiceException;
    
    /**
     * This method returns whether the scheduler is active.
     * <p>
     * @return whether the scheduler is active
     * @throws ServiceException
     */
    @WebMethod(action = "isSchedulerActive")
    @WebResult(name = "isActive")
    boolean isSchedulerActive() throws ServiceException;
    
    /**
     * Stops the scheduler service.
     * <p>
     * @throws ServiceException
     */
    @WebMethod(action = "stopScheduler")
    void stopScheduler() throws ServiceException;
    
    /**
     * Starts the scheduler service.
     * @throws ServiceException
     */
    @WebMethod(action = "startScheduler")
    void startScheduler() throws ServiceException;
}
/* vim: set sw=8 expandtab: */
