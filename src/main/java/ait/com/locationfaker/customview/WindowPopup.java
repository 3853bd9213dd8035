/*
 * Shows a content view in its own panel window, placed relative to an anchor rectangle given in
 * screen coordinates. show measures the content against the room its gravity allows, gets a
 * position from calculatePosition, wraps the content in a PopupViewContainer and adds that
 * container through the WindowManager; hide removes it. By default the window covers the whole
 * screen and the content sits at margins inside it; with outside-touch watching, the window wraps
 * the content and the window itself is moved. The container closes the popup on a tracked back key
 * or a tap outside the content, and PopupListener hears onShow after the first layout and onHide
 * on closing. Configuration setters take effect at the next show.
 */
package ait.com.locationfaker.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valvorix.nativeapplib.utils.Utils;

public class WindowPopup {

    public enum ANCHOR_HORIZONTAL_GAVITY {
        LEFT, RIGHT, CENTER, AUTO, PREFER_LEFT, PREFER_RIGHT
    }

    public enum ANCHOR_VERTICAL_GAVITY {
        TOP, BOTTOM, CENTER, AUTO, PREFER_TOP, PREFER_BOTTOM
    }

    public enum OFFSCREEN_MODE {
        CLIP_OUTSIDE, FIT_INSIDE
    }

    /**
     * AUTO places the content on the side of the anchor that has more room; see calculatePosition.
     */
    private ANCHOR_HORIZONTAL_GAVITY mHGravity = ANCHOR_HORIZONTAL_GAVITY.AUTO;

    private ANCHOR_VERTICAL_GAVITY mVGravity = ANCHOR_VERTICAL_GAVITY.AUTO;

    /**
     * Margins kept free at each screen edge, used when sizing the content, for MATCH_SCREEN and
     * when FIT_INSIDE clamps the position.
     */
    private int mSPLeft, mSPTop, mSPRight, mSPBottom;

    /**
     * Added when the content aligns with the anchor's left or top edge, subtracted when it aligns
     * with the right or bottom edge, and added after centering.
     */
    private int mXOffset = 0, mYOffset = 0;

    private OFFSCREEN_MODE mOffscreenMode = OFFSCREEN_MODE.CLIP_OUTSIDE;

    /**
     * True when the requested width or height was MATCH_SCREEN; the content then spans the screen
     * minus both paddings and starts at the left or top padding.
     */
    private boolean mFitScreenWidth = false, mFitScreenHeight = false;

    private View mContentView;

    /**
     * Differs from ViewGroup.LayoutParams MATCH_PARENT (-1) and WRAP_CONTENT (-2), so it can
     * travel in the same width and height values.
     */
    public static final int MATCH_SCREEN = -3;

    /**
     * A positive value is an exact pixel size. Zero or negative values other than MATCH_SCREEN are
     * sized from the room next to the anchor in show.
     */
    private int mInputContentWidth = ViewGroup.LayoutParams.WRAP_CONTENT, mInputContentHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * False gives a full-screen window that closes the popup on taps outside the content. True
     * gives a window that wraps the content and closes the popup on ACTION_OUTSIDE.
     */
    private boolean mWatchOutsideTouch = false;

    /**
     * Passed to the window's dimAmount; FLAG_DIM_BEHIND dims what lies behind the popup by this
     * fraction.
     */
    private float mDimAmount = 0.3f;

    protected Context mContext;

    /**
     * Screen coordinates of the anchor. When it is null, show calls initAnchorRect, and
     * calculatePosition then reads it directly.
     */
    protected Rect mAnchorViewRect;

    /**
     * Non-null exactly while the popup is in the window manager, which is what isShown reports.
     */
    private View mPopupContainer;

    private WindowManager mWm;

    private WindowManager.LayoutParams mWParams;

    /**
     * Read again from Utils at every show, so a rotation between shows is picked up.
     */
    private Point mScreenSize;

    public void setHorizontalGravity(ANCHOR_HORIZONTAL_GAVITY mHGravity) {
        this.mHGravity = mHGravity;
    }

    public void setVerticalGravity(ANCHOR_VERTICAL_GAVITY mVGravity) {
        this.mVGravity = mVGravity;
    }

    public void setScreenPaddings(int left, int top, int right, int bottom) {
        this.mSPLeft = left;
        this.mSPTop = top;
        this.mSPRight = right;
        this.mSPBottom = bottom;
    }

    public void setXOffset(int xOffset) {
        this.mXOffset = xOffset;
    }

    public void setYOffset(int yOffset) {
        this.mYOffset = yOffset;
    }

