/*
 * Custom View that draws everything itself in onDraw: an image scaled into a rectangle, an
 * ellipsized caption and up to three border lines, with paints created once per view. Setters
 * store state and invalidate. setSize turns a grid cell size into layout params with margins and a
 * column span. The constructor makes the background a GradientDrawable of its own so it can be
 * recoloured per button.
 */
package com.dratavel.edu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * A menu button: an icon above a caption, on a GradientDrawable background, with optional
 * top, right and bottom border lines. A filled button shows only its image, over the whole button.
 */
public class MoButtonView extends View {
    private Bitmap mImage;
    private String mCaption;
    private int mIndex;
    private boolean mTopBorder;
    private boolean mRightBorder;
    private boolean mBottomBorder;
    private boolean mFill;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint();
    /**
     * Bitmap filtering smooths the image when it is scaled into mRect.
     */
    private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on each draw, so onDraw allocates no rectangle.
     */
    private final Rect mRect = new Rect();

    public MoButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mBorderPaint.setColor(Color.LTGRAY);
        // A 2 dp line; at density 3 that is 6 px.
        mBorderPaint.setStrokeWidth(2 * density);
        // The menu recolours the background as a GradientDrawable
        Drawable bg = getBackground();
        if (bg instanceof GradientDrawable) {
            // mutate keeps a recolour of this button from reaching other views that share the
            // drawable.
            setBackground(bg.mutate());
        } else {
            GradientDrawable g = new GradientDrawable();
            // The 8 dp corners apply only to the replacement; a colour background keeps its
            // colour, and anything else starts with no fill.
            g.setCornerRadius(8 * density);
            if (bg instanceof ColorDrawable) g.setColor(((ColorDrawable) bg).getColor());
            setBackground(g);
        }
    }

    public void showTopBorder() { mTopBorder = true; invalidate(); }
    public void showRightBorder() { mRightBorder = true; invalidate(); }
    public void showBottomBorder() { mBottomBorder = true; invalidate(); }
    public void fillButton() { mFill = true; invalidate(); }

    public void setTextColour(int colour) { mTextPaint.setColor(colour); invalidate(); }
    public void setBorderColour(int colour) { mBorderPaint.setColor(colour); invalidate(); }
    public void setImageBitmap(Bitmap image) { mImage = image; invalidate(); }
    public void setIndex(int index) { mIndex = index; }

    public void setCaption(String caption) {
        mCaption = caption;
        setContentDescription(caption);
        invalidate();
    }

    /**
     * Sizes the button for its cell. A border width above 0 is kept as a margin round the
     * button (half on each side), so the cells still add up to the screen width.
     */
    public void setSize(int height, int width, int borderWidth, MoMenuItem item) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // With no params yet, margin params are created so the margins below can be set.
        if (lp == null) lp = new ViewGroup.MarginLayoutParams(width, height);
        // A 300 px cell with border 10 gives a 290 px button and 5 px margins on each side,
        // totalling 300 again; an odd border loses one pixel per axis to integer division.
        lp.width = width - borderWidth;
        lp.height = height - borderWidth;
        if (borderWidth > 0 && lp instanceof ViewGroup.MarginLayoutParams) {
            int m = borderWidth / 2;
            ((ViewGroup.MarginLayoutParams) lp).setMargins(m, m, m, m);
        }
        if (item != null) {
            // A double button spans two columns only with GridLayout params; otherwise only the
            // width it was given sets its size.
            if (item.getButType() == MoMenuItem.ButType.BUT_DOUBLE && lp instanceof GridLayout.LayoutParams) {
                ((GridLayout.LayoutParams) lp).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
            }
            // Item flags only switch lines on; a line set earlier isn't cleared here.
            if (item.isLineAbove()) mTopBorder = true;
            if (item.isLineBelow()) mBottomBorder = true;
        }
        setLayoutParams(lp);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until layout gives the view a size.
        if (w == 0 || h == 0) return;
        if (mImage != null) {
            if (mFill) {
                mRect.set(0, 0, w, h);
            } else {
                // The icon takes a square in the top two thirds
                int side = Math.min(w, h * 2 / 3) * 3 / 4;
                int top = (h * 2 / 3 - side) / 2 + h / 20;
                mRect.set((w - side) / 2, top, (w + side) / 2, top + side);
            }
            // A null source rectangle draws the whole bitmap stretched to mRect, so a filled
            // button can change the image's aspect ratio.
            canvas.drawBitmap(mImage, null, mRect, mImagePaint);
        }
        if (!mFill && mCaption != null) {
            // Text size follows height: a 240 px button gets 24 px text with its baseline at 200
            // px, centred by the CENTER alignment.
            mTextPaint.setTextSize(h / 10f);
            // Cut to 90 % of the width with a trailing ellipsis.
            CharSequence text = TextUtils.ellipsize(mCaption, mTextPaint, w * 0.9f, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), w / 2f, h * 5 / 6f, mTextPaint);
        }
        // Lines are inset by half the stroke, so the full width stays inside the view instead of
        // being clipped at the edge.
        float sw = mBorderPaint.getStrokeWidth() / 2;
        if (mTopBorder) canvas.drawLine(0, sw, w, sw, mBorderPaint);
        if (mRightBorder) canvas.drawLine(w - sw, 0, w - sw, h, mBorderPaint);
        if (mBottomBorder) canvas.drawLine(0, h - sw, w, h - sw, mBorderPaint);
    }
}
