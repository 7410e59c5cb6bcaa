package com.dratavel.edu;

import com.dratavel.lib.utils.Common;

/**
 * One menu button as given by the "key<n>..." entries of defaults.json.
 */
public class MoMenuItem {
    // Place in the menu grid: a full row, or the left or right half of a row
    public enum ButType { BUT_DOUBLE, BUT_LEFT, BUT_RIGHT }

    private String mIconName;
    private String mTitle;
    private int mItemType;
    private boolean mDouble;
    private String mUrl;
    private boolean mLineAbove;
    private boolean mLineBelow;
    private boolean mFillButton;
    private int mBG;
    private ButType mButType;

    public String getIconName() { return mIconName; }
    public void setIconName(String iconName) { mIconName = iconName; }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public int getItemType() { return mItemType; }
    public void setItemType(int itemType) { mItemType = itemType; }

    public boolean isDouble() { return mDouble; }
    public void setDouble(boolean isDouble) { mDouble = isDouble; }

    public String getUrl() { return mUrl; }
    public void setUrl(String url) { mUrl = url; }

    public boolean isLineAbove() { return mLineAbove; }
    public void setLineAbove(boolean lineAbove) { mLineAbove = lineAbove; }

    public boolean isLineBelow() { return mLineBelow; }
    public void setLineBelow(boolean lineBelow) { mLineBelow = lineBelow; }

    public boolean isFillButton() { return mFillButton; }
    public void setFillButton(boolean fillButton) { mFillButton = fillButton; }

    // The button colour, given as "#rrggbb"
    public int getBG() { return mBG; }
    public void setBG(String colour) { mBG = Common.toRGB(colour, "BG"); }

    public ButType getButType() { return mButType; }
    public void setButType(ButType butType) { mButType = butType; }
}