    public void setOffscreenMode(OFFSCREEN_MODE mOffscreenMode) {
        this.mOffscreenMode = mOffscreenMode;
    }

    public boolean ismWatchOutsideTouch() {
        return mWatchOutsideTouch;
    }

    public void setmWatchOutsideTouch(boolean mWantOutsideTouch) {
        this.mWatchOutsideTouch = mWantOutsideTouch;
    }

    public Context getContext() {
        return mContext;
    }

    public WindowPopup(Context context, Rect anchorRectOnScreen) {
        mContext = context;
        mAnchorViewRect = anchorRectOnScreen;
        init();
    }

    private void init() {
    }

    /**
     * Called by show only when the anchor rect is null; a subclass can set mAnchorViewRect here,
     * but with this empty body the anchor stays null.
     */
    protected void initAnchorRect() {
    }

    public Rect getAnchorRect() {
        return mAnchorViewRect;
    }

    /**
     * Bounds relative to the popup container, not the screen; null until a content view is set.
     */
    public Rect getPopupRect() {
        return mContentView == null ? null : new Rect(mContentView.getLeft(),
                mContentView.getTop(), mContentView.getRight(), mContentView.getBottom());
    }

    /**
     * width and height each take a pixel size, WRAP_CONTENT, MATCH_PARENT or MATCH_SCREEN.
     */
    public void setContentView(View view, int width, int height) {
        mContentView = view;
        this.mInputContentWidth = width;
        this.mInputContentHeight = height;
        mFitScreenWidth = (width == MATCH_SCREEN);
        mFitScreenHeight = (height == MATCH_SCREEN);
    }

