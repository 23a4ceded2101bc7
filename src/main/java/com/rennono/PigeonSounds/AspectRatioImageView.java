/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio, and can cap that size at a
 * fraction of the size of a chosen ancestor view. The constructor reads the options once from
 * styled attributes, and onMeasure applies them on every layout pass. The available content box is
 * the incoming spec size minus padding, optionally shrunk by the ancestor limit. That box is then
 * fitted to the drawable's intrinsic proportions.
 */
package com.rennono.PigeonSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that maintains its aspect ratio based on one or both dimensions;
 * in addition, it can also keep its aspect ratio based on the dimensions of an
 * ancestor (really, any ancestor, not just an immediate parent).
 */

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 1 of the attribute at index 0. Bit 2 sets matchHeight, so a value of 3 enables
	 * both and fits the drawable inside the box on both axes.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Fractions of the ancestor's width and height, each defaulting to 1. The ancestor is looked
	 * up only when at least one of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Id of the ancestor to measure against. View.NO_ID turns the ancestor limit off.
	 */
	private final int parentId;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The numeric indices follow the order of the styleable array, not the order of the
        // fields. The array must be recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        matchWidth = (a.getInt(0, 0) & 1) == 1;
        matchHeight = (a.getInt(0, 0) & 2) == 2;
        parentId = a.getResourceId(2, View.NO_ID);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Only the sizes of the specs are used and their modes are ignored, so an UNSPECIFIED spec
    	// of size 0 leaves a maximum of zero or less.
    	int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

    	int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
    	int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
    	
    	double maxWidth = measuredWidth - widthPadding;
    	double maxHeight = measuredHeight - heightPadding;
    	
    	// If both ratios are 1, the ancestor is never consulted, even when parentId is set.
    	if(parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
    		View parent = getParent() instanceof View ? (View)getParent() : null;
    		// Walks up the tree and stops at the first ancestor with a matching id. It does
    		// nothing if no ancestor matches, ending at the root, whose parent is not a View.
    		while(parent != null) {
    			if(parent.getId() == parentId) {
    				ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
    				if(layoutParams != null) {
    					double width, height;
    					// A positive layout width is a fixed size. MATCH_PARENT (-1) and
    					// WRAP_CONTENT (-2) are not positive, so the ancestor's last measured
    					// width is used instead.
    					if(layoutParams.width > 0) {
    						width = layoutParams.width;
    					}
    					else {
    						width = parent.getMeasuredWidth();
    					}
    					
    					// Example: an ancestor width of 400 with widthRatio 0.5 and 20 of
    					// horizontal padding gives 400 * 0.5 - 20 = 180.
    					width = (width * widthRatio) - widthPadding;
    					
    					if(layoutParams.height > 0) {
    						height = layoutParams.height;
    						height = (height * heightRatio) - heightPadding;
    					}
    					else {
    						height = parent.getMeasuredHeight();
    						height = (height * heightRatio) - heightPadding;
    					}
    					// The ancestor limit only ever shrinks the box. Results of zero or less
    					// are ignored.
    					if(width > 0 && maxWidth > width) {
    						maxWidth = width;
    					}
    					if(height > 0 && maxHeight > height) {
    						maxHeight = height;
    					}
    				}
    				break;
    			}
    			parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
    		}
    	}

        Drawable d = getDrawable();
        if(d != null) {
        	// The scale is the smaller of the two axis factors, so the drawable fits both ways.
        	// Example: a 200x100 drawable in a 300x300 box gives scx 1.5 and scy 3, so s is 1.5
        	// and the result is 300x150 plus padding, both EXACTLY.
        	if(matchWidth && matchHeight) {
	        	double bmWidth = d.getIntrinsicWidth();
	        	double bmHeight = d.getIntrinsicHeight();
	
	        	// Drawables with no intrinsic size report -1. They skip this branch and fall
	        	// through to the default measure.
	        	if(bmWidth > 0 && bmHeight > 0) {
	                double scx = Math.abs(maxWidth / bmWidth);
	                double scy = Math.abs(maxHeight / bmHeight);
	                double s = Math.min(scx, scy);
	        		
	                super.onMeasure(
	                		MeasureSpec.makeMeasureSpec((int) (bmWidth * s + 0.5) + widthPadding, MeasureSpec.EXACTLY),
	               			MeasureSpec.makeMeasureSpec((int) (bmHeight * s + 0.5) + heightPadding, MeasureSpec.EXACTLY)
	                		);
	                return;
	        	}
        	}
        	else if(matchWidth && d.getIntrinsicWidth() > 0) { // match Width
        		double bmWidth = d.getIntrinsicWidth();
        		
        		if(bmWidth > 0) {
        			double bmHeight = d.getIntrinsicHeight();
	        		super.onMeasure(
	        				widthMeasureSpec, 
	        				MeasureSpec.makeMeasureSpec((int)((maxWidth * bmHeight / bmWidth) + 0.5) + heightPadding, MeasureSpec.EXACTLY)
	        				);
	        		return;
        		}
        	}
        	else if(matchHeight && d.getIntrinsicHeight() > 0) { // match Height
        		double bmHeight = d.getIntrinsicHeight();

	        	if(bmHeight > 0) {
	        		double bmWidth = d.getIntrinsicWidth();
	        		
	        		super.onMeasure(
	        				MeasureSpec.makeMeasureSpec((int)((maxHeight * bmWidth / bmHeight) + 0.5) + widthPadding, MeasureSpec.EXACTLY), 
	        				heightMeasureSpec
	        				);
	        		return;
	        	}
        	}
        }
        
        // This is reached with no drawable, with no flags set, or with a drawable that has no
        // usable intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
