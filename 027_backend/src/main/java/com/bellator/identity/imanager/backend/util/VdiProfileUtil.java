/*
 * Fills the VDI fit and UX rating fields of a SummaryReport from rating profiles looked up by
 * name. Profiles come from VdiRatingProfileDao through a Guava LoadingCache, so repeated lookups
 * of a name within five minutes of loading skip the DAO. init must run before populateVdiRatings
 * because the cache is created there. The DAO must be set before the first lookup, since the
 * loader reads it lazily through the getter.
 */
package com.bellator.identity.imanager.backend.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.bellator.identity.common.data.AbstractObject;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculation;
import com.bellator.identity.imanager.backend.dao.data.VdiRatingProfileDao;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class VdiProfileUtil extends AbstractObject {
    private VdiRatingProfileDao vdiRatingProfileDao;
    /**
     * Keyed by profile name; stays null until init runs, so lookups before that fail with a
     * NullPointerException.
     */
    private LoadingCache<String, VdiRatingProfile> profileCache;

    public void init(){
        profileCache = CacheBuilder.newBuilder().
                expireAfterWrite(5, TimeUnit.MINUTES).
                build(
                        new CacheLoader<String, VdiRatingProfile>() {
                            @Override
                            public VdiRatingProfile load(String profileName) throws Exception
                            {
                                return getVdiRatingProfileDao().getByName(profileName);
                            }
                        }
                );


    }

    public VdiRatingProfileDao getVdiRatingProfileDao() {
        return vdiRatingProfileDao;
    }

    public void setVdiRatingProfileDao(VdiRatingProfileDao vdiRatingProfileDao) {
        this.vdiRatingProfileDao = vdiRatingProfileDao;
    }

    /**
     * Looks up both profiles before writing anything, so a load failure on the UX profile leaves
     * the report unchanged. A profile that yields no calculation leaves its three fields at their
     * previous values.
     */
    public void populateVdiRatings(SummaryReport report, String fitProfileName, String uxProfileName) {
        VdiRatingProfileCalculation vdiFitRatings;
        VdiRatingProfileCalculation vdiUxRatings;
        try {
            if(getLog().isTraceEnabled()){
                getLog().trace("Recalculating VDI ratings, fit profile {}, ux profile {}",fitProfileName, uxProfileName);
            }

            vdiFitRatings = getVdiRatingsForProfileName(fitProfileName, report);
            vdiUxRatings = getVdiRatingsForProfileName(uxProfileName, report);

            if(vdiFitRatings!=null){
                report.setVdiFitOverallRating((double) vdiFitRatings.getOverallRating());
                report.setVdiFitXAxisRating((double) vdiFitRatings.getXAxisRating());
                report.setVdiFitYAxisRating((double) vdiFitRatings.getYAxisRating());
            }
            if(vdiUxRatings!=null) {
                report.setVdiUxOverallRating((double) vdiUxRatings.getOverallRating());
                report.setVdiUxXAxisRating((double) vdiUxRatings.getXAxisRating());
                report.setVdiUxYAxisRating((double) vdiUxRatings.getYAxisRating());
            }
        } catch (ExecutionException e) {
            // ExecutionException wraps a checked exception thrown by the DAO during cache loading;
            // it is rethrown unchecked with the cause kept.
            throw new RuntimeException("Failed to calculate profile ratings", e);
        }
    }

    private VdiRatingProfileCalculation getVdiRatingsForProfileName(String name, SummaryReport report) throws ExecutionException {
        VdiRatingProfileCalculation vdiCalc = null;
        // A cache miss loads the profile through the DAO, while a hit returns the cached profile
        // without a DAO call.
        final VdiRatingProfile ratingProfile = profileCache.get(name);
        if(ratingProfile!=null) {
            // Computed on every call from the given report; only the profile is cached, not this
            // calculation.
            vdiCalc = ratingProfile.getVdiRatings(report);
            if(getLog().isDebugEnabled()) getLog().debug("X, Y, overall ratings for profile "+name+" is: "+vdiCalc.getXAxisRating()+", "+vdiCalc.getYAxisRating()+", "+vdiCalc.getOverallRating());
        } else {
            getLog().warn("No rating profile found for name "+name+", all values will be zero");
        }

        return vdiCalc;
    }

}
