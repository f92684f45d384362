package com.sollenor.flserial;

public final class R {
    public static final class drawable {
        public static final int launch_background=0x7f010000;
    }
    public static final class id {
        public static final int checkBoxDTR=0x7f020000;
        public static final int checkBoxRTS=0x7f020001;
        public static final int consoleText=0x7f020002;
        public static final int demoScroller=0x7f020003;
        public static final int demoTitle=0x7f020004;
        public static final int separator=0x7f020005;
        public static final int separator2=0x7f020006;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f040000;
    }
    public static final class layout {
        public static final int serial_console=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_title=0x7f050001;
        public static final int refreshing=0x7f050002;
        public static final int textBtnDTR=0x7f050003;
        public static final int textBtnRTS=0x7f050004;
    }
    public static final class style {
        public static final int LaunchTheme=0x7f060000;
    }
    public static final class xml {
        public static final int device_filter=0x7f070000;
    }
}
