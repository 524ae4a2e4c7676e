package ru.obtatix.vpn;

public final class R {

    public static final class drawable {
        public static final int compact_tabs_background = 0x7f030006;
        public static final int dialog_surface = 0x7f030007;
        public static final int ic_compact_chevron = 0x7f030008;
        public static final int ic_compact_country = 0x7f030009;
        public static final int ic_compact_diagnostics = 0x7f03000a;
        public static final int ic_compact_home = 0x7f03000b;
        public static final int ic_compact_settings = 0x7f03000c;
        public static final int ic_compact_tariff = 0x7f03000d;
        public static final int ic_launcher_background = 0x7f03000e;
        public static final int ic_launcher_foreground = 0x7f03000f;
        public static final int ic_launcher_monochrome = 0x7f030010;
        public static final int ic_nav_account = 0x7f030011;
        public static final int ic_nav_back = 0x7f030012;
        public static final int ic_nav_connect = 0x7f030013;
        public static final int ic_nav_refresh = 0x7f030014;
        public static final int ic_nav_rules = 0x7f030015;
        public static final int ic_nav_search = 0x7f030016;
        public static final int ic_stat_obtatix = 0x7f030017;
        public static final int ic_telegram = 0x7f030018;
        public static final int ic_vpn = 0x7f030019;
        public static final int ic_whatsapp = 0x7f03001a;
        public static final int input_surface = 0x7f03001b;
        public static final int tv_banner = 0x7f03001c;
        public static final int obtatix_channel = 0x7f03001d;
        public static final int obtatix_mark_face = 0x7f03001e;
        public static final int obtatix_mark_face_light = 0x7f03001f;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
        public static final int ObtatixDialogButton = 0x7f060001;
        public static final int ObtatixDialogDark = 0x7f060002;
        public static final int ObtatixDialogDarkInput = 0x7f060003;
        public static final int ObtatixDialogLight = 0x7f060004;
        public static final int ObtatixDialogLightInput = 0x7f060005;
        public static final int ObtatixDialogTheme = 0x7f060006;
        public static final int ObtatixEditText = 0x7f060007;
    }

    public static final class color {
        public static final int brand_background = 0x7f020000;
        public static final int ui_accent = 0x7f020001;
        public static final int ui_accent_pressed = 0x7f020002;
        public static final int ui_accent_soft = 0x7f020003;
        public static final int ui_active = 0x7f020004;
        public static final int ui_bg = 0x7f020005;
        public static final int ui_border = 0x7f020006;
        public static final int ui_disabled = 0x7f020007;
        public static final int ui_disabled_text = 0x7f020008;
        public static final int ui_error = 0x7f020009;
        public static final int ui_focus = 0x7f02000a;
        public static final int ui_input = 0x7f02000b;
        public static final int ui_input_border = 0x7f02000c;
        public static final int ui_muted = 0x7f02000d;
        public static final int ui_on_accent = 0x7f02000e;
        public static final int ui_panel = 0x7f02000f;
        public static final int ui_panel_top = 0x7f020010;
        public static final int ui_pressed = 0x7f020011;
        public static final int ui_primary = 0x7f020012;
        public static final int ui_ripple = 0x7f020013;
        public static final int ui_success = 0x7f020014;
        public static final int ui_text = 0x7f020015;
        public static final int ui_warning = 0x7f020016;
    }

    public static final class bool {
        public static final int ui_light_system_bars = 0x7f010000;
    }

    public static final class font {
        public static final int manrope = 0x7f040000;
        public static final int manrope_variable = 0x7f040001;
    }

    public static final class xml {
        public static final int data_extraction_rules = 0x7f070000;
        public static final int network_security_config = 0x7f070001;
    }

}
