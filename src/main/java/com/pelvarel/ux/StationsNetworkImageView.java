package com.pelvarel.ux;

import android.content.Context;
import android.os.Build;
import android.support.v7.cr;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.app.R;

/**
 * Volley image view that uses a generic icon as its default and error image. After a successful
 * load it resizes its own layout params to a 16:9 box.
 */
public class StationsNetworkImageView extends NetworkImageView {

	// NetworkImageView keeps these private, so this class keeps its own copies for its own loading.
	protected String mUrl;
	protected int mDefaultImageId;
	protected int mErrorImageId;
	protected ImageLoader mImageLoader;
	protected ImageContainer mImageContainer;
	
	public StationsNetworkImageView(Context context) {
		super(context, null);
		// Use a nice default
        final int placeholder = R.drawable.generic_icon_trans;
        setDefaultImageResId(placeholder);
        setErrorImageResId(placeholder);
	}
	
	public StationsNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		final int placeholder = R.drawable.generic_icon_trans;
        setDefaultImageResId(placeholder);
        setErrorImageResId(placeholder);
	}
	
	public StationsNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Use a nice default
        final int placeholder = R.drawable.generic_icon_trans;
        setDefaultImageResId(placeholder);
        setErrorImageResId(placeholder);
	}
	
	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		loadImageIfNecessary(false);
	}

	@Override
	public void setDefaultImageResId(int defaultImage) {
		super.setDefaultImageResId(defaultImage);
		mDefaultImageId = defaultImage;
	}

	@Override
	public void setErrorImageResId(int errorImage) {
		super.setErrorImageResId(errorImage);
		mErrorImageId = errorImage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// NetworkImageView's own onLayout would load from its private fields, which stay empty.
		loadImageIfNecessary(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			setImageBitmap(null);
			mImageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	protected void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        boolean wrapWidth = false;
        boolean wrapHeight = false;
        if (getLayoutParams() != null && getLayoutParams().height == LayoutParams.WRAP_CONTENT && getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
        	wrapWidth = true;
        	wrapHeight = true;
        }

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        // Loading waits only when both dimensions are 0; a view with one known dimension still
        // loads.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }
        
        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setImageBitmap(null);
            return;
        }
        
        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                setImageBitmap(null);
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        mImageContainer = mImageLoader.get(mUrl,
                new ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mErrorImageId != 0) {
                            setImageResource(mErrorImageId);
                        }
                    }

                    @Override
                    public void onResponse(final ImageContainer response, boolean isImmediate) {
                        // If this was an immediate response that was delivered inside of a layout
                        // pass do not set the image immediately as it will trigger a requestLayout
                        // inside of a layout. Instead, defer setting the image by posting back to
                        // the main thread.
                        if (isImmediate && isInLayoutPass) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-entering with isImmediate false takes the normal path
                                    // below once the layout pass has finished.
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        // Each branch below calls setLayoutParams, which requests a new layout.
                        // That is why immediate responses inside a layout pass are posted above.
                        if (response.getBitmap() != null) {
                        	DisplayMetrics metrics = getResources().getDisplayMetrics();
                        	setImageBitmap(response.getBitmap());
                        	if (!cr.a().n()) {
                        		// SDK 11 and above size the box from the view's own current
                        		// dimensions.
                        		if (Build.VERSION.SDK_INT > 10) {
                        			if (cr.a().ae()) {
                        				ViewGroup.LayoutParams lp = getLayoutParams();
                        				// Width follows height at 16:9, e.g. height 270 gives
                        				// width (int)(270 * 1.7777777778) = 480.
                        				lp.width = (int) (getHeight() * 1.7777777778);
                        				setLayoutParams(lp);
                        			}
                        			else {
                        				ViewGroup.LayoutParams lp = getLayoutParams();
                        				// Height follows width at 9:16, e.g. width 480 gives
                        				// height 270. The current width is used, so a view not yet
                        				// laid out gets height 0.
                        				lp.height = (int) (getWidth() * (9.0/16.0));
                        				setLayoutParams(lp);
                        			}
                        		}
                        		else {
                        			//Lower APIs, make a full screen width view
	                        		ViewGroup.LayoutParams lp = getLayoutParams();
	                        		lp.width = metrics.widthPixels;
	                        		// Sized from the display rather than the parent, e.g. 720 px
	                        		// wide gives height (int)(720 * 0.5625) = 405.
	                        		lp.height = (int) (metrics.widthPixels * (9.0/16.0));
	        	                	setLayoutParams(lp);
                        			// FIT_XY stretches the bitmap to fill that fixed box.
                        			setScaleType(ScaleType.FIT_XY);
                        		}
                        	}
                        	else {
                        		ViewGroup.LayoutParams lp = getLayoutParams();
                        		lp.height = (int) (getWidth() * (9.0/16.0));
	                        	setLayoutParams(lp);
                        	}
                        } else if (mDefaultImageId != 0) {
                            setImageResource(mDefaultImageId);
                        }
                    }
                });
    }

}
