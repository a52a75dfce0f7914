package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.ralvaza.kamapp.models.Message;

import java.io.File;
import java.util.Locale;

/**
 * Image loading through Glide. The boolean of setImage and setFileImage asks for a cross-fade
 * when the image arrives; false shows it at once. A progress bar given is shown while loading and
 * hidden when the load ends either way; a placeholder id of 0 or less means none.
 */
public class UtilsImage {

    public interface FullImageLoadListener {
        /**
         * Path of the downloaded file, or null when the download failed.
         */
        void onLoad(String path);
    }

    public static void setImage(String url, ImageView imageView, boolean animate) {
        setImage(url, imageView, animate, null, null, 0);
    }

    public static void setImage(String url, ImageView imageView, boolean animate, ProgressBar progressBar) {
        setImage(url, imageView, animate, progressBar, null, 0);
    }

    public static void setImage(String url, ImageView imageView, boolean animate, ProgressBar progressBar, RequestListener<Drawable> listener) {
        setImage(url, imageView, animate, progressBar, listener, 0);
    }

    /**
     * An empty url shows the placeholder (if any) without a request.
     */
    public static void setImage(String url, ImageView imageView, boolean animate, ProgressBar progressBar, RequestListener<Drawable> listener, int placeholder) {
        if (TextUtils.isEmpty(url)) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (placeholder > 0) imageView.setImageResource(placeholder);
            return;
        }
        load(Glide.with(imageView).load(url), imageView, animate, progressBar, listener, placeholder);
    }

    public static void setFileImage(File file, ImageView imageView, RequestListener<Drawable> listener) {
        setFileImage(file, imageView, true, listener);
    }

    public static void setFileImage(File file, ImageView imageView, boolean animate, RequestListener<Drawable> listener) {
        load(Glide.with(imageView).load(file), imageView, animate, null, listener, 0);
    }

    private static void load(RequestBuilder<Drawable> request, ImageView imageView, boolean animate, ProgressBar progressBar,
                             RequestListener<Drawable> listener, int placeholder) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (placeholder > 0) request = request.placeholder(placeholder).error(placeholder);
        request = animate ? request.transition(DrawableTransitionOptions.withCrossFade()) : request.dontAnimate();
        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                return listener != null && listener.onLoadFailed(e, model, target, isFirstResource);
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                return listener != null && listener.onResourceReady(resource, model, target, dataSource, isFirstResource);
            }
        }).into(imageView);
    }

    /**
     * Chat cell image: the local file when the message has one on disk, else its thumb from the
     * server, else its file.
     */
    public static void setAdapterImage(Message message, ImageView imageView, ProgressBar progressBar) {
        if (!TextUtils.isEmpty(message.localPath) && new File(message.localPath).exists()) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            setFileImage(new File(message.localPath), imageView, null);
        } else if (message.file != null && message.file.thumb != null) {
            setImage(Utils.getFileUrlFromId(message.file.thumb.id), imageView, true, progressBar);
        } else if (message.file != null && message.file.file != null) {
            setImage(Utils.getFileUrlFromId(message.file.file.id), imageView, true, progressBar);
        } else {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            Glide.with(imageView).clear(imageView);
        }
    }

    /**
     * Video cell: the local thumbnail when there is one on disk, else the thumb from the server.
     */
    public static void setAdapterVideoThumb(Message message, ImageView imageView) {
        if (!TextUtils.isEmpty(message.localThumbPath) && new File(message.localThumbPath).exists()) {
            setFileImage(new File(message.localThumbPath), imageView, null);
        } else if (message.file != null && message.file.thumb != null) {
            setImage(Utils.getFileUrlFromId(message.file.thumb.id), imageView, true);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Downloads the message's full image file, shows it, and reports the downloaded file's path
     * (null on failure).
     */
    public static void setFullImage(Message message, ImageView imageView, ProgressBar progressBar, RequestListener<Drawable> listener,
                                    FullImageLoadListener loadListener) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        Glide.with(imageView).asFile().load(Utils.getFileUrlFromId(message.file.file.id)).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                load(Glide.with(imageView).load(resource), imageView, true, progressBar, listener, 0);
                if (loadListener != null) loadListener.onLoad(resource.getPath());
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (loadListener != null) loadListener.onLoad(null);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Static map picture around the point, with a marker on it.
     */
    public static String getMapUrl(double lat, double lng) {
        return String.format(Locale.US, "https://maps.googleapis.com/maps/api/staticmap?center=%1$f,%2$f&zoom=15&size=600x300&markers=%1$f,%2$f", lat, lng);
    }

    /**
     * Lets the media scanner index the file, so galleries list it.
     */
    public static void galleryAddFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
