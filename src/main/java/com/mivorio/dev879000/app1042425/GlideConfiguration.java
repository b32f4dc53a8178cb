package com.mivorio.dev879000.app1042425;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Makes Glide prefer 32-bit ARGB_8888 decoding.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
