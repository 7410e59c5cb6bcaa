/*
 * Shows the tags as rows of a list, using separate Tag objects built from StartActivity.gAllTags
 * so the choices made here are held in this adapter. getCount rebuilds mPaddedTags from mTags with
 * every category and only the open non-category tags, and getView turns a screen position back
 * into one of those tags, so the open flags decide which rows exist. A category with groups,
 * except code 2 while private messages are on, is drawn as a header whose tap flips the open flag
 * on every tag sharing its code and asks NotificationActivity to refresh. Every other row is a
 * check-box whose tap toggles the chosen flag, and getSelectedTags later gathers the push tags of
 * all chosen tags.
 */
package com.dratavel.edu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavel.lib.diag.Logger;
import com.onesignal.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter that shows the tags as check-boxes, with categories that have groups shown as expandable headers
 */
public class SendGridViewAdapterT2 extends BaseAdapter implements com.dratavel.lib.restapi.Callback
{
    /**
     * Short class name handed to each Logger created in this adapter.
     */
    private static final String mClass = "SndGvaT2";
    private Context mContext;

    /**
     * Positions of rows that were ticked or drawn as chosen, stored as decimal strings such as
     * "4"; they count rows of the visible list, not indexes into mTags.
     */
    private HashSet<String> mClickedSet = new HashSet<>();
    /**
     * Tag objects made from StartActivity.gAllTags by initTags, each set unchosen; their open and
     * chosen flags hold this list's state.
     */
    private List<Tag> mTags = null;
    /**
     * Visible rows, rebuilt by each getCount call; null until the first call, which openCloseFor
     * and setTagChosenCategory check before acting.
     */
    private List<Tag> mPaddedTags = null;
    NotificationActivity mParent;

    /**
     * Becomes true on the first chosen toggle in cbClick and is set back to false only by the
     * constructor.
     */
    private boolean mChanges;

    /**
     * Copies the tags once here, so the list shows gAllTags as it stands now; calling initTags
     * again picks up later changes and clears every choice.
     */
    public SendGridViewAdapterT2(Context pContext, boolean isDirect, NotificationActivity pParent)
    {
        mContext = pContext;
        initTags();
        mChanges = false;
        mParent = pParent;
    }

