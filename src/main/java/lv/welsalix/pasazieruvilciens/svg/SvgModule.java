package lv.welsalix.pasazieruvilciens.svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * Lets Glide load SVGs as PictureDrawable. The build runs no annotation processor, so Glide finds
 * this module through its manifest meta-data (value "GlideModule"), which needs the v3
 * module interface as well.
 */
@GlideModule
public class SvgModule extends AppGlideModule implements com.bumptech.glide.module.GlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }
}
