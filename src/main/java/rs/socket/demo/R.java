package rs.socket.demo;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int button_background_color = 2131034152;
        public static final int button_text_color = 2131034155;
        public static final int edittext_text_color = 2131034203;
        public static final int purple_200 = 2131034693;
        public static final int purple_500 = 2131034694;
        public static final int purple_700 = 2131034695;
        public static final int teal_200 = 2131034709;
        public static final int teal_700 = 2131034710;
        public static final int white = 2131034716;

        private color() {
        }
    }

    public static final class dimen {
        public static final int edit_text_padding_horizontal = 2131099794;
        public static final int edit_text_padding_vertical = 2131099795;
        public static final int edit_text_size = 2131099796;
        public static final int item_margin_vertical = 2131099807;
        public static final int layout_element_margin = 2131099811;
        public static final int layout_padding_horizontal = 2131099812;
        public static final int layout_padding_vertical = 2131099813;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bt = 2131165272;
        public static final int button_background = 2131165281;
        public static final int edittext_background = 2131165287;
        public static final int find = 2131165288;
        public static final int ic_launcher_background = 2131165291;
        public static final int ic_launcher_foreground = 2131165292;
        public static final int network = 2131165329;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bluetooth_recycler_list = 2131230813;
        public static final int bottom_nav = 2131230815;
        public static final int code_page_block = 2131230847;
        public static final int code_page_list = 2131230848;
        public static final int code_page_name = 2131230849;
        public static final int code_page_view = 2131230850;
        public static final int connect_block = 2131230854;
        public static final int device_address = 2131230880;
        public static final int fl_content = 2131230926;
        public static final int mac_bt_title = 2131230977;
        public static final int name_bt_title = 2131231035;
        public static final int navigation_bt = 2131231042;
        public static final int navigation_network = 2131231044;
        public static final int out_text = 2131231059;
        public static final int root_layout = 2131231087;
        public static final int select_code_page_btn = 2131231110;
        public static final int select_device_btn = 2131231111;
        public static final int send_btn = 2131231115;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int bluetooth_item = 2131427357;
        public static final int bluetooth_list_dialog = 2131427358;
        public static final int code_page_dialog = 2131427359;
        public static final int connection_dialog = 2131427360;
        public static final int fragment_bluetooth = 2131427377;

        private layout() {
        }
    }

    public static final class menu {
        public static final int bottom_nav_menu = 2131492864;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int cancel_button = 2131689504;
        public static final int code_page_is_empty = 2131689510;
        public static final int connecting = 2131689511;
        public static final int connection_lost = 2131689512;
        public static final int default_code_page = 2131689513;
        public static final int permission_dialog_error_message = 2131689598;
        public static final int permission_dialog_title = 2131689599;
        public static final int select_code_page = 2131689601;
        public static final int select_code_page_btn_str = 2131689602;
        public static final int select_code_page_dialog_title = 2131689603;
        public static final int select_device = 2131689604;
        public static final int select_text = 2131689605;
        public static final int send_button = 2131689606;
        public static final int title_bt = 2131689608;
        public static final int title_network = 2131689609;
        public static final int try_connect = 2131689610;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_SocketDeviceDemo = 2131755613;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
