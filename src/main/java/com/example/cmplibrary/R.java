package com.example.cmplibrary;

public final class R {
    private R() {
    }

    public static final class id {
        public static int accept_all_btn = 2131361807;
        public static int cancel_btn = 2131361931;
        public static int description_scrollview = 2131361982;
        public static int msg_body_tv = 2131362261;
        public static int native_message_v6 = 2131362285;
        public static int reject_all_btn = 2131362362;
        public static int show_options_btn = 2131362431;
        public static int title_tv = 2131362538;

        private id() {
        }
    }

    public static final class layout {
        public static int sample_native_message_v6 = 2131558579;

        private layout() {
        }
    }

    public static final class string {
        public static int agree_label = 2131886108;
        public static int cancel_label = 2131886126;
        public static int default_message_body = 2131886186;
        public static int default_title = 2131886189;
        public static int reject_all_label = 2131886468;
        public static int show_options_label = 2131886490;

        private string() {
        }
    }
}
