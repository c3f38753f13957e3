/*
 * Shows a program's main image in an ImageView, from a bundled drawable resource, a URL or a file
 * path. The seven-argument setMainImage picks a local or remote source and falls back to the
 * remote one when the local one is skipped or fails. The five-argument overload classifies the
 * string and either sets a resource drawable or hands the string to one of two Glide loaders.
 * loadMainImageGlide loads into the view asynchronously, while loadMainImageGlideSynchronous
 * blocks: it tries a cache-only read, then a network load on a worker thread awaited for up to 100
 * ms, and otherwise shows the placeholder.
 */
package com.aldeto.androidtv.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.BaseModel;

public class ImageUtils {

    /**
     * localImage is tried only when preferredImageResource is null or "local". The fallback is
     * used when localImage is null, the type differs, or the first attempt returns false. Both
     * calls pass false for isDemo, so URLs go through loadMainImageGlideSynchronous.
     */
    public static void setMainImage(String localImage, String remoteImage, String preferredImageResource, BaseModel baseModel, ImageView imageView, Context context, boolean isDemo) {
        // Example: localImage "channel_logo" with preferredImageResource "local" runs the inner
        // call; if no resource matches, it returns false and remoteImage, when non-null, is tried.
        // With "remote" the local call is skipped entirely. The result of the remote call is not
        // used.
        if (!(localImage != null && ((preferredImageResource == null || preferredImageResource.equals("local"))
                && ImageUtils.setMainImage(localImage, baseModel, imageView, context, false))) &&
                (remoteImage != null)) {
            ImageUtils.setMainImage(remoteImage, baseModel, imageView, context, false);
        }
    }

    public static boolean setMainImage(String image, BaseModel program, ImageView imageView, Context context, boolean isDemo) {

        // program must be non-null; its placeholder name is resolved to a resource only in the
        // Glide loaders, not for local resources.
        String placeholderName = program.getThumbnailPlaceHolder();
        int imageResourceId = 0;

        // Set before any branch, so the view keeps FIT_CENTER even when this method returns false.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        //local image resource
        if (!image.toLowerCase().contains("http") && !image.startsWith("/")) {

            imageResourceId = Utils.getImageResourceIdentifier(image);

            // An id of 0 or below means no resource matched; returning false lets the
            // seven-argument overload fall back to the remote image.
            if (imageResourceId > 0) {
                try {
                    imageView.setImageDrawable(Utils.getImageDrawable(imageResourceId));
                } catch ( Exception ex) {
                    ex.printStackTrace();
                    // A failure to get or set the drawable is also reported as false, which
                    // triggers the same fallback.
                    return false;

                }
            } else {
                return false;
            }
        }
        //image is url or file path
        else {
                        // If MainFragment has no instance or no activity, nothing is loaded, yet
                        // the method still returns true, so the caller does not try the remote
                        // image.
                        if (MainFragment.getInstance() != null && MainFragment.getInstance().getActivity() != null) {
                if (Utils.isDirectToTV(MainFragment.getInstance().getActivity()) && isDemo) {
                    loadMainImageGlide(image, placeholderName,imageView,context);
                } else {
                    loadMainImageGlideSynchronous(image,placeholderName,imageView,context);
                }
            }

        }
        return true;
    }
    public static void loadMainImageGlide(String image, String placeholderName,ImageView imageView, Context context){


        int thumbnail_image_placeholder_id;
        // A null name uses the general TV logo; a name with no matching resource gives an id that
        // the synchronous loader treats as "no image".
        if (placeholderName != null) {
            thumbnail_image_placeholder_id = Utils.getImageResourceIdentifier(placeholderName);
        } else {
            thumbnail_image_placeholder_id = R.drawable.general_tv_logo;

        }

        // The ".mp4" suffix check is case-sensitive, so "clip.MP4" takes the image branch with
        // fitCenter rather than centerCrop.
        if (image.endsWith(".mp4")) {
            //VIDEO
            Glide.with(context)
                    .load(image)
                    .placeholder(thumbnail_image_placeholder_id)
                    .override(200, 200)
                    .centerCrop()
                    .error(thumbnail_image_placeholder_id)
                    .into(imageView);
        } else {
            //IMAGE
            Glide.with(context)
                    .load(image)
                    .placeholder(thumbnail_image_placeholder_id)
                    .override(200, 200)
                    .fitCenter()
                    .error(thumbnail_image_placeholder_id)
                    .into(imageView);
        }
    }
    public static void loadMainImageGlideSynchronous(String image, String placeholderName,ImageView imageView, Context context){


        int thumbnail_image_placeholder_id;
        if (placeholderName != null) {
            thumbnail_image_placeholder_id = Utils.getImageResourceIdentifier(placeholderName);
        } else {
            thumbnail_image_placeholder_id = R.drawable.general_tv_logo;

        }
        // A one-element array lets the anonymous Runnable below write the result, since captured
        // locals must be effectively final.
        Drawable []drawable={null};
        // submit().get() blocks the calling thread; with onlyRetrieveFromCache a cache miss ends
        // in an exception that is ignored here, which leaves drawable[0] null.
        try {
            if (image.endsWith(".mp4")) {
                //VIDEO
                drawable[0]  = Glide.with(context)
                        .load(image)
                        .placeholder(thumbnail_image_placeholder_id)
                        .override(200, 200)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .onlyRetrieveFromCache(true)
                        .error(thumbnail_image_placeholder_id)
                        .submit().get();
            } else {
                //IMAGE
                drawable[0] = Glide.with(context)
                        .load(image)
                        .placeholder(thumbnail_image_placeholder_id)
                        .override(200, 200)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .onlyRetrieveFromCache(true)
                        .error(thumbnail_image_placeholder_id)
                        .submit().get();
            }

        }
        catch (Exception ignore){

        }
        // Not cached yet: load it on a background thread and wait briefly for the result
        if (drawable[0]==null) {
            // The second attempt may fetch from the source, so it runs on a worker thread at
            // background priority instead of the caller's thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        if (image.endsWith(".mp4")) {
                            //VIDEO
                            drawable[0] = Glide.with(context)
                                    .load(image)
                                    .placeholder(thumbnail_image_placeholder_id)
                                    .override(200, 200)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .error(thumbnail_image_placeholder_id)
                                    .submit().get();
                        } else {
                            //IMAGE
                            drawable[0] = Glide.with(context)
                                    .load(image)
                                    .placeholder(thumbnail_image_placeholder_id)
                                    .override(200, 200)
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .error(thumbnail_image_placeholder_id)
                                    .submit().get();
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, "load-glide-image-thread");
            thread.start();
            try {
                // Waits at most 100 ms; if the worker has not finished, drawable[0] is still null
                // and the placeholder is shown, and a result that arrives later is stored in the
                // array but not shown by this call.
                thread.join(100);
            } catch (InterruptedException e) {
            }
        }
        if (drawable[0]!=null) {
            imageView.setImageDrawable(drawable[0]);
        }
        else {
            // A placeholder name with no resource (id 0) leaves the view without an image.
            imageView.setImageDrawable(thumbnail_image_placeholder_id != 0 ? context.getDrawable(thumbnail_image_placeholder_id) : null);
        }

    }
}
