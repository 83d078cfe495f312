package com.zalvitro.bf.qh;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int btn_close = 2130837504;
        public static final int icon = 2130837505;
    }

    public static final class id {
        public static final int btn_close = 2131034116;
        public static final int notify_icon = 2131034112;
        public static final int title = 2131034113;
        public static final int title_bar = 2131034115;
        public static final int txt = 2131034114;
        public static final int web_view = 2131034117;
    }

    public static final class layout {
        public static final int notifcation_layout = 2130903040;
        public static final int pay_layout = 2130903041;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }
}
