package com.rentevio.media;

public final class R
{
    private R()
    {
    }

    public static final class drawable
    {
        public static final int rentevio__close_window = 0x7f080060;
        public static final int rentevio__ic_focus_failed = 0x7f080061;
        public static final int rentevio__ic_focus_focused = 0x7f080062;
        public static final int rentevio__ic_focus_focusing = 0x7f080063;

        private drawable()
        {
        }
    }

    public static final class id
    {
        public static final int close = 0x7f090084;
        public static final int content = 0x7f09008c;
        public static final int focusIndicator = 0x7f0900e2;
        public static final int surface = 0x7f0901c7;

        private id()
        {
        }
    }

    public static final class layout
    {
        public static final int view_global_camera = 0x7f0c009e;

        private layout()
        {
        }
    }

    public static final class raw
    {
        public static final int media_codec_iframe = 0x7f100000;
        public static final int media_codec_pframe = 0x7f100001;

        private raw()
        {
        }
    }
}
