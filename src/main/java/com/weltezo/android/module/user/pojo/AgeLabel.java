package com.weltezo.android.module.user.pojo;

/**
 * One age-range option of the registration screen. id is what RegisterInfo.ageLabel stores;
 * selected is toggled in place by AgeLabelAdapter.setSelectedById.
 */
public class AgeLabel {
    public int id;
    public String label;
    public boolean selected;

    public AgeLabel(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return "AgeLabel{id=" + id + ", label=" + label + ", selected=" + selected + "}";
    }
}
