/*
 * Computes the rated value by running a supplied script through the javax.script engine registered
 * under scriptName, with the report bound as summaryReport. The script must return a Number. A
 * null or non-number result, or a ScriptException, becomes an IllegalStateException.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptVdiRatingProfileCalculator extends
        AbstractValueVdiRatingProfileCalculator {
    private final static String REPORT_VARIABLE_NAME = "summaryReport";

    private String scriptName;
    private String script;

    public ScriptVdiRatingProfileCalculator(String scriptName, String script) {
        this.scriptName = scriptName;
        this.script = script;
    }

    @Override
    public Number calculateValue(SummaryReport report) {
        // A new manager and engine are built on every call, so variables set by one evaluation do
        // not carry over to the next report.
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName(scriptName);
        engine.put(REPORT_VARIABLE_NAME, report);

        Object obj = null;
        try {
            obj = engine.eval(script);
            if (obj == null || !(obj instanceof Number)) {
                throw new IllegalStateException(
                        "Script return either null or non-number result: "
                                + obj);
            }
        } catch (ScriptException e) {
            throw new IllegalStateException("Script failure", e);
        }

        return (Number) obj;
    }

}
