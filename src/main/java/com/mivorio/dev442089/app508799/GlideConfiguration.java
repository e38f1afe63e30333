package com.mivorio.dev442089.app508799;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images decode at full 32-bit colour, using more memory per image than the default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
