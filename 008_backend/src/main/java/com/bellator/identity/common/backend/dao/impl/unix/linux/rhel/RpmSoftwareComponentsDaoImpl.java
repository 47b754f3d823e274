/*
 * Runs one rpm query through the SystemCommandDao and parses its standard output line by line into
 * SoftwarePackage records. systemCommandDao and patchPackagePattern are set through their setters
 * before use, and the pattern is passed to rpm as its last argument. A return code other than the
 * success code stops the call, with the captured error text in the exception.
 */
package com.bellator.identity.common.backend.dao.impl.unix.linux.rhel;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.SoftwareComponentsDao;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.data.SoftwarePackage;
import com.bellator.identity.common.data.SoftwarePackageContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Reads the applied patches from the RPM database: the installed packages whose names match
 * patchPackagePattern (an rpm -qa pattern), each with its version-release and install time.
 */
public class RpmSoftwareComponentsDaoImpl extends LoggingObject implements SoftwareComponentsDao {

    /**
     * rpm expands these tags once per package, giving lines such as "pkg 1.0-2 86400": the name,
     * the version and release joined by a dash so they stay one token, and the install time in
     * epoch seconds. The Java escape leaves a literal backslash-n for rpm to turn into a newline.
     */
    private static final String QUERY_FORMAT = "%{NAME} %{VERSION}-%{RELEASE} %{INSTALLTIME}\\n";

    private SystemCommandDao systemCommandDao;

    private String patchPackagePattern;

    @Override
    public SoftwarePackageContainer getAppliedPatchRecords() throws DataAccessException {
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        int rv = getSystemCommandDao().executeCommand(
                new String[] {"rpm", "-qa", "--queryformat", QUERY_FORMAT, getPatchPackagePattern()},
                out, err, true);
        if (rv != SystemCommandDao.SUCCESS_ERROR_CODE) {
            throw new DataAccessResourceFailureException("Failed to list the applied patches: " + err);
        }

        List<SoftwarePackage> packages = new ArrayList<SoftwarePackage>();
        for (String line : out.toString().split("\n")) {
            String[] fields = line.trim().split("\\s+");
            // Lines with fewer than three tokens, such as blank ones, are skipped, and tokens
            // after the third are ignored.
            if (fields.length < 3) {
                continue;
            }
            SoftwarePackage softwarePackage = new SoftwarePackage();
            softwarePackage.setPackageName(fields[0]);
            softwarePackage.setVersion(fields[1]);
            try {
                // Seconds times 1000 gives the milliseconds that Date expects, so 86400 becomes
                // 86,400,000. On a number that cannot be parsed the package is still kept, just
                // without an install date.
                softwarePackage.setDateInstalled(new Date(Long.parseLong(fields[2]) * 1000L));
            } catch (NumberFormatException e) {
                warn("Install time not understood for package " + fields[0] + ": " + fields[2]);
            }
            // rpm -qa lists installed packages, so every record gets the same status.
            softwarePackage.setStatus(SoftwarePackage.INSTALLED_STATUS);
            packages.add(softwarePackage);
        }

        if (isDebugEnabled()) {
            debug("Applied patches: " + packages);
        }
        return new SoftwarePackageContainer(packages);
    }

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

    public String getPatchPackagePattern() {
        return patchPackagePattern;
    }

    public void setPatchPackagePattern(String patchPackagePattern) {
        this.patchPackagePattern = patchPackagePattern;
    }
}
