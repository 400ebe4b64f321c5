/*
 * Layout that animates the height of a content child between a collapsed height and its full
 * measured height plus an extra, when the handle or content is tapped. The constructor reads the
 * styled attributes and requires handle and content ids; onFinishInflate resolves those children,
 * applies the starting state and routes their clicks to toggle. onMeasure measures the content
 * without a height limit to learn mContentHeight, which toggle uses as the expanded target, and
 * reports the starting state to the listener once. In the layout editor the child lookup and
 * custom measuring are skipped.
 */
package ru.lanmeno.shtrafy.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import ru.lanmeno.shtrafy.R;

public class ExpandablePanel extends LinearLayout {
    private static final int DEFAULT_ANIM_DURATION = 500;
    private final int mHandleId;
    private final int mContentId;
    private final int mIndicatorId;
    private View mHandle;
    private View mContent;
    private View mIndicator;
    private OnExpandListener mListener;
    /**
     * Makes onMeasure report the starting state to the listener on its first pass only.
     */
    private boolean mFirstRun = true;
    private boolean mExpanded = false;
    private int mCollapsedHeight = 0;
    private int mExpandedAdditionalHeight = 0;
    /**
     * Set on every non-editor measure pass; it stays 0 until the first one, and toggle reads it as
     * the expanded height.
     */
    private int mContentHeight = 0;
    private int mAnimationDuration = 0;

    public ExpandablePanel(Context context) {
        // With null attrs every attribute falls back to its default, so the handle id is 0 and
        // this constructor throws outside edit mode.
        this(context, null);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);
        // getDimension converts the attribute's unit to pixels, and the cast drops the fraction.
        mCollapsedHeight = (int) a.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 0);
        mExpandedAdditionalHeight = (int) a.getDimension(
                R.styleable.ExpandablePanel_contentExtraHeight, 0);
        mAnimationDuration = a.getInteger(
                R.styleable.ExpandablePanel_animationDuration, DEFAULT_ANIM_DURATION);
        mExpanded = a.getBoolean(R.styleable.ExpandablePanel_expanded, false);
        int handleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
        // The layout editor is allowed to skip the id, so previews render without one.
        if (handleId == 0 && !isInEditMode()) { throw new IllegalArgumentException(
                "The handle attribute is required and must refer to a valid child."); }
        int contentId = a.getResourceId(R.styleable.ExpandablePanel_contentView, 0);
        if (contentId == 0 && !isInEditMode()) { throw new IllegalArgumentException(
                "The content attribute is required and must refer to a valid child."); }
        mHandleId = handleId;
        mContentId = contentId;
        // The indicator is optional; when it is not found, toggle skips the rotation.
        mIndicatorId = a.getResourceId(R.styleable.ExpandablePanel_indicator, 0);
        // Recycling returns the shared TypedArray, so it must come after the last read.
        a.recycle();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener;
    }

    public void setCollapsedHeight(int collapsedHeight) {
        mCollapsedHeight = collapsedHeight;
    }

    public void setExpandedAddtionalHeight(int expandedAdditionalHeight) {
        this.mExpandedAdditionalHeight = expandedAdditionalHeight;
    }

    public void setAnimationDuration(int animationDuration) {
        this.mAnimationDuration = animationDuration;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            mHandle = findViewById(mHandleId);
            if (mHandle == null) { throw new IllegalArgumentException(
                    "The handle attribute is must refer to an existing child."); }
            mContent = findViewById(mContentId);
            if (mContent == null) { throw new IllegalArgumentException(
                    "The content attribute must refer to an existing child."); }
            mIndicator = findViewById(mIndicatorId);
            // A collapsed start forces the content's height to the collapsed height before the
            // first layout pass.
            if (!mExpanded) {
                ViewGroup.LayoutParams lp = mContent.getLayoutParams();
                lp.height = mCollapsedHeight;
                mContent.setLayoutParams(lp);
            } else if (mIndicator != null) {
                // An expanded start rotates the indicator 90 degrees over 1 ms and keeps it there,
                // so it already faces the way toggle will rotate it back from.
                Animation rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1);
                rotate.setFillAfter(true);
                mIndicator.startAnimation(rotate);
            }
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    toggle();
                }
            };
            mHandle.setOnClickListener(clickListener);
            // Tapping the content toggles as well, not only the handle.
            mContent.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Measured the layout params with an indefinite height.
            mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            // For example, content measuring 300 px with an extra height of 20 gives an expanded
            // target of 320.
            mContentHeight = mContent.getMeasuredHeight() + mExpandedAdditionalHeight;

            // If the full content would not fill the collapsed height there is nothing to reveal,
            // so the handle is hidden; for example content of 80 with a collapsed height of 100.
            if (mContentHeight < mCollapsedHeight) {
                mHandle.setVisibility(View.GONE);
            } else {
                mHandle.setVisibility(View.VISIBLE);
            }

            if (mFirstRun) {
                // A listener set after the first measure never gets this starting callback, only
                // later toggle callbacks.
                if (mListener != null) {
                    if (mExpanded) {
                        mListener.onExpand(mHandle, mContent);
                    } else {
                        mListener.onCollapse(mHandle, mContent);
                    }
                }
                mFirstRun = false;
            }

            // The normal pass measures the content again with its current layout height, which is
            // the collapsed height or the value last set by the animation.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        Animation a;
        RotateAnimation rotate;
        if (mExpanded) {
            // Collapsing starts from the last measured full height, not from whatever height the
            // content shows right now.
            a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
            rotate = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            if (mListener != null) {
                // Listeners are called when the animation starts and before mExpanded flips, so
                // isExpanded() still returns the old state inside the callback.
                mListener.onCollapse(mHandle, mContent);
            }
        } else {
            a = new ExpandAnimation(mCollapsedHeight, mContentHeight);
            rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            if (mListener != null) {
                mListener.onExpand(mHandle, mContent);
            }
        }

        a.setDuration(mAnimationDuration);
        rotate.setDuration(mAnimationDuration);
        // Keeping the rotation after it ends leaves the indicator in its new direction.
        rotate.setFillAfter(true);
        mContent.startAnimation(a);
        if (mIndicator != null) {
            mIndicator.startAnimation(rotate);
        }

        // The state flips as soon as the animation starts, so a second tap mid-animation starts
        // the reverse animation from the full start height of the other direction.
        mExpanded = !mExpanded;
    }

    /**
     * Each frame writes a height linearly between start and end into the content's layout params;
     * for example from 100 to 320 the delta is 220, and at interpolated time 0.5 the height is
     * 210.
     */
    private class ExpandAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            mContent.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Called once on the first measure with the starting state, then at the start of every toggle.
     */
    public interface OnExpandListener {
        public void onExpand(View handle, View content);

        public void onCollapse(View handle, View content);

    }
}
