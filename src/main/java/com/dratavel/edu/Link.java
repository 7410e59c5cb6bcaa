package com.dratavel.edu;

import java.util.Vector;

/**
 * One entry of a content model: a document, web or app:// link, a note, a header (leaf)
 * or a folder (mLinks). URLs are full; the relative names are as given in the model file.
 */
public class Link {
    public String mName;
    public String mIconUrl;
    public String mUrlString;
    public Vector<Link> mLinks;
    public int mShowType;           // 0 both, 1 text, 2 icon
    public long mSize;
    public String mRelativeIconName;
    public String mRelativeUrlString;
    public int mUserTypes;          // bit mask, 0 = everyone
    public String mText;
    private String mDescription;
    private boolean mLeaf;
    private boolean mCalendar;

    public Link(String name, String iconUrl, String urlString, Vector<Link> links, int showType, long size,
                String relativeIconName, String relativeUrlString, int userTypes, String description) {
        mName = name;
        mIconUrl = iconUrl;
        mUrlString = urlString;
        mLinks = links;
        mShowType = showType;
        mSize = size;
        mRelativeIconName = relativeIconName;
        mRelativeUrlString = relativeUrlString;
        mUserTypes = userTypes;
        mDescription = description;
    }

    public void setLinks(Vector<Link> links) { mLinks = links; }

    public String getText() { return mText; }
    public void setText(String text) { mText = text; }

    public String getDescription() { return mDescription; }

    public boolean isLeaf() { return mLeaf; }
    public void setLeaf(boolean leaf) { mLeaf = leaf; }

    public boolean isCalendar() { return mCalendar; }
    public void setCalendar(boolean calendar) { mCalendar = calendar; }
}
