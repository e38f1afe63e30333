package com.mivorio.dev442089.app508799;

/**
 * The styleable attribute arrays that the custom views read.
 */
final class StyleableAttrs {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
