package com.dratavel.edu;

import com.dratavel.lib.utils.StrUtils;

/**
 * A push tag the user can choose: either a category (isCategory) or one group of a category.
 * Built from the T2Category list; the push tag is "<code>" for a category and "<code>_<group>"
 * (spaces removed) for a group.
 */
public class Tag {
    private String mLabel;
    private long mCode;
    private boolean mIsCategory;
    private boolean mLocked;
    private String mFilter;
    private String mAuthCode;
    private long mCatId;
    private int mReference;
    private String mGroups;
    private String mCatName;
    private boolean mChosen;
    private boolean mIsOpen;

    public Tag(String label, long code, boolean isCategory, boolean locked, String filter, String authCode, long catId, int reference) {
        mLabel = label;
        mCode = code;
        mIsCategory = isCategory;
        mLocked = locked;
        mFilter = filter;
        mAuthCode = authCode;
        mCatId = catId;
        mReference = reference;
    }

    public Tag(Tag orig) {
        this(orig.mLabel, orig.mCode, orig.mIsCategory, orig.mLocked, orig.mFilter, orig.mAuthCode, orig.mCatId, orig.mReference);
        mGroups = orig.mGroups;
        mCatName = orig.mCatName;
        mChosen = orig.mChosen;
        mIsOpen = orig.mIsOpen;
    }

    // "5" for a category, "5_Year7" for group " Year 7" of category 5
    public static String normalise(long code, String group) {
        if (group == null) return "" + code;
        return code + "_" + StrUtils.stripChar(group.trim(), ' ');
    }

    // A category with code 0 (and its groups) is known by its id
    public long getTagId() {
        return mCode != 0 ? mCode : mCatId;
    }

    public String getPushTag() {
        return normalise(getTagId(), mIsCategory ? null : mLabel);
    }

    public String getLabel() { return mLabel; }
    public long getCode() { return mCode; }
    public boolean isCategory() { return mIsCategory; }
    public long getCatId() { return mCatId; }

    public boolean isLockedForProfileScreen() { return mLocked; }

    public boolean hasAuthCode() {
        return mAuthCode != null && mAuthCode.trim().length() > 0;
    }

    public int getReference() { return mReference; }
    public void setReference(int reference) { mReference = reference; }

    public boolean hasGroups() {
        return mGroups != null && mGroups.trim().length() > 0;
    }
    public void setGroups(String groups) { mGroups = groups; }

    public String getCatName() { return mCatName; }
    public void setCatName(String catName) { mCatName = catName; }

    public boolean isChosen() { return mChosen; }
    public void setChosen(boolean chosen) { mChosen = chosen; }

    public boolean isOpen() { return mIsOpen; }
    public void setIsOpen(boolean open) { mIsOpen = open; }

    public String toDiag() {
        return getPushTag() + " " + mLabel + (mIsCategory ? " cat" : " grp") + " ref " + mReference + " chosen " + mChosen;
    }
}
