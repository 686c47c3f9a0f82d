/*
 * Passes the context and both timeouts unchanged to Universal Image Loader's BaseImageDownloader
 * and adds no behaviour of its own.
 */
package com.garsano.themagicturnfree.data;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * Image downloader of the ads, with the connect and read timeouts given in milliseconds.
 */
public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }
}
