package com.example.yhteach;

/**
 * 所有资源文件的索引。
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int pue2 = 0x7f070075;
        public static int picture = 0x7f070074;
        public static int upload = 0x7f070094;
        public static int ic_splash_logo = 0x7f070065;
        public static int help = 0x7f07005c;
        public static int cog = 0x7f07005b;
        public static int sicon = 0x7f070078;
        public static int sxiicon = 0x7f07007d;
        public static int backg = 0x7f070050;
        public static int backw = 0x7f070051;
        public static int black = 0x7f070052;
        public static int ic_launcher_background = 0x7f070063;
        public static int ic_launcher_foreground = 0x7f070064;
        public static int metal = 0x7f070066;
        public static int puremax = 0x7f070076;
        public static int red = 0x7f070077;
        public static int step1 = 0x7f070079;
        public static int step2 = 0x7f07007a;
        public static int step3 = 0x7f07007b;
        public static int sxi = 0x7f07007c;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        // 帮助界面步骤内容
        public static int help_title = 0x7f0e003f;
        public static int help_step1_title = 0x7f0e0038;
        public static int help_step1_content = 0x7f0e0037;
        public static int help_step2_title = 0x7f0e003a;
        public static int help_step2_content = 0x7f0e0039;
        public static int help_step3_title = 0x7f0e003c;
        public static int help_step3_content = 0x7f0e003b;
        public static int help_step4_title = 0x7f0e003e;
        public static int help_step4_content = 0x7f0e003d;

        public static int bluetooth_disabled = 0x7f0e001d;
        public static int browse = 0x7f0e001e;
        public static int cancel = 0x7f0e0026;
        public static int cannot_open_gallery = 0x7f0e0027;
        public static int choose_next_action = 0x7f0e0028;
        public static int choose_theme = 0x7f0e0029;
        public static int confirm = 0x7f0e002c;
        public static int connect = 0x7f0e002d;
        public static int connect_device = 0x7f0e002e;
        public static int continue_text = 0x7f0e002f;
        public static int device_disconnected = 0x7f0e0032;
        public static int dialog_content = 0x7f0e0033;
        public static int enable_bluetooth_message = 0x7f0e0035;
        public static int end = 0x7f0e0036;
        public static int invalid_device = 0x7f0e0042;
        public static int invalid_device_message = 0x7f0e0043;
        public static int open_settings = 0x7f0e0080;
        public static int permission_explanation = 0x7f0e0081;
        public static int permission_required = 0x7f0e0082;
        public static int please_wait = 0x7f0e0083;
        public static int preparing = 0x7f0e0084;
        public static int preview = 0x7f0e0085;
        public static int retry_permission = 0x7f0e0088;
        public static int retry_transfer = 0x7f0e0089;
        public static int scan_start = 0x7f0e008a;
        public static int scan_stop = 0x7f0e008b;
        public static int select_image = 0x7f0e008d;
        public static int select_image_first = 0x7f0e008e;
        public static int select_theme = 0x7f0e008f;
        public static int settings = 0x7f0e0091;
        public static int theme = 0x7f0e0096;
        public static int tip = 0x7f0e0097;
        public static int transfer_complete = 0x7f0e009a;
        public static int transfer_failed = 0x7f0e009b;
        public static int transfer_failed_message = 0x7f0e009c;
        public static int unable_to_restore_connection = 0x7f0e00a5;
        public static int unknown_device = 0x7f0e00a6;
        public static int upload_image = 0x7f0e00a7;
        public static int uploading = 0x7f0e00a8;
        public static int uploading_progress = 0x7f0e00a9;
        public static int validating = 0x7f0e00aa;
        public static int waiting_device = 0x7f0e00ab;
        public static int wallpaper_setup = 0x7f0e00ac;
        public static int welcome_message = 0x7f0e00ad;
        private string() { }
    }

    public static final class style {
        public static int Theme_Yhteach = 0x7f0f010d;
        private style() { }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050036;
        public static int purple_200 = 0x7f05004d;
        public static int purple_500 = 0x7f05004e;
        public static int purple_700 = 0x7f05004f;
        public static int teal_200 = 0x7f05005c;
        public static int teal_700 = 0x7f05005d;
        public static int black = 0x7f050021;
        public static int white = 0x7f05007b;
        private color() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        private xml() { }
    }
}
