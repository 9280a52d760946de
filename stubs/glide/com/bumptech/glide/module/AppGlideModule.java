package com.bumptech.glide.module;

/**
 * Stand-in for Glide's AppGlideModule (Glide is served only as an AAR whose androidx dependencies are
 * not served). An application's module extends it to keep the default configuration.
 */
public abstract class AppGlideModule {
}
