/*
 * Flat view of a service level exposing its id plus two time targets, each held as an int amount
 * paired with a separate TimeUnit; JAXB maps it through SimpleServiceLevelAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleServiceLevelAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Flat interface for ServiceLevel.
 */
@XmlJavaTypeAdapter(SimpleServiceLevelAdapter.class)
public interface SimpleServiceLevel extends Dirty {

    void setId(int id);

    int getId();

    /**
     * The amount has no scale on its own and must be read with getRoundtripTransitUnit; the
     * application response pair works the same way.
     */
    int getRoundtripTransitTime();

    void setRoundtripTransitTime(int roundtripTransitTime);

    TimeUnit getRoundtripTransitUnit();

    void setRoundtripTransitUnit(TimeUnit roundtripTransitUnit);

    int getApplicationResponseTime();

    void setApplicationResponseTime(int applicationResponseTime);

    TimeUnit getApplicationResponseUnit();

    void setApplicationResponseUnit(TimeUnit applicationResponseUnit);
}
