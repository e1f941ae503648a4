package kenya.deriv.deriv.kenya.mpesa;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131099682;
        public static int deriv_primary_color = 2131099701;
        public static int deriv_secondary_color = 2131099702;
        public static int ic_launcher_background = 2131099755;
        public static int pr_ = 2131100431;
        public static int primary = 2131100432;
        public static int primary2 = 2131100433;
        public static int white = 2131100466;
    }
    public static final class drawable {
        private drawable() {}
        public static int american_flag = 2131230840;
        public static int arrow_downward = 2131230841;
        public static int arrow_forward = 2131230842;
        public static int arrow_pointer = 2131230843;
        public static int arrow_up = 2131230844;
        public static int background_oval = 2131230847;
        public static int background_rounded = 2131230848;
        public static int baseline_arrow_forward_24 = 2131230849;
        public static int baseline_fingerprint_24 = 2131230850;
        public static int bit_lock = 2131230851;
        public static int button_bg = 2131230861;
        public static int button_bg2 = 2131230862;
        public static int buttonshape = 2131230863;
        public static int edittext_background = 2131230871;
        public static int empty_background = 2131230872;
        public static int help_icon = 2131230879;
        public static int ic_launcher_background = 2131230890;
        public static int ic_launcher_foreground = 2131230891;
        public static int ic_mastercard = 2131230895;
        public static int ic_transfer = 2131230901;
        public static int kenya_flag = 2131230903;
        public static int linear_layout_border = 2131230904;
        public static int login_icon = 2131230905;
        public static int logo = 2131230906;
        public static int logout_icon = 2131230907;
        public static int mt5 = 2131230929;
        public static int outline_close = 2131230981;
        public static int pink_out_line = 2131230982;
        public static int placeholder_image = 2131230983;
        public static int swap_icon = 2131230987;
        public static int switch_off = 2131230988;
        public static int toggle_widget_background = 2131230990;
        public static int user = 2131230993;
        public static int user_icon = 2131230994;
    }
    public static final class font {
        private font() {}
        public static int gotham = 2131296256;
    }
    public static final class id {
        private id() {}
        public static int EditTextcode = 2131361796;
        public static int affiliateLink = 2131361864;
        public static int amount = 2131361870;
        public static int appBarLayout = 2131361875;
        public static int app_bar_layout = 2131361876;
        public static int app_toolbar = 2131361877;
        public static int arrow1 = 2131361879;
        public static int arrow11 = 2131361880;
        public static int arrow2 = 2131361881;
        public static int arrow5 = 2131361882;
        public static int balance = 2131361890;
        public static int balancetxt = 2131361891;
        public static int btnConfirm = 2131361903;
        public static int btnDep = 2131361904;
        public static int btn_login = 2131361905;
        public static int btn_logout = 2131361906;
        public static int cardAdd = 2131361912;
        public static int cardAdd2 = 2131361913;
        public static int cardAdd3 = 2131361914;
        public static int cardAdd5 = 2131361915;
        public static int cardAddPhone = 2131361916;
        public static int cardView = 2131361917;
        public static int closeButton = 2131361935;
        public static int confirmPasswordTextInputLayout = 2131361939;
        public static int confirm_password = 2131361941;
        public static int container = 2131361943;
        public static int content = 2131361944;
        public static int currency = 2131361953;
        public static int d_amount = 2131361960;
        public static int dateTextView = 2131361961;
        public static int dep_to_deriv = 2131361968;
        public static int dep_to_mt5 = 2131361969;
        public static int depbtn = 2131361970;
        public static int deriv_or_mt5 = 2131361972;
        public static int email = 2131362003;
        public static int environment = 2131362009;
        public static int fingerprintButton = 2131362021;
        public static int generate_otp = 2131362038;
        public static int go_to_forgot_password = 2131362041;
        public static int goback = 2131362042;
        public static int gohome = 2131362043;
        public static int goto_profile = 2131362045;
        public static int gridLayoutImages = 2131362048;
        public static int guideline = 2131362052;
        public static int guideline2 = 2131362053;
        public static int horizontalScrollView = 2131362061;
        public static int image1 = 2131362069;
        public static int image11 = 2131362070;
        public static int image2 = 2131362071;
        public static int image5 = 2131362072;
        public static int img1 = 2131362073;
        public static int info_textview = 2131362078;
        public static int itemImg = 2131362083;
        public static int layoutContainer = 2131362089;
        public static int loginid = 2131362099;
        public static int menuHistory = 2131362129;
        public static int menuHome = 2131362130;
        public static int menuNotification = 2131362131;
        public static int menuProfile = 2131362132;
        public static int mindep = 2131362135;
        public static int miniTextView = 2131362137;
        public static int name = 2131362169;
        public static int no_records_text = 2131362183;
        public static int password = 2131362216;
        public static int passwordTextInputLayout = 2131362217;
        public static int placeholder = 2131362224;
        public static int progress_bar = 2131362230;
        public static int radio = 2131362234;
        public static int ratesTextView = 2131362235;
        public static int save_button = 2131362248;
        public static int showMT5Processing = 2131362277;
        public static int signupLink = 2131362279;
        public static int signupbtn = 2131362280;
        public static int subtitle = 2131362313;
        public static int support_btn = 2131362317;
        public static int swapButton = 2131362318;
        public static int swipeRefreshLayout = 2131362319;
        public static int textView = 2131362341;
        public static int textView10 = 2131362342;
        public static int textView11 = 2131362343;
        public static int textView12 = 2131362344;
        public static int textView19 = 2131362345;
        public static int textView2 = 2131362346;
        public static int textView20 = 2131362347;
        public static int textView3 = 2131362348;
        public static int textView4 = 2131362349;
        public static int textViewPhone = 2131362350;
        public static int title = 2131362361;
        public static int title1 = 2131362362;
        public static int title11 = 2131362363;
        public static int title2 = 2131362364;
        public static int title5 = 2131362365;
        public static int todollardLyaout = 2131362369;
        public static int tokes = 2131362371;
        public static int tokesLayout = 2131362372;
        public static int toolbar = 2131362373;
        public static int top_layout = 2131362376;
        public static int trans_recyclerview = 2131362378;
        public static int txt_email = 2131362390;
        public static int txt_loginId = 2131362391;
        public static int txt_name = 2131362392;
        public static int txt_new_phone = 2131362393;
        public static int txt_phone = 2131362394;
        public static int user_cr = 2131362400;
        public static int user_email = 2131362401;
        public static int user_phone = 2131362402;
        public static int view = 2131362404;
        public static int wamounteditText = 2131362413;
        public static int withbtn = 2131362418;
        public static int withdrwabtn1 = 2131362419;
        public static int wthdrawbtn = 2131362424;
    }
    public static final class layout {
        private layout() {}
        public static int activity_changepass = 2131558428;
        public static int activity_changephonea = 2131558429;
        public static int activity_deposit = 2131558430;
        public static int activity_home = 2131558431;
        public static int activity_main = 2131558432;
        public static int activity_profile = 2131558433;
        public static int activity_signup = 2131558434;
        public static int activity_signup2 = 2131558435;
        public static int activity_testroute = 2131558436;
        public static int activity_withdrawal = 2131558437;
        public static int bottom_sheet_select_account = 2131558439;
        public static int card_account_option = 2131558440;
        public static int custom_dialog = 2131558441;
        public static int item_activity = 2131558460;
        public static int partial_action = 2131558518;
        public static int partial_main_activity = 2131558519;
        public static int verification_dialog = 2131558524;
        public static int verification_pass_rest_dialog = 2131558525;
    }
    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131689472;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }
    public static final class raw {
        private raw() {}
        public static int login_lock = 2131886081;
        public static int success_login = 2131886082;
    }
    public static final class string {
        private string() {}
        public static int agent_id = 2131951644;
        public static int app_name = 2131951646;
        public static int deriv_url = 2131951671;
        public static int filter_view_http_addcashkenya = 2131951682;
        public static int login_success_message = 2131951699;
        public static int mt5_balance = 2131951738;
        public static int sign_in_message = 2131951813;
    }
    public static final class style {
        private style() {}
        public static int AppTheme_AppBarOverlay = 2132017163;
        public static int AppTheme_PopupOverlay = 2132017164;
        public static int AppTheme_Toolbar = 2132017165;
        public static int Base_Theme_MDeriv = 2132017244;
        public static int Theme_MDeriv = 2132017707;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int network_security_config = 2132148227;
    }
}