    /**
     * Sets the open flag on every tag in mTags whose code equals the given code, so a category and the
     * group rows sharing its code open or close together. Does nothing until getCount has built
     * mPaddedTags at least once.
     */
    private void openCloseFor(long code, boolean openIt)
    {
        if (mPaddedTags != null)
        {
            // Walks mTags rather than mPaddedTags, so closed group rows, which are not visible,
            // are reached as well.
            for (Tag tag : mTags)
            {
                if (tag.getCode() == code)
                {
                    tag.setIsOpen(openIt);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard through the parent activity, logging an error instead when there is
     * no parent.
     */
    private void hideKB()
    {
        Logger logger = new Logger(mClass, "hideKB");
        if (mParent != null)
        {

            mParent.hideKB();
        }
        else
        {
            logger.error("Parent is null");
        }
    }

    /**
     * Handles a tap on a row's check-box. A category with groups only toggles its open state and
     * asks the parent to refresh. Any other tag, and category code 2 drawn as a check-box while
     * private messages are on, flips its chosen flag and marks the adapter as changed.
     */
    private void cbClick(final View v, final Tag tag, int position)
    {
        final Logger logger = new Logger(mClass, "cbClick");
        CheckBox cb = ((CheckBox) v);

        logger.info("CB Pos " + position + " isChecked, " + cb.isChecked() + " Text >" + cb.getText() + "< Ref " + tag.getReference());
        if (tag == null)
        {
            logger.error("tag is null");
            return;
        }
        if (tag.isCategory() && tag.hasGroups() && !(StartActivity.gUsePrivateMsgs && tag.getCode() == 2))
        {
            if (!tag.isOpen())
            {
                openCloseFor(tag.getCode(), true);
            }
            else
            {
                openCloseFor(tag.getCode(), false);
            }
            mParent.refresh();
            return;
        }

        // A chosen tag is always cleared; an unchosen one takes the checked state the tap left on
        // the box, and either way the position set and the change flag are updated.
        if (tag.isChosen())
        {
            tag.setChosen(false);
            mClickedSet.remove("" + position);
            mChanges = true;
        }
        else
        {
            tag.setChosen(cb.isChecked());
            mChanges = true;
            mClickedSet.add("" + position);
        }
    }

    /**
     * Discards mTags and any choices made in it, then copies every global tag again; with gAllTags
     * null the list is empty and 0 is returned.
     */
    public int initTags()
    {
        Logger logger = new Logger(mClass, "initTags");

        int tagCount = 0;
        if (StartActivity.gAllTags != null)
        {
            tagCount = StartActivity.gAllTags.size();
        }

        mTags = new ArrayList<Tag>();

        for (int i = 0; i < tagCount; i++)
        {
            Tag orig = StartActivity.gAllTags.get(i);
            Tag newTag = new Tag(orig);
            newTag.setChosen(false);
            mTags.add(newTag);
        }
        logger.info("Size " + mTags.size());
        return mTags.size();
    }

    /**
     * Rebuilds the list of visible tags: categories and open tags
     *
     * @return the number of visible tags
     */
    @Override
    public int getCount()
    {
        Logger logger = new Logger(mClass, "getCount");

        int tagCount = 0;
        if (mTags != null)
        {
            tagCount = mTags.size();
        }
        // Rebuilt on every call, so getView, which reads this list through getPaddedTag, only sees
        // open/close changes after the adapter view asks for the count again. Example: [Cat A,
        // closed g1, Cat B, open g2] gives [Cat A, Cat B, open g2] and a count of 3.
        mPaddedTags = new ArrayList<Tag>();
        for (int ii = 0; ii < tagCount; ii++)
        {
            Tag t = mTags.get(ii);
            if (t.isCategory())
            {
                mPaddedTags.add(t);
            }
            else
            {
                if (t.isOpen())
                {
                    mPaddedTags.add(t);
                }
            }
        }

        return mPaddedTags.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Marks the first visible category with the given code as chosen
     */
    public void setTagChosenCategory(long code)
    {
        Logger logger = new Logger(mClass, "setTagChosenCategory");
        // Does nothing before getCount has run or when no visible category carries the code; a
        // group row with the same code is passed over.
        if (mPaddedTags != null)
        {
            for (Tag tag : mPaddedTags)
            {
                if (tag.getCode() == code)
                {
                    if (tag.isCategory())
                    {
                        tag.setChosen(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * @return a list of the push tags of the chosen tags, or null if there are no tags
     */
    public List<String> getSelectedTags()
    {
        Logger logger = new Logger(mClass, "getSelectedTags");

        if (mTags != null)
        {
            List<String> sv = new ArrayList<>();

            // Reads mTags, not the visible list, so chosen tags under a closed header are still
            // returned; with nothing chosen the result is an empty list.
            for (Tag t : mTags)
            {
                if (t.isChosen())
                {
                    sv.add(t.getPushTag());
                    logger.info("chosen tag >" + t.getPushTag() + "<");
                }
            }
            return sv;
        }
        else
        {
            logger.error("StartActivity.gAllTags is null");
        }
        return null;
    }

    /**
     * Return the tag corresponding to the information on the screen. Consider the padding
     *
     * @param position
     * @return the corresponding Tag or null
     */
    private Tag getPaddedTag(int position)
    {
        Logger logger = new Logger(mClass, "getPaddedTag");
        int tagCount = 0;
        if (mPaddedTags != null)
        {
            tagCount = mPaddedTags.size();
        }
        int row = 0;
        // Counts only categories and open tags, which is all getCount keeps, so row matches the
        // list index: position 2 returns mPaddedTags.get(2), and a position at or past the size
        // returns null.
        for (int i = 0; i < tagCount; i++)
        {
            Tag tag = mPaddedTags.get(i);
            if (tag.isCategory())
            {
                if (row == position)
                {
                    return tag;
                }
                row++;
            }
            else
            {
                if (tag.isOpen())
                {
                    if (row == position)
                    {
                        return tag;
                    }
                    row++;
                }
            }

        }
        return null;
    }

    @Override
    public View getView(final int position, View cv, ViewGroup parent)
    {
        final Logger logger = new Logger(mClass, "getView");

        final int specialOffset = 21000;
        // Check-box ids are the position shifted by 21000, so position 3 gets id 21003.
        int id = position + specialOffset;

        final Tag ftag = getPaddedTag(position);

        String displayText = "";
        if (ftag != null)
        {
            displayText = ftag.getLabel();
        }

        // A fresh row is built on every call and cv is not reused, so each row shows its tag's
        // state at the time it is drawn.
        final ViewHolder holder = new ViewHolder();

        // Only categories with groups become headers, except category code 2 while private
        // messages are on, which gets a check-box just as cbClick treats it as one.
        if (ftag.isCategory() && ftag.hasGroups())
        {
            if (StartActivity.gUsePrivateMsgs && ftag.getCode() == 2)
            {
                // Add Private Pushing check-box
                {
                    holder.mShowAsGroupHeader = false;
                }
            }
            else
            {
                if (ftag.isOpen())
                {
                    holder.mShowAsGroupHeader = true;
                }
                else
                {
                    holder.mShowAsGroupHeader = true;
                }
            }
        }
        else
        {
            holder.mShowAsGroupHeader = false;
        }

        // Create layout
        holder.mLayout = new LinearLayout(mContext);
        holder.mLayout.setOrientation(LinearLayout.VERTICAL);

        // Add qcb checkbox
        {
            // The check-box is always created and given a click listener, but it is added to the
            // layout only for rows that are not headers.
            holder.mCheckBox = new CheckBox(mContext);
            holder.mCheckBox.setId(id);
        }

        if (holder.mShowAsGroupHeader)
        {
            holder.mGroupHeader = new TextView(mContext);
            holder.mGroupHeader.setTextSize(10);
            holder.mGroupHeader.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Title);
            holder.mGroupHeader.setClickable(true);
            // A header tap does the same open/close toggle as cbClick, without hiding the
            // keyboard, and the parent's refresh redraws the rows.
            holder.mGroupHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    logger.info("Header clicked");
                    if (ftag.isCategory() && ftag.hasGroups())
                    {
                        logger.info("Cat with Groups " + ftag.getCode() + " >" + ftag.getLabel() + "<");
                        if (!ftag.isOpen())
                        {
                            openCloseFor(ftag.getCode(), true);
                        }
                        else
                        {
                            openCloseFor(ftag.getCode(), false);
                        }
                        mParent.refresh();
                        return;
                    }
                }
            });
            holder.mLayout.addView(holder.mGroupHeader);
        }
        else
        {
            if (ftag.isCategory())
            {
                // Categories drawn as check-boxes get the same title style as headers.
                holder.mCheckBox.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Title);
            }
            holder.mLayout.addView(holder.mCheckBox);
        }
        holder.mEnabled = true;
        holder.mLayout.setTag(holder);

        if (holder.mShowAsGroupHeader)
        {
            if (holder.mIsSpacer)
            {
                holder.mGroupHeader.setText("");
            }
            else
            {
                // The leading marker character differs between an open and a closed header.
                if (ftag.isOpen())
                {
                    holder.mGroupHeader.setText(" " + '\u25B2' + " " + displayText);
                }
                else
                {
                    holder.mGroupHeader.setText(" " + '\u25BC' + " " + displayText);
                }
            }
        }
        else
        {
            if (ftag.isCategory())
            {
                holder.mCheckBox.setText(displayText);
            }
            else
            {
                // Non-category rows are indented by four spaces under their category.
                holder.mCheckBox.setText("    " + displayText);
            }
        }
        holder.mCheckBox.setChecked(ftag.isChosen());
        if (ftag.isChosen())
        {
            // Chosen tags are recorded by position each time their row is drawn, not only when
            // tapped.
            mClickedSet.add("" + position);
        }
        holder.mText = displayText;
        holder.mCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is hidden before the toggle; position is the one captured when this
                // row was built.
                hideKB();
                cbClick(v, ftag, position);
            }
        });

        return holder.mLayout;
    }

    /**
     * Holds the views and state of one row.
     */
    static class ViewHolder
    {
        public LinearLayout mLayout;
        public CheckBox mCheckBox;
        public TextView mGroupHeader;
        public Button mButton;
        public boolean mIsSpacer;
        public String mText;
        public boolean mEnabled;
        public boolean mShowAsGroupHeader;
    }

    /**
     * Only logs the request type and status; no state changes.
     */
    @Override
    public void onRestapiResult(int requestType, int status, JSONObject json)
    {
        Logger logger = new Logger(mClass, "onRestapiResult");
        logger.info("RequestCode " + requestType + " resultCode " + status);

    }
}
