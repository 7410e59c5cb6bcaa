/*
 * Shows the categories in StartActivity.gT2Categories as groups of an ExpandableListView, and each
 * category's comma-separated group names as its children. Each row's box reflects the chosen flag
 * of a matching Tag in StartActivity.gFilteredTags. Clicks go through cbClick, which sets the tag
 * directly or, for tags with an auth code, opens a password dialog. Expanding a category that has
 * a confirm code but no chosen tag opens catlogin instead. Both dialogs send reqCheckConfCode
 * through StartActivity.gRestapi with this adapter registered as the "login" callback, and they
 * record the pending box, tag or group in fields that onRestapiResult reads to confirm or revert.
 * mChanges records edits so the parent can ask hasChange.
 */
package com.dratavel.edu;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.MoResources;
import com.dratavel.lib.utils.StrUtils;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class  ExpGridViewAdapter extends BaseExpandableListAdapter implements com.dratavel.lib.restapi.Callback {
    /**
     * Each Logger created in this class is given this as its first argument.
     */
    private static final String mClass = "EGVA";

    private Context mContext;
    private ExpandableListView mListView;
    /**
     * The box and tag waiting for a password result. initCurrTagCB sets them and catlogin clears
     * them; onRestapiResult and setLoginCB read them to tick or untick.
     */
    private MaterialCheckBox mCurrCB;
    private Tag mCurrTag;

    /**
     * catlogin records these when it sends a code. When mIsCatGroup is true, a rejected code
     * collapses group mGroupPosition instead of unticking mCurrCB; login sets the flag false.
     */
    private int mGroupPosition;
    private boolean mIsCatGroup;

    private boolean mUserType;
    ProfileViewActivity mParent;
    /**
     * Becomes true when a tag's chosen state is changed through this adapter or a code is
     * accepted. Only the constructor sets it false. hasChange exposes it, and cbClick's private
     * path uses it to call mParent.saveChanges().
     */
    private boolean mChanges;
    private boolean mIsLockedProfileScreen;
    // Kept while shown: Material holds a message that waits behind another only weakly, so a GC would drop it.
    private Snackbar mSnackbar;

    /**
     * Logs the chosen tags, then wires two listeners. A data-set observer, added only when there
     * is a parent, just logs invalidation. A group-expand listener puts categories that have a
     * confirm code behind catlogin. pListView must be non-null, since the expand listener is set
     * on it unconditionally.
     */
    public ExpGridViewAdapter(Context context, boolean isLockedProfileScreen, ProfileViewActivity parent, ExpandableListView pListView ) {

        Logger logger = new Logger( mClass, "EGVA");
        mContext = context;
        mListView = pListView;
        mUserType = false;
        mChanges = false;
        mIsLockedProfileScreen = isLockedProfileScreen;
        mParent = parent;
        logger.info( "------------------------------------------" );
        logger.info( "Chosen:" );
        // The chosen tags are logged between separator lines; when gFilteredTags is null, neither
        // the tags nor the closing separator are logged.
        if( StartActivity.gFilteredTags != null )
        {
            for( Tag tag : StartActivity.gFilteredTags ) {
                if( tag.isChosen() ) logger.info( ">" + tag.toDiag() + "<" );
            }
        logger.info( "------------------------------------------" );
        }
        StartActivity.showChosen();  //DIAG
        if( mParent != null )
            registerDataSetObserver( new DataSetObserver() {
                public void onChanged() {
                    super.onChanged();

                }

                public void onInvalidated() {
                    super.onInvalidated();
                    logger.info( "onInvalidated called" );
                }
            } );

        mListView.setOnGroupExpandListener( new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand( int groupPosition )
            {
                logger.info( "onGroup Expand " + groupPosition );
                T2Category category = getGroup( groupPosition );
                logger.info( ">" + category.getCategoryName() + "< " + "ConfirmCode " + category.hasConfirmCode() );
                // A blank or whitespace-only confirm code counts as none. Once any tag with the
                // category's code is chosen, the group expands without a prompt.
                if( category.getCategoryConfirmCode() != null ) {
                    if( category.getCategoryConfirmCode().trim().length() > 0 ) // check for password etc
                    {
                        if( !hasGroupSelected( category.getCategoryCode() ) ){
                            logger.info( "=== Needs login for category in pos " + groupPosition );
                            catlogin( category, groupPosition );
                        }
                    }
                }
            }
        } );
    }

    /**
     * Returns true as soon as any tag with code pCode is chosen; returns false for a null list or
     * when no such tag is chosen.
     */
    private boolean hasGroupSelected(long pCode ){
        Logger logger = new Logger( mClass, "hasGroupSelected");
        if( StartActivity.gFilteredTags != null )
        {
            for( Tag tag :StartActivity.gFilteredTags ) {
                if( tag.getCode() == pCode && tag.isChosen() ) {
                    logger.info( "chosen Grp tag >" + tag.getPushTag() + "< for " + pCode );
                    return true;
                }
            }
        }
        logger.info( "Nothing chosen for " + pCode );
        return false;
    }

    @Override
    public int getGroupCount() {
        // The groups are exactly the entries of gT2Categories; a null list gives an empty view.
        return StartActivity.gT2Categories != null ? StartActivity.gT2Categories.size() : 0;
    }

    /**
     * Counts children by splitting the group string on commas, so "A,B" gives 2. A null string
     * gives 0. An empty string gives 1, because split returns one empty element. Trailing empty
     * elements are dropped, so "A,B," also gives 2.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if( StartActivity.gT2Categories != null )
        {
            String groups = StartActivity.gT2Categories.get( groupPosition ).getCategoryGroups();
            if( groups != null ){
                String [] items = groups.split( "," );
                return items.length;
            }
        }
        return 0;
    }

    /**
     * Returns null, with a warning, for a position at or past the list size, and also for a null
     * entry; getGroupView checks for null before using the result.
     */
    @Override
    public T2Category getGroup(int groupPosition) {
        Logger logger = new Logger( mClass, "getGrp" );
        int max = StartActivity.gT2Categories != null? StartActivity.gT2Categories.size(): 0;
        if( groupPosition < max ){
            T2Category category = StartActivity.gT2Categories.get( groupPosition );
            if( category != null ) {
                return category;
            } else {
                return null;
            }
        } else {
            logger.warn( "position " + groupPosition + " gt than max " + max );
            return null;
        }
    }

    /**
     * Splits the group string again on each call and returns the name at childPosition. It returns
     * null when the category or its groups are null, or when the position is past the last name;
     * getChildView uses the name as the box label.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        T2Category category = StartActivity.gT2Categories.get( groupPosition );
        if( category != null ) {
            String [] groups = null;
            if( category.getCategoryGroups() != null )
            {
                groups = category.getCategoryGroups().split( "," );
                if( groups.length > childPosition )
                    return groups[childPosition];
            }
        }
        return null;
    }

    /**
     * Ids come from the group's category, as its tag id: the code, or the category id when the
     * code is 0. For example, a code of 7 gives 700. A position past the category list returns 0.
     */
    @Override
    public long getGroupId( int position )
    {
        Logger logger = new Logger( mClass, "getGrpId" );
        long id = 0;
        int max = StartActivity.gT2Categories != null? StartActivity.gT2Categories.size(): 0;
        if( position < max ){
            T2Category category = StartActivity.gT2Categories.get( position );
            if( category != null ) {
                id = ( category.getCategoryCode() != 0 ? category.getCategoryCode() : category.getCategoryId() )*100;
            } else {
                // A null category entry also yields 0, the same id as an out-of-range position.
                id = 0;
            }
        }
        else {
            logger.error( "Pos " + position + " is out of range, max: " + max );
        }
        return id;
    }

    @Override
    public long getChildId( int groupPosition, int childPosition )
    {
        Logger logger = new Logger( mClass, "getChildId" );
        // Puts the group position in the hundreds, so group 3, child 4 gives 304. Ids stay
        // distinct only while each group has fewer than 100 children.
        return groupPosition*100 + childPosition;
    }

    /**
     * Builds a push tag with Tag.normalise from the category's code (or its id when the code is 0)
     * and the group name; a null name asks for the category's own tag. Returns the first tag in
     * gFilteredTags with an equal push tag, or null with a warning when nothing matches or the
     * list is null.
     */
    private Tag getTag( T2Category pCategory, String pGroupName )
    {
        Logger logger = new Logger( mClass, "getTag" );
        long code = pCategory.getCategoryCode();
        if( code == 0 ) code = pCategory.getCategoryId();
        String pushTag;
        if( pGroupName == null )  // get category tag
        {
            pushTag = Tag.normalise( code, null );
        }
        else {
            pushTag = Tag.normalise( code, pGroupName );
        }
        if( StartActivity.gFilteredTags != null ) {
            for( Tag tag : StartActivity.gFilteredTags )
            {
                if( tag.getPushTag().equals( pushTag ) )
                {
                    return tag;
                }
            }
        }
        logger.warn( "No tag matching >" + pushTag + " found" );
        return null;
    }

    /**
     * A group row is inflated anew on each call, so any pView passed in is replaced. Private and
     * groupless categories become one checkbox bound to the category tag; other categories get a
     * text header, and a chosen child tag makes the list expand that group. When the position has
     * no category, pView is returned unchanged.
     */
    @Override
    public View getGroupView( final int listPosition, boolean pExpanded, View pView, final ViewGroup pParent )
    {
        Logger logger = new Logger( mClass, "getGroupView" );
        T2Category category = getGroup( listPosition );
        if( category != null ){
            // When private messages are on, the category with code 2 is drawn as one checkbox even
            // if it has groups, so its clicks reach cbClick with the category tag.
            boolean isPrivate = StartActivity.gUsePrivateMsgs && category.getCategoryCode() == 2;
            if( isPrivate || !category.hasGroups() ) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                pView = li.inflate( R.layout.profile_parent_cat_el, null );
                final MaterialCheckBox cb = pView.findViewById( R.id.pc_groupcat );
                cb.setText( StrUtils.convertUTF8ToString( category.getCategoryName() ) );
                // getTag may return null; getSelectedTagState then reports false, and cbClick logs
                // the click and ignores it.
                final Tag tag = getTag( category, null );
                boolean checked = getSelectedTagState( tag );
                cb.setChecked( checked );
                cb.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View pView )
                    {
                        cbClick( pView, tag, listPosition );
                    }
                } );
            } else {  // support pp_grouptxt field in profile_parent_el; required if it has groups
                LayoutInflater li = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                pView = li.inflate( R.layout.profile_parent_el, null );
                TextView tv = pView.findViewById( R.id.pp_grouptxt );
                tv.setText( StrUtils.convertUTF8ToString( category.getCategoryName() ) );
                boolean checked = false;
                // Scans every group name; checked becomes true if any of them has a chosen tag,
                // and names without a tag are skipped.
                if( category != null && category.getCategoryGroups() != null ) {
                    String [] groups = category.getCategoryGroups().split( "," );
                    for( String group : groups ) {
                        Tag tag = getTag( category, group );
                        if( tag != null )
                        {
                            boolean chosen = getSelectedTagState( tag );
                            if( chosen ) checked = true;
                        }
                    }
                }
                // Expanding only a collapsed row stops this from repeating on later redraws. The
                // expansion fires onGroupExpand, which can still show catlogin when no tag with
                // the category's code is chosen.
                if( !pExpanded && checked ) {
                    mListView.expandGroup( listPosition );
                    logger.info( "expandGroup " + listPosition );
                }
            }
        }

        return pView;
    }

    @Override
    public View getChildView( int pGroupPosition, final int pChildPosition, boolean pIsLastChild, View pView, ViewGroup pParent )
    {
        Logger logger = new Logger( mClass, "getChildView" );
        // Child rows all share one layout, so a recycled pView is reused and only its label, state
        // and listener are replaced.
        if( pView == null ){
            LayoutInflater li = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Passing the parent with false takes layout params from pParent without attaching the
            // row; the list attaches it itself.
            pView = li.inflate( R.layout.profile_child_el, pParent, false );
        }
        final String childText = getChild( pGroupPosition, pChildPosition ).toString();
        T2Category category = StartActivity.gT2Categories.get( pGroupPosition );
        String [] groups;
        String grpname = null;
        if( category != null ) {
            if( category.getCategoryGroups() != null )
            {
                groups = category.getCategoryGroups().split( "," );
                if( groups.length > pChildPosition ) {
                    grpname = groups[ pChildPosition ];
                }
            }
        }
        final String finalGrpname = grpname;
        final MaterialCheckBox cb = pView.findViewById( R.id.cp_childcb );
        cb.setText( childText );
        // The click listener captures this tag, so a click acts on the tag found when the row was
        // bound; clicking a box without a tag only logs an error.
        final Tag tag = getTag( category, grpname );
        if( tag != null )
        {
            cb.setChecked( getSelectedTagState(tag) );
        }
        cb.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View pView )
            {
                if( tag != null )
                {
                    // cbClick looks the tag up again in gFilteredTags by its reference.
                    cbClick( pView, tag, tag.getReference() );
                } else {
                    logger.error( "No tag for >" + finalGrpname + "< found" );
                }
            }
        } );
        return pView;
    }

    /**
     * Handles a tap after the widget has already toggled, so cb.isChecked() is the state the user
     * just asked for. There are three cases: the private code-2 tag; a category tag with groups,
     * which only refreshes the parent; and ordinary tags, which are set directly unless they carry
     * an auth code.
     */
    private void cbClick( View pView, final Tag ftag, final int listPosition )
    {
        Logger logger = new Logger( mClass, "cbClick" );
        final MaterialCheckBox cb = (MaterialCheckBox)pView;
        if( ftag == null )
        {
            logger.error( "ftag is null" );
            return;
        }
        if( StartActivity.gFilteredTags == null )
        {
            logger.error( "StartActivity.gFilteredTags is null" );
            return;
        }
        // ftag.getReference() is used as an index into gFilteredTags, so it must lie within that
        // list; the tag found there is the one whose state changes.
        final Tag tag = StartActivity.gFilteredTags.get( ftag.getReference() );
        if( tag == null )
        {
            logger.error( "tag is null" );
        } else {
            if( StartActivity.gUsePrivateMsgs && tag.getCode() == 2 )
            {

                logger.info( "Family Login Needed" );
                // Ticking the private box does not leave it ticked. The box is reset, pending
                // changes are saved, the tag and box are stored so a later setLoginCB call can set
                // them, and mParent.checkFamily is called with the code.
                if( cb.isChecked() ) // uncheck
                {
                    cb.setChecked( false );
                    if( mChanges ) mParent.saveChanges();
                    if( mParent != null ) {
                        initCurrTagCB( tag, cb );
                        mParent.checkFamily( tag.getCode() );
                    }
                    if( StartActivity.gSuccessfulLogin )
                    {
                    }
                } else {
                    // Unticking passes a single space to setDataForAC for FID, YEARTAGS,
                    // PRIVATEGRPS and autologin, resets gHouseholdId to 0, and unchooses every tag
                    // with the same code.
                    StartActivity.setDataForAC( StartActivity.gAppCode, " ", "FID", "EA.clickCB" );
                    StartActivity.setDataForAC( StartActivity.gAppCode, " ", "YEARTAGS", "EA.clickCB" );
                    StartActivity.setDataForAC( StartActivity.gAppCode, " ", "PRIVATEGRPS", "EA.clickCB" );
                    StartActivity.setDataForAC( StartActivity.gAppCode, " ", "autologin", "EA.clickCB" );
                    StartActivity.gHouseholdId = 0;
                    clearTagsForCode( tag.getCode() );
                }
            } else {
                // getSelectedTags leaves out a category tag that has groups, so this click changes
                // no tag and only asks the parent to refresh.
                if( tag.isCategory() && tag.hasGroups() ) {
                    mParent.refresh();
                    return;
                }
                // Without an auth code, the tag follows the box. With one, unticking needs no
                // password, while ticking opens login, and the box shows ticked until an answer or
                // a cancel arrives.
                if( !tag.hasAuthCode() )
                {
                    tag.setChosen( cb.isChecked() );
                    mChanges = true;
                } else {
                    if( tag.isChosen() ) {
                        tag.setChosen( false );
                        mChanges = true;
                    } else {
                        login( tag, cb );
                    }
                }
            }
        } // end if tag
    }

    /**
     * Password dialog for a category with a confirm code. The group position and mIsCatGroup are
     * stored only when a request is actually sent, so that onRestapiResult can collapse the right
     * group if the code is rejected. The tag and box of an earlier tag login are forgotten then, so
     * the category's result neither ticks nor unticks them.
     */
    private void catlogin( final T2Category pCat, final int pGroupPosition )
    {
        Logger logger = new Logger( mClass, "catLogin" );
        // Registering first means the answer to the request sent from this dialog reaches
        // onRestapiResult.
        StartActivity.gRestapi.setCallback( "login", this );
        final Dialog login = new Dialog( mContext );
        login.setContentView( R.layout.confirm_codet2 );
        login.setTitle( "Password" );
        final Button btnLogin = login.findViewById( R.id.t2btnconfirm );
        final Button btnCancel = login.findViewById( R.id.t2btncancel );
        String translated = MoResources.getStringResourceByName( pCat.getCategoryName() );
        TextView prompt = login.findViewById( R.id.t2prompt );
        if( prompt != null )
            prompt.setText( MoResources.getString( R.string.enterpassword ) + " " + translated );
         final EditText txtPassword = login.findViewById( R.id.t2txtcode  );
        if( btnLogin != null )
        {
            btnLogin.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View pView )
                {
                    // A blank entry sends nothing and leaves the dialog open with a hint; only a
                    // non-blank, trimmed code is sent with the category code.
                    if( txtPassword.getText().toString().trim().length() > 0 )
                    {
                        mGroupPosition = pGroupPosition;
                        mIsCatGroup = true;
                        mCurrTag = null;
                        mCurrCB = null;
                        StartActivity.gRestapi.reqCheckConfCode( pCat.getCategoryCode(), txtPassword.getText().toString().trim(), "PV.catlogin" );
                        login.dismiss();
                    } else {
                        logger.info( "Set CB unclicked" );
                        inform( MoResources.getString( R.string.enterpassword ) + " " + translated );
                    }
                }
            } );
        } else {
            logger.error( "No Resource for btnLogin" );
       }
        if( btnCancel != null )
        {
            btnCancel.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View pView )
                {
                    // Cancelling undoes the expansion that opened the dialog, so the category's
                    // children stay hidden.
                    logger.info( "Cancel - collapse group " + pGroupPosition );
                    if( mListView != null ){
                        mListView.collapseGroup( pGroupPosition );
                    }
                    login.dismiss();
                }
            } );
        } else {
            logger.error( "No Resource for btnCancel" );
        }
        login.show();
        logger.info( "finished");
    }

    /**
     * Password dialog for one tag with an auth code, opened by cbClick while its box shows ticked.
     * On send, initCurrTagCB stores the tag and box and mIsCatGroup is cleared, so onRestapiResult
     * ticks or unticks that box. A blank entry or a cancel unticks it at once.
     */
    private void login( final Tag pTag, final MaterialCheckBox pCB )
    {
        Logger logger = new Logger( mClass, "login" );
        StartActivity.gRestapi.setCallback( "login", this );
        final Dialog login = new Dialog( mContext );
        login.setContentView( R.layout.confirm_codet2 );
        login.setTitle( "Password" );
        final Button btnLogin = login.findViewById( R.id.t2btnconfirm );
        final Button btnCancel = login.findViewById( R.id.t2btncancel );
        String translated = MoResources.getStringResourceByName(pTag.getLabel());

        TextView prompt = login.findViewById( R.id.t2prompt );
        if( prompt != null )
            prompt.setText( MoResources.getString( R.string.enterpassword ) + " " + translated );
         final EditText txtPassword = login.findViewById( R.id.t2txtcode  );
        if( btnLogin != null )
        {
            btnLogin.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View pView )
                {
                    if( txtPassword.getText().toString().trim().length() > 0 )
                    {
                        initCurrTagCB( pTag, pCB );
                        mIsCatGroup = false;
                        StartActivity.gRestapi.reqCheckConfCode( pTag.getCode(), txtPassword.getText().toString().trim(), "PV.login" );
                        login.dismiss();
                    } else {
                        // The dialog stays open after this, so a later non-blank entry still sends
                        // the code, and an accepted code ticks the box again.
                        pCB.setChecked( false );
                        logger.info( "Set CB unclicked" );
                        inform( MoResources.getString( R.string.enterpassword ) + " " + translated );
                    }
                }
            } );
        } else {
            logger.error( "No Resource for btnLogin" );
       }
        if( btnCancel != null )
        {
            btnCancel.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View pView )
                {
                    if( pCB != null ) {
                        pCB.setChecked( false );
                        logger.info( "Cancel click - unset CB" );
                    }
                    login.dismiss();
                }
            } );
        } else {
            logger.error( "No Resource for btnCancel" );
        }
        login.show();
    }

    public boolean isChildSelectable( int groupPosition, int childPosition )
    {
        // Every child may be selected; the box's own click listener does the work.
        return true;
    }
    /**
     * Reports whether any chosen state was changed through this adapter, or a code accepted, since
     * it was built.
     */
    public boolean hasChange()
    {
        return mChanges;
    }

    /**
     * Chooses the first category tag whose code equals pCategory and stops. Other tags with that
     * code keep their state, nothing happens when none matches or the list is null, and mChanges
     * is left alone.
     */
    public void setTagChosenCategory( long pCategory ){
        Logger logger = new Logger( mClass, "setTagChosenCategory" );
        if( StartActivity.gFilteredTags != null )
        {
            for( Tag tag : StartActivity.gFilteredTags )
            {
                if( tag.getCode() == pCategory && tag.isCategory() )
                {
                    tag.setChosen( true );
                    logger.info( "Set tag on for >" + tag.getLabel() + "< code " + tag.getCode() );
                    return;
                }
            }
        }
    }
    /**
     * Matches by push tag rather than by object, so any Tag with the same push tag reports the
     * state of the first matching entry in gFilteredTags. Returns false for null, for a tag that
     * isn't found, or for a null list.
     */
    public boolean getSelectedTagState( Tag pTag )
    {
        Logger logger = new Logger( mClass, "getSelectedTagState" );
        if( pTag == null )
        {
            logger.error( "pTag is null" );
            return false;
        }
        if( StartActivity.gFilteredTags != null )
        {
            for( Tag tag : StartActivity.gFilteredTags )
            {
                if( tag.getPushTag().equals( pTag.getPushTag() ) )
                {
                    if( tag.isChosen() ) logger.info( "tag >" + tag.getPushTag() + "< isChosen " + tag.isChosen() );
                    return tag.isChosen();
                }
            }
        }
        logger.error( "Tag >" + pTag.getPushTag() + "< not found" );
        return false;
    }

    /**
     * Unchooses every tag with the given code without setting mChanges; gFilteredTags must be
     * non-null here.
     */
    public void clearTagsForCode( long code )
    {
        Logger logger = new Logger( mClass, "clearTagsForCode" );
        for( Tag tag : StartActivity.gFilteredTags ){
            if( tag.getCode() == code ) {
                tag.setChosen( false );
                logger.info( "Clear Tag >" + tag.getPushTag() + "<" );
            }
        }
    }

    /**
     * Uses the same push-tag lookup as getSelectedTagState. Only the first match is changed, a
     * missing tag is only logged, and mChanges is not set here.
     */
    public void setSelectedTag( Tag pTag, boolean checked )
    {
        Logger logger = new Logger( mClass, "setSelectedTag" );
        if( pTag == null )
        {
            logger.error( "pTag is null" );
            return;
        }
        if( StartActivity.gFilteredTags != null )
        {
            for( Tag tag : StartActivity.gFilteredTags )
            {
                if( tag.getPushTag().equals( pTag.getPushTag() ) )
                {
                    tag.setChosen( checked );
                    logger.info( "chosen Grp tag >" + tag.getPushTag() + "<" );
                    return;
                }
            }
        }
        logger.error( "Tag >" + pTag.getPushTag() + "< not found" );
    }

    /**
     * Builds the list of push tags from every chosen non-category tag, every chosen category tag
     * without groups, and the chosen private code-2 category even though it has groups. Any other
     * chosen category with groups is left out. Returns null only when gFilteredTags is null, and
     * an empty list when nothing qualifies.
     */
    public List<String> getSelectedTags()
    {
        Logger logger = new Logger( mClass, "getSelectedTags" );
        if( StartActivity.gFilteredTags == null )
        {
            logger.error( "StartActivity.gFilteredTags is null" );
            return null;

        }
        List<String> selectedTags = new ArrayList<>();
        for( Tag tag : StartActivity.gFilteredTags )
        {
            if( tag.isChosen() )
            {
                if( !tag.isCategory() ){
                    selectedTags.add( tag.getPushTag() );
                    logger.info( "chosen Grp tag >" + tag.getPushTag() + "<" );
                } else {
                    if( !tag.hasGroups() ) {
                            selectedTags.add( tag.getPushTag() );
                            logger.info( "chosen NonGrp tag >" + tag.getPushTag() + "<" );
                    } else {
                        if( StartActivity.gUsePrivateMsgs && tag.getCode() == 2 )
                        {
                            selectedTags.add( tag.getPushTag() );
                            logger.info( "PrivateMsg tag >" + tag.getPushTag() + "<" );
                        } else {
                            logger.info( "chosen category with groups - ignore tag >" + tag.getPushTag() + "<" );
                        }
                    }
                }
            }
        }
        return selectedTags;  // can be empty!

    }

    /**
     * Applies the same test as hasGroupSelected without its logging: true once any chosen tag has
     * code pCategory.
     */
    private boolean hasSelected( long pCategory )
    {
        Logger logger = new Logger( mClass, "hasSelected" );
        if( StartActivity.gFilteredTags != null )
        {
            for( Tag tag : StartActivity.gFilteredTags )
            {
                if( tag.getCode() == pCategory && tag.isChosen() )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies pOn to the box and tag that initCurrTagCB last stored. After a catlogin send both
     * are null, so only a warning is logged; mChanges is left alone.
     */
    public void setLoginCB( boolean pOn ){
        Logger logger = new Logger( mClass, "setLoginCB" );
        if( mCurrCB != null ) {
            logger.info( "Set mLogin CB to " + pOn + " for >" + mCurrCB.getText() + "<" );
            mCurrCB.setChecked( pOn );
        } else {
            logger.warn( "mLoginCB is null" );
        }
        if( mCurrTag != null ) {
            logger.info( "Set mLogin Tag to " + pOn + " for >" + mCurrTag.getPushTag() + "<" );
            setSelectedTag( mCurrTag, pOn );
        }
    }

    /**
     * Acts only on request 12 and only logs request 23. Result 1 ticks the pending box, chooses
     * the pending tag (either may be null after catlogin), marks a change and refreshes the
     * parent. Any other result collapses the pending category group or unticks the pending box,
     * unchooses the pending tag and shows the invalid-code message.
     */
    public void onRestapiResult( int pRequest, int pResultCode, JSONObject pJson )
    {
        Logger logger = new Logger( mClass, "onRestapiResult" );
        logger.info( "RequestCode " + pRequest + " resultCode " + pResultCode );
        if( pRequest == 12 )
        {
            if( pResultCode == 1 )
            {
                if( mCurrCB != null ){
                    logger.info( "Set Curr CB >" + mCurrCB.getText() + "< to true" );
                    mCurrCB.setChecked( true );
                }
                if( mCurrTag != null ) {
                    logger.warn( "set Tag for " + mCurrTag.getPushTag() );
                    setSelectedTag( mCurrTag, true );
                }
                mChanges = true;
                mParent.refresh();
                logger.info( "login successful" );
            } else {
                if( mIsCatGroup ){
                    logger.info( "Collapse catgroup for " + mGroupPosition );
                    if( mListView != null ){
                        mListView.collapseGroup( mGroupPosition );
                    }
                } else {
                    if( mCurrCB != null )
                    {
                        mCurrCB.setChecked( false );  // invalid code
                    } else {
                        logger.warn( "No CB " );
                    }
                }
                // After catlogin mCurrTag is null, so a rejected category code changes no tag.
                if( mCurrTag != null ) {
                    logger.warn( "set Tag for " + mCurrTag.getPushTag() );
                    setSelectedTag( mCurrTag, false );
                }
                inform( MoResources.getString( R.string.invalidcode ) );
            }
        } else {
            if( pRequest == 23 )
            {
                logger.info( "GET_SELECTION REQ" );
            }
        }
    }

    /**
     * Stores the pair only when both are non-null; otherwise the earlier pending tag and box stay
     * in place.
     */
    private void initCurrTagCB( Tag tag, MaterialCheckBox cb )
    {
        Logger logger = new Logger( mClass, "initLoginCB" );
        if( tag == null )
        {
            logger.error( "Tag is null" );

        } else if( cb == null )
        {
            logger.error( "CB is null" );
        } else {
            logger.info( "Tag >" + tag.getPushTag() + " CB >" + cb.getText() + "<" );
            mCurrTag = tag;
            mCurrCB = cb;
        }
    }

    /**
     * Shows a long Snackbar on the parent's pel_coord_ly layout and keeps it in mSnackbar; mParent
     * must be non-null.
     */
    private void inform( String pMsg ){
        Logger logger = new Logger( mClass, "inform" );
        logger.info( "Msg >" + pMsg + "<" );
        mSnackbar = Snackbar.make( mParent.findViewById( R.id.pel_coord_ly), pMsg, Snackbar.LENGTH_LONG );
        mSnackbar.show();
    }

    /**
     * Works like inform, but LENGTH_INDEFINITE keeps the message up until it is dismissed. Its
     * Continue action only logs, after which Snackbar dismisses it. If the coordinator layout is
     * missing, only an error is logged.
     */
    private void informAndWait( String pMsg ){
        Logger logger = new Logger( mClass, "inform" );
        logger.info( "Msg >" + pMsg + "<" );
            CoordinatorLayout coordinatorLayout = mParent.findViewById( R.id.pel_coord_ly );
        if( coordinatorLayout != null ){
            mSnackbar = Snackbar.make( coordinatorLayout, pMsg, Snackbar.LENGTH_LONG ).setAction( "Continue", new View.OnClickListener()
                {
                    @Override
                    public void onClick( View pView )
                    {
                        logger.info( "SB Clicked" );
                    }
                } ).setDuration(Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
            logger.warn( "SHOW SnackBar" );
        } else
        {
            logger.error( "Failed to find CL" );
        }

    }

    /**
     * Ids are declared stable, yet getGroupId takes them from gT2Categories by position. They stay
     * stable only while that list does not change under the visible groups.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }


    /**
     * Plain holder of a row's views and display flags, with no behaviour of its own.
     */
    static class ViewHolder
    {
        public boolean mIsSpacer;
        public boolean mEnabled;
        public boolean mShowAsGroupHeader;
        public String mText;
        public LinearLayout mLayout;
        public Button mButton;
        public MaterialCheckBox mCheckBox;
        public TextView mGroupHeader;
    }
}
