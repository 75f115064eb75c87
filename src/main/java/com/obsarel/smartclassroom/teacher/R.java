package com.obsarel.smartclassroom.teacher;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_login = 0x7f040000;
        public static int activity_main = 0x7f040001;
        public static int activity_patrol = 0x7f040002;
        public static int item_student = 0x7f040003;
        public static int panel_broadcast = 0x7f040004;
        public static int panel_call = 0x7f040005;
        public static int panel_homework = 0x7f040006;
        public static int panel_patrol = 0x7f040007;
        public static int panel_score = 0x7f040008;
    }

    public static final class id {
        private id() {}

        public static int account_input = 0x7f030000;
        public static int broadcast_content = 0x7f030001;
        public static int broadcast_display_mode = 0x7f030002;
        public static int broadcast_duration = 0x7f030003;
        public static int broadcast_feedback = 0x7f030004;
        public static int broadcast_mode_banner = 0x7f030005;
        public static int broadcast_mode_fullscreen = 0x7f030006;
        public static int broadcast_mode_popup = 0x7f030007;
        public static int broadcast_repeat = 0x7f030008;
        public static int broadcast_send = 0x7f030009;
        public static int broadcast_voice = 0x7f03000a;
        public static int call_display_mode = 0x7f03000b;
        public static int call_duration = 0x7f03000c;
        public static int call_feedback = 0x7f03000d;
        public static int call_mode_banner = 0x7f03000e;
        public static int call_mode_fullscreen = 0x7f03000f;
        public static int call_mode_popup = 0x7f030010;
        public static int call_office = 0x7f030011;
        public static int call_repeat = 0x7f030012;
        public static int call_search = 0x7f030013;
        public static int call_students = 0x7f030014;
        public static int call_voice = 0x7f030015;
        public static int classroom_spinner = 0x7f030016;
        public static int content_container = 0x7f030017;
        public static int event_status = 0x7f030018;
        public static int homework_content = 0x7f030019;
        public static int homework_due = 0x7f03001a;
        public static int homework_file = 0x7f03001b;
        public static int homework_file_name = 0x7f03001c;
        public static int homework_publish = 0x7f03001d;
        public static int homework_title = 0x7f03001e;
        public static int login_button = 0x7f03001f;
        public static int login_error = 0x7f030020;
        public static int nav_broadcast = 0x7f030021;
        public static int nav_call = 0x7f030022;
        public static int nav_homework = 0x7f030023;
        public static int nav_patrol = 0x7f030024;
        public static int nav_score = 0x7f030025;
        public static int password_input = 0x7f030026;
        public static int patrol_bottom_controls = 0x7f030027;
        public static int patrol_camera = 0x7f030028;
        public static int patrol_classroom = 0x7f030029;
        public static int patrol_diagnostics = 0x7f03002a;
        public static int patrol_end = 0x7f03002b;
        public static int patrol_overlay = 0x7f03002c;
        public static int patrol_previous_crash = 0x7f03002d;
        public static int patrol_progress = 0x7f03002e;
        public static int patrol_renderer = 0x7f03002f;
        public static int patrol_reset_zoom = 0x7f030030;
        public static int patrol_root = 0x7f030031;
        public static int patrol_start = 0x7f030032;
        public static int patrol_state_detail = 0x7f030033;
        public static int patrol_state_title = 0x7f030034;
        public static int patrol_status = 0x7f030035;
        public static int patrol_talk = 0x7f030036;
        public static int patrol_title = 0x7f030037;
        public static int patrol_top_controls = 0x7f030038;
        public static int patrol_zoom = 0x7f030039;
        public static int score_amount = 0x7f03003a;
        public static int score_custom = 0x7f03003b;
        public static int score_reason = 0x7f03003c;
        public static int score_search = 0x7f03003d;
        public static int score_sign = 0x7f03003e;
        public static int score_students = 0x7f03003f;
        public static int server_input = 0x7f030040;
        public static int student_name = 0x7f030041;
        public static int student_score = 0x7f030042;
        public static int ws_dot = 0x7f030043;
        public static int ws_status = 0x7f030044;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 0x7f020000;
        public static int bg_danger_button = 0x7f020001;
        public static int bg_input = 0x7f020002;
        public static int bg_live_dot = 0x7f020003;
        public static int bg_patrol_camera = 0x7f020004;
        public static int bg_primary_button = 0x7f020005;
        public static int bg_student = 0x7f020006;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f070000;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f010000;
        public static int canvas = 0x7f010001;
        public static int danger = 0x7f010002;
        public static int ink = 0x7f010003;
        public static int line = 0x7f010004;
        public static int muted = 0x7f010005;
        public static int primary = 0x7f010006;
        public static int primary_dark = 0x7f010007;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f050000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f060000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f080000;
    }
}
