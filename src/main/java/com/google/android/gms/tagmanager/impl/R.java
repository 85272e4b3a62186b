package com.google.android.gms.tagmanager.impl;

public final class R {
    private R() {
    }

    public static final class string {
        public static int tagmanager_preview_dialog_button = 2131886513;
        public static int tagmanager_preview_dialog_message = 2131886514;
        public static int tagmanager_preview_dialog_title = 2131886515;

        private string() {
        }
    }
}
