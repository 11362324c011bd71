package ru.selvilor.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int hud_brand = 0x7f0800c1;
        public static int griffin_icon_client = 0x7f0800bd;
        public static int griffin_icon_link = 0x7f0800be;
        public static int griffin_icon_team = 0x7f0800bf;
        public static int griffin_splash = 0x7f0800c0;
        public static int mayak_brand_base = 0x7f0800e1;
        public static int mayak_full_splash = 0x7f0800e2;
        public static int ic_mayak_attachment = 0x7f0800c8;
        public static int ic_mayak_back = 0x7f0800c9;
        public static int ic_mayak_camera = 0x7f0800ca;
        public static int ic_mayak_check = 0x7f0800cb;
        public static int ic_mayak_close = 0x7f0800cc;
        public static int ic_mayak_forward = 0x7f0800cd;
        public static int ic_mayak_gallery = 0x7f0800ce;
        public static int ic_mayak_mic = 0x7f0800cf;
        public static int ic_mayak_more = 0x7f0800d0;
        public static int ic_mayak_paperclip = 0x7f0800d1;
        public static int ic_mayak_pause = 0x7f0800d2;
        public static int ic_mayak_phone = 0x7f0800d3;
        public static int ic_mayak_pin = 0x7f0800d4;
        public static int ic_mayak_play = 0x7f0800d5;
        public static int ic_mayak_plus = 0x7f0800d6;
        public static int ic_mayak_reply = 0x7f0800d7;
        public static int ic_mayak_search = 0x7f0800d8;
        public static int ic_mayak_send = 0x7f0800d9;
        public static int ic_mayak_smile = 0x7f0800da;
        public static int ic_mayak_star = 0x7f0800db;
        public static int ic_mayak_stop = 0x7f0800dc;
        public static int ic_mayak_trash = 0x7f0800dd;
        public static int ic_mayak_video = 0x7f0800de;
        public static int ic_mayak_volume = 0x7f0800df;
        public static int ui_access = 0x7f080106;
        public static int ui_back = 0x7f080107;
        public static int ui_bell = 0x7f080108;
        public static int ui_camera = 0x7f080109;
        public static int ui_camera_flip = 0x7f08010a;
        public static int ui_camera_unavailable = 0x7f08010b;
        public static int ui_chat = 0x7f08010c;
        public static int ui_file = 0x7f08010d;
        public static int ui_gallery = 0x7f08010e;
        public static int ui_group = 0x7f08010f;
        public static int ui_keypad = 0x7f080110;
        public static int ui_location_access = 0x7f080111;
        public static int ui_lock = 0x7f080112;
        public static int ui_map = 0x7f080113;
        public static int ui_mic = 0x7f080114;
        public static int ui_person = 0x7f080115;
        public static int ui_phone = 0x7f080116;
        public static int ui_radio = 0x7f080117;
        public static int ui_route = 0x7f080118;
        public static int ui_search = 0x7f080119;
        public static int ui_settings = 0x7f08011a;
        public static int ui_speaker = 0x7f08011b;
        public static int ui_video = 0x7f08011c;
        public static int icon = 0x7f0800e0;
        public static int widget_bg = 0x7f08011d;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_logo = 0x7f0a0131;
        public static int widget_button = 0x7f0a0130;
        public static int widget_status = 0x7f0a0132;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_mayak = 0x7f0d003c;
        public static int widget_mayak_large = 0x7f0d003d;

        private layout() {
        }
    }

    public static final class xml {
        public static int widget_info = 0x7f140000;

        private xml() {
        }
    }

    public static final class raw {
        public static int battery_gentle = 0x7f100000;
        public static int siren = 0x7f10001c;

        public static int ring_classic_beethoven5 = 0x7f10000b;
        public static int ring_classic_eine_kleine = 0x7f10000e;
        public static int ring_classic_turkish_march = 0x7f100012;
        public static int ring_classic_fur_elise = 0x7f10000f;
        public static int ring_classic_swan_lake = 0x7f100011;
        public static int ring_classic_cancan = 0x7f10000d;
        public static int ring_classic_blue_danube = 0x7f10000c;
        public static int ring_classic_bach_toccata = 0x7f10000a;
        public static int ring_classic_vivaldi_spring = 0x7f100013;
        public static int ring_classic_hungarian5 = 0x7f100010;

        public static int message_clear = 0x7f100005;
        public static int message_soft = 0x7f100009;
        public static int message_pulse8 = 0x7f100008;
        public static int message_bell = 0x7f100004;
        public static int message_beacon = 0x7f100003;
        public static int message_mayak = 0x7f100007;
        public static int message_double = 0x7f100006;
        public static int message_attention_silence = 0x7f100002;

        public static int ring_poly_crystal_run = 0x7f100016;
        public static int ring_poly_green_pulse = 0x7f100018;
        public static int ring_poly_city_lights = 0x7f100015;
        public static int ring_poly_digital_waltz = 0x7f100017;
        public static int ring_poly_neon_bell = 0x7f10001a;
        public static int ring_poly_night_drive = 0x7f10001b;
        public static int ring_poly_aurora16 = 0x7f100014;
        public static int ring_poly_metro_2003 = 0x7f100019;

        public static int sos_error = 0x7f10001d;
        public static int sos_sending_loop = 0x7f10001e;
        public static int sos_success = 0x7f10001f;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        // Firebase config values (scalar strings, not arrays)
        public static int gcm_defaultSenderId = 0x7f11006b;
        public static int google_api_key = 0x7f11006c;
        public static int google_app_id = 0x7f11006d;
        public static int project_id = 0x7f110075;

        private string() {
        }
    }

    public static final class bool {
        public static int sos_widget_enabled = 0x7f050002;

        private bool() {
        }
    }

    public static final class color {
        public static int app_accent = 0x7f06001d;
        public static int icon_bg = 0x7f06004b;

        private color() {
        }
    }

    public static final class style {
        public static int AppThemeLight = 0x7f120006;
        public static int AppTheme = 0x7f120005;
        public static int ConferenceSheetTheme = 0x7f1200a5;
        public static int ConferenceSheetDark = 0x7f1200a4;

        private style() {
        }
    }
}
