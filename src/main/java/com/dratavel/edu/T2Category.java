/*
 * Holds one category's fields as read from the reply, with getters, two setters for the group
 * strings and two checks that treat null or blank text as absent.
 */
package com.dratavel.edu;

/**
 * A tag category from the selections reply (Gson). Groups are a comma-separated list;
 * selected is 1 when the phone has chosen the category, selectedGroups the groups chosen.
 */
public class T2Category {
    private String categoryName;
    private long categoryCode;
    private long categoryId;
    private String categoryGroups;
    private String categoryFilter;
    private String categoryConfirmCode;
    private int selected;
    private String selectedGroups;

    public String getCategoryName() { return categoryName; }
    public long getCategoryCode() { return categoryCode; }
    public long getCategoryId() { return categoryId; }

    public String getCategoryGroups() { return categoryGroups; }
    public void setCategoryGroups(String categoryGroups) { this.categoryGroups = categoryGroups; }

    /**
     * A value of only spaces, such as "  ", counts as no groups, because trim leaves it empty.
     */
    public boolean hasGroups() {
        return categoryGroups != null && categoryGroups.trim().length() > 0;
    }

    public String getCategoryFilter() { return categoryFilter; }

    public String getCategoryConfirmCode() { return categoryConfirmCode; }

    /**
     * Uses the same blank-as-absent rule as hasGroups, so a code of only spaces never counts as a
     * confirm code.
     */
    public boolean hasConfirmCode() {
        return categoryConfirmCode != null && categoryConfirmCode.trim().length() > 0;
    }

    public int getSelected() { return selected; }

    public String getSelectedGroups() { return selectedGroups; }
    public void setSelectedGroups(String selectedGroups) { this.selectedGroups = selectedGroups; }
}
