package com.example.myandroid;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int androidmarker=0x7f020000;
        public static final int cat_favicon=0x7f020001;
        public static final int circleblue=0x7f020002;
        public static final int circlemagenta=0x7f020003;
        public static final int circlered=0x7f020004;
        public static final int circleyellow=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int squareblue=0x7f020007;
        public static final int squaregreen=0x7f020008;
        public static final int squarered=0x7f020009;
        public static final int trianglemagenta=0x7f02000a;
    }
    public static final class id {
        public static final int layout_main=0x7f050000;
        public static final int mapview=0x7f050009;
        public static final int txt_message_0=0x7f050001;
        public static final int txt_message_1=0x7f050002;
        public static final int txt_message_2=0x7f050003;
        public static final int txt_message_3=0x7f050004;
        public static final int txt_message_4=0x7f050005;
        public static final int txt_message_5=0x7f050006;
        public static final int txt_message_6=0x7f050007;
        public static final int txt_message_7=0x7f050008;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int default_message=0x7f040001;
    }
}
