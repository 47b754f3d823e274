package com.bellator.identity.common.data;

/**
 * Describes one parameter that a custom report template declares: its name, how it is shown and
 * whether it must be given. Query parameters of the template are bound to these by name.
 */
public class CustomReportParameterDefinition {

    private String name;
    private String displayName;
    private String defaultValue;
    private String helpText;
    private String promptText;
    private boolean required;
    private boolean hidden;
    /**
     * Lower case simple name of the value type ("string", "float", "date", "boolean",
     * "integer"), or null when the template allows any type.
     */
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Used in place of a report value when the report supplies none.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setType(String type) {
        this.type = type;
    }
}
