package com.bellator.identity.imanager.backend.server;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculationComponent;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculationComponentExpressionType;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculator;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculatorComparison;
import com.bellator.identity.common.data.stats.vdirating.calculators.ScriptVdiRatingProfileCalculator;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.VdiRatingProfileDao;
import com.bellator.identity.imanager.backend.service.DataObjectConfigurationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.dao.DataAccessException;

/**
 * Configuration service for stored data objects: recalculates and saves VDI rating profiles.
 */
public class DataObjectConfigurationServiceImpl extends AbstractConfigurationServiceImpl implements DataObjectConfigurationService {

    /**
     * Share of the reports, worst first, that a recalculated profile rates poor, and the share
     * rated poor or fair. For a GREATER_THAN component the poor threshold is the value the worst
     * 10% of reports exceed and the fair threshold the value the worst 25% exceed; for LESS_THAN
     * the same shares are taken from the low end.
     */
    private static final double POOR_SHARE = 0.10;
    private static final double FAIR_SHARE = 0.25;
    /**
     * Reports are read in pages of this size, so only the calculated values are held.
     */
    private static final int REPORT_PAGE_SIZE = 500;

    private VdiRatingProfileDao vdiRatingProfileDao;
    private SummaryReportDao summaryReportDao;

    @Override
    public VdiRatingProfile recalculateVdiRatingProfileThresholds(String profileName, int dayCount, boolean onlyWhenUserLoggedIn)
            throws ServiceException {
        VdiRatingProfile profile = getVdiRatingProfileDao().getByName(profileName);
        if (profile == null) {
            throw new ServiceException(ServiceException.ERROR_CODE_INVALID_ARGUMENT, "No VDI rating profile named " + profileName);
        }

        VdiRatingProfile recalcProfile = profile.clone();
        if (recalcProfile.getCalculationComponents() == null || recalcProfile.getCalculationComponents().isEmpty()) {
            getLog().warn("VDI rating profile " + profileName + " has no components, nothing to recalculate");
            return recalcProfile;
        }

        // Only components rated against thresholds take part; ADDITIONAL_INFO components and
        // those without a calculator keep their thresholds.
        List<VdiRatingProfileCalculationComponent> components = new ArrayList<VdiRatingProfileCalculationComponent>();
        List<VdiRatingProfileCalculator> calculators = new ArrayList<VdiRatingProfileCalculator>();
        List<List<Double>> values = new ArrayList<List<Double>>();
        for (VdiRatingProfileCalculationComponent comp : recalcProfile.getCalculationComponents()) {
            VdiRatingProfileCalculator calculator = createCalculator(comp);
            if (calculator != null && (comp.getComparison() == VdiRatingProfileCalculatorComparison.LESS_THAN
                    || comp.getComparison() == VdiRatingProfileCalculatorComparison.GREATER_THAN)) {
                components.add(comp);
                calculators.add(calculator);
                values.add(new ArrayList<Double>());
            }
        }

        Date endDate = new Date();
        Date startDate = new Date(endDate.getTime() - TimeUnit.DAYS.toMillis(dayCount));
        int reportCount = getSummaryReportDao().getLatestCount(null, null, null, onlyWhenUserLoggedIn, startDate, endDate);
        if (getLog().isDebugEnabled()) {
            getLog().debug("Recalculating thresholds of profile " + profileName + " over " + reportCount + " reports from " + startDate + " to " + endDate);
        }

        // The implementation reads these arguments as: only-when-logged-in, start, end, limit,
        // offset, all statistics, total count, shallow.
        for (int offset = 0; offset < reportCount; offset += REPORT_PAGE_SIZE) {
            Collection<SummaryReport> reports = getSummaryReportDao().getLatest(null, null, null, onlyWhenUserLoggedIn, startDate, endDate,
                    REPORT_PAGE_SIZE, offset, true, false, false).getResult();
            for (SummaryReport report : reports) {
                for (int i = 0; i < calculators.size(); i++) {
                    calculators.get(i).reset();
                    Number value = calculators.get(i).calculateValue(report);
                    if (value != null) {
                        values.get(i).add(value.doubleValue());
                    }
                }
            }
        }

        for (int i = 0; i < components.size(); i++) {
            VdiRatingProfileCalculationComponent comp = components.get(i);
            List<Double> compValues = values.get(i);
            if (compValues.isEmpty()) {
                getLog().warn("No values for component " + comp.getName() + " of profile " + profileName + ", thresholds kept");
                continue;
            }

            Collections.sort(compValues);
            if (comp.getComparison() == VdiRatingProfileCalculatorComparison.GREATER_THAN) {
                comp.setPoorThreshold(valueAtShare(compValues, 1 - POOR_SHARE));
                comp.setFairThreshold(valueAtShare(compValues, 1 - FAIR_SHARE));
            } else {
                comp.setPoorThreshold(valueAtShare(compValues, POOR_SHARE));
                comp.setFairThreshold(valueAtShare(compValues, FAIR_SHARE));
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("Component " + comp.getName() + ": poor threshold " + comp.getPoorThreshold() + ", fair threshold "
                        + comp.getFairThreshold() + " from " + compValues.size() + " values");
            }
        }

        return recalcProfile;
    }

    @Override
    public VdiRatingProfile saveVdiRatingProfile(VdiRatingProfile profile) throws ServiceException {
        try {
            return getVdiRatingProfileDao().save(profile);
        } catch (DataAccessException e) {
            getLog().error("Failed to save VDI rating profile " + profile.getName(), e);
            throw new ServiceException(ServiceException.ERROR_CODE_DAO_ERROR, e);
        }
    }

    /**
     * The calculator the profile itself would use for the component: a script calculator when an
     * expression is defined, the component's calculator class otherwise, null when it has neither.
     */
    private VdiRatingProfileCalculator createCalculator(VdiRatingProfileCalculationComponent comp) throws ServiceException {
        if (StringUtil.defined(comp.getExpression())) {
            return new ScriptVdiRatingProfileCalculator(
                    comp.getExpressionType() == VdiRatingProfileCalculationComponentExpressionType.JAVASCRIPT ? "javascript" : "groovy",
                    comp.getExpression());
        }

        if (comp.getCalculatorClass() == null) {
            return null;
        }

        try {
            return comp.getCalculatorClass().newInstance();
        } catch (InstantiationException e) {
            throw new ServiceException(ServiceException.ERROR_CODE_INVALID_ARGUMENT, e);
        } catch (IllegalAccessException e) {
            throw new ServiceException(ServiceException.ERROR_CODE_INVALID_ARGUMENT, e);
        }
    }

    /**
     * Nearest-rank value of a sorted list at the given share, e.g. share 0.9 of 20 values gives
     * the 18th smallest.
     */
    private static Double valueAtShare(List<Double> sortedValues, double share) {
        int index = (int) Math.ceil(share * sortedValues.size()) - 1;
        return sortedValues.get(Math.max(0, Math.min(index, sortedValues.size() - 1)));
    }

    public VdiRatingProfileDao getVdiRatingProfileDao() {
        return vdiRatingProfileDao;
    }

    public void setVdiRatingProfileDao(VdiRatingProfileDao vdiRatingProfileDao) {
        this.vdiRatingProfileDao = vdiRatingProfileDao;
    }

    public SummaryReportDao getSummaryReportDao() {
        return summaryReportDao;
    }

    public void setSummaryReportDao(SummaryReportDao summaryReportDao) {
        this.summaryReportDao = summaryReportDao;
    }
}
