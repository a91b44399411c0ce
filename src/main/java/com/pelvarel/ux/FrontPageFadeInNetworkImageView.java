package com.pelvarel.ux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.pelvarel.app.R;

/**
 * Front-page variant that uses the header background as its placeholder and error image, and fades
 * network-loaded bitmaps in from that placeholder. Unlike StationsNetworkImageView, it never
 * resizes its layout params after a load.
 */
public class FrontPageFadeInNetworkImageView extends StationsNetworkImageView {
    
    /**
     * Static, so the first instance loads it, and every transition draws its own copy built from
     * this Drawable's shared constant state.
     */
    private static Drawable placeholderDrawable = null;

	public FrontPageFadeInNetworkImageView(Context context) {
		super(context);
		applyDefaultImages();
	}
    
    public FrontPageFadeInNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyDefaultImages();
	}
    
    public FrontPageFadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyDefaultImages();
	}
    
    private void applyDefaultImages() {
        final int placeholder = R.drawable.header_bg;
        // These replace the generic icon placeholders set by the superclass constructor, which
        // runs first.
        setDefaultImageResId(placeholder);
        setErrorImageResId(placeholder);
        if (placeholderDrawable == null) {
            placeholderDrawable = getResources().getDrawable(placeholder);
        }
    }
    
    @Override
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
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        // A bitmap delivered immediately from cache is shown at once, and one
                        // arriving later fades in from the placeholder over 300 ms. A cache hit
                        // during a layout pass is reposted with isImmediate false, so it fades
                        // too.
                        if (response.getBitmap() != null) {
                        	if (isImmediate) {
                        		setImageBitmap(response.getBitmap());
                        	}
                        	else {
                        		setImageBitmapWithTransitionFromPlaceholder(response.getBitmap());
                        	}
                        } else if (mDefaultImageId != 0) {
                            // Reached when the response carries no bitmap.
                            setImageResource(mDefaultImageId);
                        }
                    }
                });
    }
    
    /**
     * Every constructor sets placeholderDrawable before any instance exists, so it is non-null
     * here.
     */
    public void setImageBitmapWithTransitionFromPlaceholder(Bitmap bitmap) {
        TransitionDrawable td =
                new TransitionDrawable(new Drawable[] {
                placeholderDrawable.getConstantState().newDrawable(getResources()),
                new BitmapDrawable(getResources(), bitmap)
                });
        setImageDrawable(td);
        td.startTransition(300);
    }
}
