/*
 * A serializable bean for one choice offered by an option: the value sent back, the label shown
 * and whether the choice is selected.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * One choice of a list, radio or boolean option.
 */
public class ChoiceDescription implements Serializable {

    private String value;
    private String label;
    private boolean selected;

    public ChoiceDescription() {
    }

    /**
     * Sets only the value and the label. selected stays false until setSelected is called.
     */
    ChoiceDescription(final String value, final String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }
}
