package com.mivorio.dev879000.app1042425;

/**
 * Attribute sets that the app's custom views read by index.
 */
public final class AttrResources {

    public static final class StyleableAttrs {
        /** 0 adjust flags, 1 height ratio, 2 parent id, 3 width ratio */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
