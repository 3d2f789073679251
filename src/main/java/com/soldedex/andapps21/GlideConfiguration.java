package com.soldedex.andapps21;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Prefers ARGB_8888 decoding: four bytes per pixel, with alpha kept.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
