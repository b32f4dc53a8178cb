/*
 * An ImageView that sizes itself to its drawable's aspect ratio within the space it is offered. It
 * can also cap that space at a scaled size of a chosen ancestor. The constructor reads the styled
 * attributes once into final fields. onMeasure takes the spec sizes minus padding and may narrow
 * them by the ancestor. For the adjusted axes it swaps in EXACTLY specs before handing off to
 * ImageView.
 */
package com.mivorio.dev879000.app1042425;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Holds -1 when the attribute is absent, and -1 turns the ancestor lookup off.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0, and the ancestor lookup runs only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 adjusts width, bit 2 adjusts height, and 3 sets both.
        this.adjustWidth  = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

        // Every attribute is copied into a field before this point, so the TypedArray is no longer
        // needed.
        a.recycle();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();

        // Space left inside the padding, for example a 500 spec with 10+10 padding gives 480; an
        // UNSPECIFIED spec may report 0 here.
        double maxWidth  = MeasureSpec.getSize(widthMeasureSpec) - pw;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - ph;

        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = getParent();

            // Look for parent
            // The walk ends at the first parent that is not a View, such as ViewRootImpl at the top.
            while (p instanceof View) {
                View v = (View) p;

                if (v.getId() == parentId) {
                    // Found parent, limit the size by its layout
                    ViewGroup.LayoutParams parentLayout = v.getLayoutParams();
                    if (parentLayout != null) {
                        double parentWidth;
                        double parentHeight;

                        // A positive layout width is used as is, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width, which may
                        // come from an earlier pass.
                        if (parentLayout.width > 0) {
                            parentWidth = parentLayout.width;
                        } else {
                            parentWidth = v.getMeasuredWidth();
                        }
                        // For example, a 1000 px ancestor with ratio 0.5 and 20 px padding gives
                        // 480.
                        parentWidth = (parentWidth * widthRatio) - pw;

                        if (parentLayout.height > 0) {
                            parentHeight = parentLayout.height;
                        } else {
                            parentHeight = v.getMeasuredHeight();
                        }
                        parentHeight = (parentHeight * heightRatio) - ph;

                        // The ancestor can only shrink the space, never grow it, and a result of
                        // zero or less is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }

                    // Stop at the matching ancestor
                    break;
                }

                p = v.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d!=null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w>0 && h>0) {
                    // The smaller factor fits both axes, for example a 480x300 space with a
                    // 200x100 drawable gives min(2.4, 3) = 2.4, so 480x240 plus padding; abs keeps
                    // the factor positive when padding exceeds the spec size.
                    double scale = Math.min(Math.abs(maxWidth/w),Math.abs(maxHeight/h));

                    // Adding 0.5 before the int cast rounds to the nearest pixel for values that
                    // are not negative.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(w*scale+0.5)+pw, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(h*scale+0.5)+ph, MeasureSpec.EXACTLY);

                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if (adjustWidth) {
                double w = d.getIntrinsicWidth();
                if (w>0) {
                    double h = d.getIntrinsicHeight();

                    // Only the height is forced, and the incoming width spec is kept, for example
                    // a 480 width with a 200x100 drawable gives 240 plus padding.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5+maxWidth*h/w)+ph, MeasureSpec.EXACTLY);

                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                    return;
                }
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            } else if (adjustHeight) {
                double h = d.getIntrinsicHeight();
                if (h>0) {
                    double w = d.getIntrinsicWidth();

                    // The mirror of the width case, with the width taken from the available
                    // height.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5+maxHeight*w/h)+pw, MeasureSpec.EXACTLY);

                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                    return;
                }
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            } else {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        } else {
            // With no drawable there is no ratio, so ImageView measures normally.
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }

}
