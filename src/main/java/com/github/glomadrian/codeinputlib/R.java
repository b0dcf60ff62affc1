package com.github.glomadrian.codeinputlib;

/**
 * @generated
 */
public final class R {
    /**
     * @generated
     */
    public static final class attr {
        public static final int codes = 0x7f010153;
        public static final int hint_color = 0x7f010150;
        public static final int hint_text = 0x7f010152;
        public static final int text_color = 0x7f010151;
        public static final int underline_color = 0x7f01014e;
        public static final int underline_selected_color = 0x7f01014f;
    }

    /**
     * @generated
     */
    public static final class color {
        public static final int hintColor = 0x7f0d0077;
        public static final int textColor = 0x7f0d00a9;
        public static final int underline_default_color = 0x7f0d00b3;
        public static final int underline_selected_color = 0x7f0d00b4;
    }

    /**
     * @generated
     */
    public static final class dimen {
        public static final int hint_margin_bottom = 0x7f0a007c;
        public static final int hint_size = 0x7f0a007d;
        public static final int hint_small_size = 0x7f0a007e;
        public static final int section_reduction = 0x7f0a008d;
        public static final int text_margin_bottom = 0x7f0a008f;
        public static final int text_size = 0x7f0a0090;
        public static final int underline_stroke_width = 0x7f0a0097;
        public static final int underline_width = 0x7f0a0098;
        public static final int view_height = 0x7f0a0099;
    }

    /**
     * @generated
     */
    public static final class integer {
        public static final int animation_duration = 0x7f0c0004;
    }

    /**
     * @generated
     */
    public static final class string {
        public static final int app_name = 0x7f0800ec;
    }

    /**
     * @generated
     */
    public static final class styleable {
        /**
         * @generated
         */
        public static final int[] core_area = {0x7f01014e, 0x7f01014f, 0x7f010150, 0x7f010151, 0x7f010152, 0x7f010153
        };
        /**
         * This symbol is the offset where the {@link com.github.glomadrian.codeinputlib.R.attr#codes}
         * attribute's value can be found in the {@link #core_area} array.
         *
         * @attr name com.github.glomadrian.codeinputlib:codes
         */
        public static final int core_area_codes = 5;
        /**
         * This symbol is the offset where the {@link com.github.glomadrian.codeinputlib.R.attr#hint_color}
         * attribute's value can be found in the {@link #core_area} array.
         *
         * @attr name com.github.glomadrian.codeinputlib:hint_color
         */
        public static final int core_area_hint_color = 2;
        /**
         * This symbol is the offset where the {@link com.github.glomadrian.codeinputlib.R.attr#hint_text}
         * attribute's value can be found in the {@link #core_area} array.
         *
         * @attr name com.github.glomadrian.codeinputlib:hint_text
         */
        public static final int core_area_hint_text = 4;
        /**
         * This symbol is the offset where the {@link com.github.glomadrian.codeinputlib.R.attr#text_color}
         * attribute's value can be found in the {@link #core_area} array.
         *
         * @attr name com.github.glomadrian.codeinputlib:text_color
         */
        public static final int core_area_text_color = 3;
        /**
         * This symbol is the offset where the {@link com.github.glomadrian.codeinputlib.R.attr#underline_color}
         * attribute's value can be found in the {@link #core_area} array.
         *
         * @attr name com.github.glomadrian.codeinputlib:underline_color
         */
        public static final int core_area_underline_color = 0;
        /**
         * This symbol is the offset where the {@link com.github.glomadrian.codeinputlib.R.attr#underline_selected_color}
         * attribute's value can be found in the {@link #core_area} array.
         *
         * @attr name com.github.glomadrian.codeinputlib:underline_selected_color
         */
        public static final int core_area_underline_selected_color = 1;
    }
}