    /**
     * Sizes come from the view's own layout params. Without them, the view gets WRAP_CONTENT
     * params, and the earlier requested sizes and MATCH_SCREEN flags are left as they were.
     */
    public void setContentView(View view) {
        mContentView = view;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            this.mInputContentWidth = lp.width;
            this.mInputContentHeight = lp.height;
            mFitScreenWidth = (mInputContentWidth == MATCH_SCREEN);
            mFitScreenHeight = (mInputContentHeight == MATCH_SCREEN);
        } else {
            mContentView.setLayoutParams(new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public View getContentView() {
        return mContentView;
    }

    public void setDimAmount(float dimAmount) {
        this.mDimAmount = dimAmount;
    }

    /**
     * Returns the content's top-left corner in screen coordinates. Gravity lines the content's
     * edge up with the same anchor edge, so TOP starts the content at the anchor's top rather than
     * above it. Example for AUTO on a 1080-wide screen with anchor 100..300 and zero paddings: the
     * room left of the right edge is 300 and the room right of the left edge is 980, so x = 100 +
     * mXOffset.
     */
    private Point calculatePosition(int contentWidth, int contentHeight) {
        int x, y;
        if (mFitScreenWidth) {
            x = mSPLeft;
        } else {
            if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.CENTER) {
                // Centers on the anchor's midpoint: anchor 100..300 and content 120 wide give x =
                // 200 - 60 = 140 before the offset.
                x = mAnchorViewRect.left + (mAnchorViewRect.right - mAnchorViewRect.left) / 2
                        - contentWidth / 2;
                x += mXOffset;
            } else if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.RIGHT) {
                x = mAnchorViewRect.right - contentWidth;
                x -= mXOffset;
            } else if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.AUTO) {
                boolean isRightSideBigger = (mAnchorViewRect.right - mSPLeft <= mScreenSize.x
                        - mAnchorViewRect.left - mSPRight);
                if (isRightSideBigger) {
                    x = mAnchorViewRect.left + mXOffset;
                } else {
                    x = mAnchorViewRect.right - contentWidth - mXOffset;
                }
            } else if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.PREFER_LEFT) {
                // Left-aligns when the content fits in the room from the anchor's left edge to the
                // right padding. Otherwise it right-aligns: screen 1080, anchor.left 900 and
                // content 300 leave 180 of room, so x = anchor.right - 300.
                int rightWidth = mScreenSize.x - mAnchorViewRect.left - mXOffset - mSPRight;
                if (rightWidth >= contentWidth) {
                    x = mAnchorViewRect.left + mXOffset;
                } else {
                    x = mAnchorViewRect.right - contentWidth - mXOffset;
                }
            } else if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.PREFER_RIGHT) {
                // Mirror of PREFER_LEFT: right-aligns when the content fits between the left
                // padding and the anchor's right edge, otherwise left-aligns.
                int leftWidth = mAnchorViewRect.right - mXOffset - mSPLeft;
                if (leftWidth >= contentWidth) {
                    x = mAnchorViewRect.right - contentWidth - mXOffset;
                } else {
                    x = mAnchorViewRect.left + mXOffset;
                }
            } else {
                // LEFT lands here along with any unmatched value: the content's left edge meets
                // the anchor's left edge.
                x = mAnchorViewRect.left + mXOffset;
            }
        }

        if (mFitScreenHeight) {
            y = mSPTop;
        } else {
            if (mVGravity == ANCHOR_VERTICAL_GAVITY.CENTER) {
                y = mAnchorViewRect.top + (mAnchorViewRect.bottom - mAnchorViewRect.top) / 2
                        - contentHeight / 2;
                y += mYOffset;
            } else if (mVGravity == ANCHOR_VERTICAL_GAVITY.BOTTOM) {
                // BOTTOM lines up the content's bottom with the anchor's bottom, and the offset
                // moves it upward.
                y = mAnchorViewRect.bottom - contentHeight - mYOffset;
            } else if (mVGravity == ANCHOR_VERTICAL_GAVITY.AUTO) {
                boolean isBelowSideBigger = (mAnchorViewRect.bottom - mSPTop <= mScreenSize.y
                        - mAnchorViewRect.top - mSPBottom);
                if (isBelowSideBigger) {
                    y = mAnchorViewRect.top + mYOffset;
                } else {
                    y = mAnchorViewRect.bottom - contentHeight - mYOffset;
                }
            } else if (mVGravity == ANCHOR_VERTICAL_GAVITY.PREFER_TOP) {
                int belowHeight = mScreenSize.y - mAnchorViewRect.top - mYOffset - mSPBottom;
                if (contentHeight <= belowHeight) {
                    y = mAnchorViewRect.top + mYOffset;
                } else {
                    y = mAnchorViewRect.bottom - contentHeight - mYOffset;
                }
            } else if (mVGravity == ANCHOR_VERTICAL_GAVITY.PREFER_BOTTOM) {
                int aboveHeight = mAnchorViewRect.bottom - mYOffset - mSPTop;
                if (contentHeight <= aboveHeight) {
                    y = mAnchorViewRect.bottom - contentHeight - mYOffset;
                } else {
                    y = mAnchorViewRect.top + mYOffset;
                }
            } else {
                y = mAnchorViewRect.top + mYOffset;
            }
        }
        // Clamps the content into the padded screen; CLIP_OUTSIDE leaves it where it is. Example:
        // screen 1080, content 300, x 900 would end at 1200, so x becomes 780. The left and top
        // checks run first, so content wider than the padded span keeps its start at the padding.
        if (mOffscreenMode == OFFSCREEN_MODE.FIT_INSIDE) {
            if (x < mSPLeft) {
                x = mSPLeft;
            } else if (x + contentWidth > mScreenSize.x - mSPRight) {
                x = mScreenSize.x - mSPRight - contentWidth;
            }
            if (y < mSPTop) {
                y = mSPTop;
            } else if (y + contentHeight > mScreenSize.y - mSPBottom) {
                y = mScreenSize.y - mSPBottom - contentHeight;
            }
        }
        return new Point(x, y);
    }

    /**
     * Called just before the window is added, after all defaults are set, so whatever a subclass
     * changes here wins.
     */
    protected void overrideWindowParams(WindowManager wm,
                                        android.view.WindowManager.LayoutParams wmlp) {
        // Intentionally left blank
    }

    /**
     * Any popup already showing is removed first without onHide. With no content view, only onHide
     * fires and nothing is shown. Otherwise the content is measured, positioned, wrapped in a new
     * container and added as a window.
     */
    @SuppressLint("NewApi")
    public void show() {
        if (mAnchorViewRect == null) {
            initAnchorRect();
        }
        if (isShown()) {
            hide(false);
        }
        if (mContentView == null) {
            if (mPopupListener != null) {
                mPopupListener.onHide(this);
            }
        } else {
            // Get screen data
            mScreenSize = Utils.getScreenSize(mContext);
            Point screen = mScreenSize;
            int wspec, hspec;

            // Measure content view dimensions
            int inputWidth = mInputContentWidth;
            int inputHeight = mInputContentHeight;

            // For WRAP_CONTENT or MATCH_PARENT, the width limit is the room on the gravity's side:
            // RIGHT from the left padding to anchor.right, CENTER the whole padded width, LEFT
            // from anchor.left to the right padding, and otherwise the larger of the two. Example:
            // screen 1080, anchor 100..300, zero paddings, AUTO gives max(300, 980) = 980, less
            // mXOffset.
            if (inputWidth <= 0 && !mFitScreenWidth) { // Where Android wrap
                // content
                int mw;
                if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.RIGHT) {
                    mw = mAnchorViewRect.right - mSPLeft;
                } else if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.CENTER) {
                    mw = screen.x - mSPLeft - mSPRight;
                } else if (mHGravity == ANCHOR_HORIZONTAL_GAVITY.LEFT) {
                    mw = screen.x - mAnchorViewRect.left - mSPRight;
                } else {
                    mw = Math.max(mAnchorViewRect.right - mSPLeft, screen.x - mAnchorViewRect.left
                            - mSPRight);
                }
                mw -= mXOffset;

                // UNSPECIFIED lets WRAP_CONTENT content measure to its natural size, even past mw;
                // MATCH_PARENT is forced to exactly mw.
                if (inputWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    wspec = View.MeasureSpec.makeMeasureSpec(mw, View.MeasureSpec.UNSPECIFIED);
                } else {
                    wspec = View.MeasureSpec.makeMeasureSpec(mw, View.MeasureSpec.EXACTLY);
                }
            } else if (!mFitScreenWidth) {
                wspec = View.MeasureSpec.makeMeasureSpec(inputWidth, View.MeasureSpec.EXACTLY);
            } else {
                wspec = View.MeasureSpec.makeMeasureSpec(screen.x - mSPLeft - mSPRight,
                        View.MeasureSpec.EXACTLY);
            }

            // Same height rules as the width above, using the top and bottom paddings, mVGravity
            // and mYOffset.
            if (inputHeight <= 0 && !mFitScreenHeight) { // Where Android wrap
                // content
                int mh;
                if (mVGravity == ANCHOR_VERTICAL_GAVITY.BOTTOM) {
                    mh = mAnchorViewRect.bottom - mSPTop;
                } else if (mVGravity == ANCHOR_VERTICAL_GAVITY.CENTER) {
                    mh = screen.y - mSPTop - mSPBottom;
                } else if (mVGravity == ANCHOR_VERTICAL_GAVITY.TOP) {
                    mh = screen.y - mAnchorViewRect.top - mSPBottom;
                } else {
                    mh = Math.max(mAnchorViewRect.bottom - mSPTop, screen.y - mAnchorViewRect.top
                            - mSPBottom);
                }
                mh -= mYOffset;

                if (inputHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    hspec = View.MeasureSpec.makeMeasureSpec(mh, View.MeasureSpec.UNSPECIFIED);
                } else {
                    hspec = View.MeasureSpec.makeMeasureSpec(mh, View.MeasureSpec.EXACTLY);
                }
            } else if (!mFitScreenHeight) {
                hspec = View.MeasureSpec.makeMeasureSpec(inputHeight, View.MeasureSpec.EXACTLY);
            } else {
                hspec = View.MeasureSpec.makeMeasureSpec(screen.y - mSPTop - mSPBottom,
                        View.MeasureSpec.EXACTLY);
            }
            // Measuring comes before positioning because calculatePosition and the content's
            // FrameLayout params both use the measured size.
            mContentView.measure(wspec, hspec);

            // Prepare window manager
            if (mWm == null) {
                mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            }
            // Prepare popup view
            int contentWidth = mContentView.getMeasuredWidth();
            int contentHeight = mContentView.getMeasuredHeight();

            // A new container is made on each show; the one from any earlier show has already been
            // removed by hide.
            PopupViewContainer container = new PopupViewContainer(mContext);
            mPopupContainer = container;

            // A view can have only one parent, so the content is detached from any earlier
            // container before it is added to this one.
            ViewGroup oldParent = (ViewGroup) mContentView.getParent();
            if (oldParent != null) {
                oldParent.removeView(mContentView);
            }

            Point position = calculatePosition(contentWidth, contentHeight);
            FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(contentWidth, contentHeight);
            // In full-screen mode the position becomes margins inside the screen-sized container.
            // In watch mode the window itself is moved below.
            if (!mWatchOutsideTouch) { // Interface-touch
                fllp.topMargin += position.y;
                fllp.leftMargin += position.x;
            }

            container.addView(mContentView, fllp);

            // Do not watch outside taps
            int w = mScreenSize.x;
            int h = mScreenSize.y;
            if (mWatchOutsideTouch) {
                w = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                h = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            mWParams = new WindowManager.LayoutParams(
                    w,
                    h,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);

            if (mWatchOutsideTouch) {
                // With FLAG_NOT_FOCUSABLE the window gets no key events, so the back-key handling
                // in the container does not apply in this mode.
                mWParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                mWParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }

            // LEFT|TOP gravity makes x and y offsets from the screen's top-left corner, the same
            // origin calculatePosition uses.
            mWParams.gravity = Gravity.LEFT | Gravity.TOP;
            mWParams.dimAmount = this.mDimAmount;
            mWParams.x = 0;
            mWParams.y = 0;

            if (mWatchOutsideTouch) {
                mWParams.x = position.x;
                mWParams.y = position.y;
            }

            overrideWindowParams(mWm, mWParams);

            mWm.addView(container, mWParams);

            // Bring to front
            container.bringToFront();

            // The listener is read at show time, so one set later gets no onShow for this show.
            // onShow fires on the content's first layout change, and the listener then removes
            // itself so it fires once per show.
            if (mPopupListener != null) {
                mContentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        mPopupListener.onShow(WindowPopup.this);
                        mContentView.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    /**
     * Does nothing when not shown. show passes false so that replacing a visible popup does not
     * report a hide.
     */
    private void hide(boolean callOnHideEvent) {
        if (mPopupContainer != null) {
            mWm.removeView(mPopupContainer);
            mPopupContainer = null;
            if (callOnHideEvent) {
                if (mPopupListener != null) {
                    mPopupListener.onHide(this);
                }
            }
        }
    }

    public void hide() {
        hide(true);
    }

    public boolean isShown() {
        return mPopupContainer != null;
    }

    /**
     * Gets every touch to the container first; returning true consumes it, which also skips the
     * outside-tap check in onTouchEvent.
     */
    public void setTouchInterceptor(View.OnTouchListener l) {
        mTouchListener = l;
    }

    View.OnTouchListener mTouchListener;

    /**
     * Root view of the popup window; it holds the content and turns back keys and outside taps
     * into hide calls.
     */
    private class PopupViewContainer extends FrameLayout {

        public PopupViewContainer(Context context) {
            super(context);
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean result = true;
            // The popup hides only on a back key up whose down was tracked and not
            // canceled, so a stray up or long-press repeat does not close it.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state == null) {
                    // With no dispatcher state the key cannot be tracked, so the back key goes
                    // through normal dispatch.
                    result = super.dispatchKeyEvent(event);
                } else {
                    // A tracked first back down keeps result true, so the down is consumed here.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
                        state = getKeyDispatcherState();
                        if (state != null) {
                            state.startTracking(event, this);
                        }
                    } else if ((event.getAction() == KeyEvent.ACTION_UP)) {
                        state = getKeyDispatcherState();
                        if ((state != null) && (state.isTracking(event)) && (!event.isCanceled())) {
                            hide();
                            result = true;
                        } else {
                            result = super.dispatchKeyEvent(event);
                        }
                    } else {
                        result = super.dispatchKeyEvent(event);
                    }
                }
            } else {
                result = super.dispatchKeyEvent(event);
            }

            return result;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (mTouchListener != null && mTouchListener.onTouch(this, ev)) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Reached only when neither the interceptor nor the content consumed the touch. Down
            // and outside events return true whether or not they hide the popup.
            boolean result = true;
            // The touch, in this container's coordinates, is compared with the content's container
            // coordinates, wherever the window sits.
            if (event.getAction() == MotionEvent.ACTION_DOWN) { // We receive the first touch if the user touch outside this view
                int rx = (int) event.getX();
                int ry = (int) event.getY();

                // Get popup content view rect
                Rect popupRect = new Rect(mContentView.getLeft(), mContentView.getTop(), mContentView.getRight(),
                        mContentView.getBottom());

                if (!popupRect.contains(rx, ry)) {
                    hide();
                }
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                hide();
            } else {
                result = super.onTouchEvent(event);
            }
            return result;
        }

        /**
         * Events go out through the content view so they report the content rather than the bare
         * container.
         */
        @Override
        public void sendAccessibilityEvent(int eventType) {
            if (mContentView != null) {
                mContentView.sendAccessibilityEvent(eventType);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }
    }

    PopupListener mPopupListener;

    public void setPopupListener(PopupListener l) {
        mPopupListener = l;
    }

    /**
     * onShow comes once per show after the content's first layout. onHide comes on hide(), on a
     * back key or outside tap, and when show is called with no content view.
     */
    public static interface PopupListener {

        void onShow(WindowPopup popup);

        void onHide(WindowPopup popup);
    }
}
