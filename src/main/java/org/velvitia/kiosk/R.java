package org.velvitia.kiosk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ff2_accent = 0x7f050066;
        public static int ff2_accent_dark = 0x7f050067;
        public static int ff2_background = 0x7f050068;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_badge = 0x7f070079;
        public static int bg_count_badge = 0x7f07007a;
        public static int bg_ff2_input = 0x7f07007b;
        public static int bg_ff2_input_night = 0x7f07007c;
        public static int ic_cloud_upload = 0x7f0700a8;
        public static int ic_day = 0x7f0700a9;
        public static int ic_launcher_background = 0x7f0700ab;
        public static int ic_launcher_foreground = 0x7f0700ac;
        public static int ic_night = 0x7f0700b4;
        public static int ic_notification = 0x7f0700b5;
        public static int ic_pocket_card = 0x7f0700b6;
        public static int ic_settings = 0x7f0700b8;
        public static int ic_warning = 0x7f0700b9;
    }

    public static final class id {
        private id() {}

        public static int nightButton = 0x7f08011d;
        public static int offlineButton = 0x7f080125;
        public static int offlineCount = 0x7f080126;
        public static int offlineIndicator = 0x7f080127;
        public static int pocketCardBadge = 0x7f080145;
        public static int pocketCardButton = 0x7f080146;
        public static int settingsButton = 0x7f08016d;
        public static int sideRail = 0x7f080172;
        public static int webView = 0x7f0801cc;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int alert_channel_name = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int night_mode = 0x7f0f00ae;
        public static int offline_pending = 0x7f0f00af;
        public static int pocket_card = 0x7f0f00b5;
        public static int service_channel_name = 0x7f0f00ba;
        public static int service_notification_title = 0x7f0f00bb;
        public static int settings_button_description = 0x7f0f00bc;
    }

    public static final class style {
        private style() {}

        public static int VelviTia_Dialog_Body = 0x7f100122;
        public static int VelviTia_Dialog_Body_Night = 0x7f100123;
        public static int VelviTia_Dialog_Button_Negative = 0x7f100124;
        public static int VelviTia_Dialog_Button_Negative_Night = 0x7f100125;
        public static int VelviTia_Dialog_Button_Positive = 0x7f100126;
        public static int VelviTia_Dialog_Button_Positive_Night = 0x7f100127;
        public static int VelviTia_Dialog_Title = 0x7f100128;
        public static int VelviTia_Dialog_Title_Night = 0x7f100129;
        public static int ShapeAppearanceOverlay_VelviTia_Dialog = 0x7f100188;
        public static int ThemeOverlay_VelviTia_Dialog = 0x7f100288;
        public static int ThemeOverlay_VelviTia_Dialog_Night = 0x7f100289;
        public static int Theme_VelviTia = 0x7f100230;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
    }
}
