/*
 * Concrete entity that stores desktop applications in tnt_config.desktop_app. All column mappings
 * come from the abstract base, and the copy constructor fills it from any DesktopApplication.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.identity.common.data.DesktopApplication;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "desktop_app",schema = "tnt_config")
public class JpaDesktopApplication extends AbstractJpaDesktopApplication
{
    public JpaDesktopApplication()
    {
    }

    public JpaDesktopApplication(DesktopApplication app)
    {
        super(app);
    }
}
