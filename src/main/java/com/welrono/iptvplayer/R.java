package com.welrono.iptvplayer;

/**
 * Master class for the app's resources. It keeps the references of associated resources defined in the xml files either locally or in dependencies. It is automatically created from compile resource and assets files.
 */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int no_anim = 2130772012;

        public static int slide_from_bottom = 2130772013;

        public static int slide_to_bottom = 2130772014;
    }

    public static final class color {
        private color() {}

        public static int extreme_color = 2131099766;

        public static int gnt_white = 2131099778;

        public static int gray_color = 2131099779;

        public static int orange_color = 2131100627;

        public static int progress_track_color = 2131100637;

        public static int splash_background_color = 2131100644;
    }

    public static final class drawable {
        private drawable() {}

        public static int background = 2131230846;

        public static int bg_promo_top = 2131230847;

        public static int continue_btn_bg = 2131230929;

        public static int ic_close_gray = 2131230953;

        public static int ic_cross_prcie_line = 2131230954;

        public static int ic_launcher_new_background = 2131230993;

        public static int ic_launcher_new_foreground = 2131230994;

        public static int ic_loading_logo = 2131230995;

        public static int ic_splash_new = 2131231140;

        public static int launch_background = 2131231150;

        public static int splash = 2131231302;
    }

    public static final class font {
        private font() {}

        public static int sf_ui_display_black = 2131296256;

        public static int sf_ui_display_bold = 2131296257;

        public static int sf_ui_display_heavy = 2131296258;

        public static int sf_ui_display_light = 2131296259;

        public static int sf_ui_display_medium = 2131296260;

        public static int sf_ui_display_regular = 2131296261;

        public static int sf_ui_display_semi_bold = 2131296262;

        public static int sf_ui_display_thin = 2131296263;

        public static int sf_ui_display_ultralight = 2131296264;
    }

    public static final class id {
        private id() {}

        public static int btnContinue = 2131361923;

        public static int imageView = 2131362082;

        public static int imageView2 = 2131362083;

        public static int ivClose = 2131362092;

        public static int linearLayout = 2131362104;

        public static int linearLayout3 = 2131362105;

        public static int loadingUI = 2131362110;

        public static int progressIndicator = 2131362297;

        public static int promoUI = 2131362300;

        public static int textView = 2131362436;

        public static int textView2 = 2131362437;

        public static int textView4 = 2131362438;

        public static int textView5 = 2131362439;

        public static int textView6 = 2131362440;

        public static int tvDiscountPrice = 2131362476;

        public static int tvPrice = 2131362477;
    }

    public static final class layout {
        private layout() {}

        public static int loading_bottom_sheet = 2131558459;

        public static int promo_bottom_sheet = 2131558562;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher_new = 2131689472;

        public static int ic_launcher_new_round = 2131689473;
    }

    public static final class string {
        private string() {}

        public static int _0_00 = 2131886080;

        public static int all_apps = 2131886108;

        public static int buy_one_get = 2131886119;

        public static int discount = 2131886198;

        public static int free = 2131886217;

        public static int get = 2131886218;

        public static int no_commitment_cancel_anytime = 2131886357;

        public static int privacy_policy = 2131886381;

        public static int subscription_policy = 2131886396;

        public static int terms_of_use = 2131886398;

        public static int upgrade_now_to = 2131886399;

        public static int xtreme_offer = 2131886403;

        public static int year = 2131886404;

        public static int you_won_t_be_charged_right_now = 2131886405;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131951916;

        public static int NormalTheme = 2131951943;
    }
}
