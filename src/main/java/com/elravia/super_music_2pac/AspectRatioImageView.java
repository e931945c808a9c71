/*
 * Sizes an ImageView to follow its drawable's aspect ratio. With both adjust bits set, the
 * drawable is scaled evenly to fit the space offered. With only adjustWidth, the height follows
 * from the available width; with only adjustHeight, the width follows from the available height.
 * Before that, the available space can be capped at a fraction of the size of an ancestor found by
 * id while walking up the parent chain. Attributes are read once in the constructor into final
 * fields, and each path ends in ImageView.onMeasure, often with specs replaced by EXACTLY ones.
 */
package com.elravia.super_music_2pac;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of arv_adjust. Set alone, it makes onMeasure derive the height from the
     * available width.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit 2 of arv_adjust. Set alone, it makes onMeasure derive the width from the
     * available height.
     */
    private final boolean adjustHeight;
    /**
     * View.NO_ID when arv_targetView is absent, which turns the ancestor cap off.
     */
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;
    
    /**
     * Inflation constructor. It passes 0 as defStyleAttr, so no theme default style is applied.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // Both ratios default to 1, which turns the ancestor cap off.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // arv_adjust is a bit mask: bit 1 means adjustWidth and bit 2 means adjustHeight, so a
        // value of 3 sets both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_arv_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_arv_adjust, 0) & 2) == 2;
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_arv_targetView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arv_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arv_heightRatio, 1f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int xPadding = getPaddingLeft() + getPaddingRight();
        int yPadding = getPaddingTop() + getPaddingBottom();
        // This is the space inside the padding. It goes negative when the padding exceeds the
        // offered size; the branch that adjusts both sides clamps the resulting scale at 0.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
        
        // Limit the available space by a fraction of the size of the target ancestor view
        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the parents to the first view whose id is targetViewId. The loop stops at
            // that view whether or not it has layout params, or above the root view, whose parent
            // is not a view.
            ViewParent parent = getParent();
            View view = parent instanceof View ? (View) parent : null;
            
            while (view != null) {
                if (view.getId() == targetViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    
                    if (lp != null) {
                        // A positive lp.width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                        // are negative constants, so they fall back to the ancestor's measured
                        // width. Example: lp.width 800, widthRatio 0.5 and xPadding 40 give w =
                        // 360.
                        double w = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio;
                        w -= xPadding;
                        
                        double h;
                        if (lp.height > 0) {
                            h = lp.height * heightRatio;
                        } else {
                            h = view.getMeasuredHeight() * heightRatio;
                        }
                        h -= yPadding;
                        
                        // The cap only ever shrinks the limit. A non-positive result, such as one
                        // from an ancestor whose measured size is still 0, leaves the limit as it
                        // was.
                        if (w > 0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        
                        if (h > 0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    
                    // The walk ends at the first match even when it has no layout params, so an
                    // ancestor further up with the same id is never used.
                    break;
                }
                
                parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                
                if (dw > 0 && dh > 0) {
                    // Scale the drawable to fit the available space, keeping its aspect ratio. An
                    // UNSPECIFIED side sets no bound; with neither bound the drawable keeps its size.
                    double sx = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.max(0, maxWidth / dw);
                    double sy = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.max(0, maxHeight / dh);
                    // Example: a 200x100 drawable in 300x300 of space gives sx 1.5 and sy 3. The
                    // smaller value, 1.5, wins, so the view becomes 300x150 plus padding.
                    double scaler = Math.min(sx, sy);
                    if (Double.isInfinite(scaler)) {
                        scaler = 1;
                    }
                    
                    // Adding 0.5 before the int cast rounds the non-negative size to the nearest
                    // pixel.
                    double w = (int) (dw * scaler + 0.5) + xPadding;
                    double h = (int) (dh * scaler + 0.5) + yPadding;
                    
                    // ImageView.onMeasure resolves EXACTLY specs to their given size, so these
                    // sizes are kept as computed.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY);
                } else {
                    // A drawable without an intrinsic size, such as a plain color, gives no ratio,
                    // so normal ImageView measuring applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                double dw = d.getIntrinsicWidth();
                
                if (dw > 0) {
                    // The width spec passes through unchanged and only the height is forced.
                    // Example: maxWidth 300 and a 200x100 drawable give a height of 150 plus
                    // vertical padding.
                    double pixelHeight = maxWidth * d.getIntrinsicHeight() / dw;
                    
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + pixelHeight) + yPadding, MeasureSpec.EXACTLY);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double dh = d.getIntrinsicHeight();
                
                if (dh > 0) {
                    // This mirrors the width case. Example: maxHeight 300 and a 200x100 drawable
                    // give a width of 600 plus horizontal padding.
                    double pixelWidth = maxHeight * d.getIntrinsicWidth() / dh;
                    
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + pixelWidth) + xPadding, MeasureSpec.EXACTLY);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // With an arv_adjust of 0 the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
