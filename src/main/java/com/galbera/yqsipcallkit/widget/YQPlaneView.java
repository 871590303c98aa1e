/*
 * Hosts up to two capture views: a remote one sized to fill this view and a local one that either
 * fills it, when only local video is wanted, or sits as a fixed-size tile in the bottom-right
 * corner on top of the remote view. Which children exist is fixed in the constructor by the
 * isOnlyLocal and isOnlyRemote attributes. onMeasure forces each child to its target size and
 * onLayout places it; setLocalSize changes the tile size and asks for a new pass.
 */
package com.galbera.yqsipcallkit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.galbera.yqsipcallkit.R;

import org.linphone.mediastream.video.capture.CaptureTextureView;

public class YQPlaneView extends ViewGroup {

    /**
     * Either child can be null: remote when only local is wanted, local when only remote is.
     */
    protected CaptureTextureView remoteTextureView;
    protected CaptureTextureView localTextureView;
    protected boolean isOnlyLocal = false;
    protected boolean isOnlyRemote = false;
    private int mWidth;
    private int mHeight;
    /**
     * Default tile size in pixels, used for the local view unless it fills the whole view.
     */
    private int localWidth = 360;
    private int localHeight = 640;

    public YQPlaneView(Context context) {
        this(context, null);
    }

    public YQPlaneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("CustomViewStyleable")
    public YQPlaneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.YQPlaneView);
            isOnlyLocal = typedArray.getBoolean(R.styleable.YQPlaneView_isOnlyLocal, false);
            isOnlyRemote = typedArray.getBoolean(R.styleable.YQPlaneView_isOnlyRemote, false);
            // Both flags together would leave no valid layout, so construction fails.
            if (isOnlyLocal && isOnlyRemote) {
                throw new RuntimeException("我不知道你几个意思，又想只支持本地还又想只支持远程");
            }
            typedArray.recycle();
        }
        // Views made in code get no attrs, so their belong stays 0 until set below.
        if (isOnlyLocal) {
            localTextureView = new YQCaptureTextureView(context);
        } else if (isOnlyRemote) {
            remoteTextureView = new YQCaptureTextureView(context);
        } else {
            remoteTextureView = new YQCaptureTextureView(context);
            localTextureView = new YQCaptureTextureView(context);
        }
        // Marks the local child so its isLocal returns true; the remote child stays at 0, which
        // also reads as not local.
        if (localTextureView != null) {
            ((YQCaptureTextureView) localTextureView).belong = 1;
        }
        // Remote is added first so the local tile, added later, draws over it.
        if (remoteTextureView != null) {
            LayoutParams remoteParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(remoteTextureView, remoteParams);
        }
        if (localTextureView != null) {
            LayoutParams localParams;
            if (isOnlyLocal) {
                localParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else {
                localParams = new LayoutParams(localWidth, localHeight);
            }
            addView(localTextureView, localParams);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize takes the spec size for EXACTLY and AT_MOST, and the suggested minimum
        // for UNSPECIFIED.
        mWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        mHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (remoteTextureView != null) {
            // Each child's params are set to an exact pixel size first, so measureChild hands it
            // an EXACTLY spec of that size; the pixel counts passed in the parent-spec slots are
            // not used in that case.
            remoteTextureView.getLayoutParams().width = mWidth;
            remoteTextureView.getLayoutParams().height = mHeight;
            measureChild(remoteTextureView, mWidth, mHeight);
        }
        if (localTextureView != null) {
            if (isOnlyLocal) {
                localTextureView.getLayoutParams().width = mWidth;
                localTextureView.getLayoutParams().height = mHeight;
                measureChild(localTextureView, mWidth, mHeight);
            } else {
                // The tile keeps its fixed size whatever the parent's size, so a tile bigger than
                // the view extends past its left and top edges.
                localTextureView.getLayoutParams().width = localWidth;
                localTextureView.getLayoutParams().height = localHeight;
                measureChild(localTextureView, localWidth, localHeight);
            }
        }
    }

    /**
     * Returns null when isOnlyRemote is set.
     */
    public CaptureTextureView getLocalTextureView() {
        return localTextureView;
    }

    /**
     * Returns null when isOnlyLocal is set.
     */
    public CaptureTextureView getRemoteTextureView() {
        return remoteTextureView;
    }

    public boolean isOnlyRemote() {
        return isOnlyRemote;
    }

    public boolean isOnlyLocal() {
        return isOnlyLocal;
    }

    /**
     * In only-local mode onMeasure still sets the local view to full size, so the stored size
     * matters only when the tile is shown.
     */
    public void setLocalSize(int width, int height) {
        localWidth = width;
        localHeight = height;
        if (localTextureView != null) {
            LayoutParams localParams = localTextureView.getLayoutParams();
            localParams.width = localWidth;
            localParams.height = localHeight;
        }
        // Asks for a new measure and layout pass, which applies the new size.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each mode places only the children it created; in the two single modes the lone child
        // starts at the top-left corner.
        if (isOnlyRemote) {
            if (remoteTextureView != null) {
                remoteTextureView.layout(0, 0, remoteTextureView.getMeasuredWidth(), remoteTextureView.getMeasuredHeight());
            }
        } else if (isOnlyLocal) {
            if (localTextureView != null) {
                localTextureView.layout(0, 0, localTextureView.getMeasuredWidth(), localTextureView.getMeasuredHeight());
            }
        } else {
            if (remoteTextureView != null) {
                remoteTextureView.layout(0, 0, remoteTextureView.getMeasuredWidth(), remoteTextureView.getMeasuredHeight());
            }
            // Example: with l=0, t=0, r=1080, b=1920 and a 360x640 tile, the tile spans x 720 to
            // 1080 and y 1280 to 1920.
            if (localTextureView != null) {
                // Placed against the bottom-right edge. r and b are parent coordinates, so they are
                // taken relative to this view's own l and t.
                localTextureView.layout(r - l - localTextureView.getMeasuredWidth(), b - t - localTextureView.getMeasuredHeight(), r - l, b - t);
            }
        }
    }
}
