/*
 * Lets Glide generate the GlideApp API used to load images.
 */
package com.welrarel.androiddialer;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
}
