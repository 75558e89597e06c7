package com.braromex.moviesmaker.util;

import android.os.Environment;

import java.io.File;

/**
 * Values shared by the screens.
 */
public class MyConstants {

    /**
     * The app's folder under the public Movies directory; every tool writes its result here.
     */
    public static final String VIDEO_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            + File.separator + "MoviesMaker";
}
