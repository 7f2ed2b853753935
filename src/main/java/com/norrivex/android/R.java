package com.norrivex.android;

public final class R {

    public static final class attr {
        public static final int aspectRatioX = 2130771970;
        public static final int aspectRatioY = 2130771971;
        public static final int circleColor = 2130771975;
        public static final int descMaxLines = 2130771981;
        public static final int descOpShrinkupText = 2130771983;
        public static final int descOpSpreadText = 2130771982;
        public static final int descOpTextColor = 2130771980;
        public static final int descOpTextSize = 2130771978;
        public static final int descTextColor = 2130771979;
        public static final int descTextSize = 2130771977;
        public static final int fixAspectRatio = 2130771969;
        public static final int guidelines = 2130771968;
        public static final int imageResource = 2130771972;
        public static final int radius = 2130771973;
        public static final int ringColor = 2130771976;
        public static final int strokeWidth = 2130771974;
    }

    public static final class color {
        public static final int black_translucent = 2131099665;
        public static final int divider_gray = 2131099668;
        public static final int hint_gray = 2131099669;
        public static final int trans_gray_menubar = 2131099667;
        public static final int transparent = 2131099666;
    }

    public static final class dimen {
        public static final int padding_large = 2131165195;
        public static final int padding_medium = 2131165194;
        public static final int padding_small = 2131165193;
    }

    public static final class drawable {
        public static final int crop = 2130837653;
        public static final int dialog_loading_style_draw = 2130837671;
        public static final int ic_action_search = 2130837794;
        public static final int ic_launcher = 2130837809;
        public static final int ic_loading = 2130837810;
        public static final int press_bg = 2130838090;
        public static final int touch_focus = 2130838267;
    }

    public static final class id {
        public static final int CropImageView = 2131361986;
        public static final int CropOverlayView = 2131361980;
        public static final int ImageView_image = 2131361979;
        public static final int btnCancle = 2131361987;
        public static final int btnSave = 2131361988;
        public static final int croppedImageView = 2131361989;
        public static final int desc_op_tv = 2131361965;
        public static final int desc_tv = 2131361964;
        public static final int llBottom = 2131361848;
        public static final int menu_settings = 2131362558;
        public static final int off = 2131361794;
        public static final int on = 2131361792;
        public static final int onTouch = 2131361793;
        public static final int tvAdditional = 2131361966;
    }

    public static final class layout {
        public static final int activity_main = 2130903044;
        public static final int collapsible_textview = 2130903069;
        public static final int crop_image_view = 2130903075;
        public static final int custom_crop = 2130903078;
        public static final int dialog_loading_view = 2130903084;
    }

    public static final class menu {
        public static final int activity_main = 2131492864;
    }

    public static final class string {
        public static final int app_name = 2131230720;
        public static final int clpstv_desc_shrinkup = 2131230729;
        public static final int clpstv_desc_spread = 2131230730;
        public static final int failed_to_load_image = 2131230728;
        public static final int hello_world = 2131230722;
        public static final int menu_settings = 2131230726;
        public static final int title_activity_main = 2131230727;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }

    public static final class styleable {
        public static final int[] CollapsibleTextView = {2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983};
        public static final int CollapsibleTextView_descMaxLines = 4;
        public static final int CollapsibleTextView_descOpShrinkupText = 6;
        public static final int CollapsibleTextView_descOpSpreadText = 5;
        public static final int CollapsibleTextView_descOpTextColor = 3;
        public static final int CollapsibleTextView_descOpTextSize = 1;
        public static final int CollapsibleTextView_descTextColor = 2;
        public static final int CollapsibleTextView_descTextSize = 0;
        public static final int[] CropImageView = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972};
        public static final int CropImageView_aspectRatioX = 2;
        public static final int CropImageView_aspectRatioY = 3;
        public static final int CropImageView_fixAspectRatio = 1;
        public static final int CropImageView_guidelines = 0;
        public static final int CropImageView_imageResource = 4;
        public static final int[] ProgressView = {2130771973, 2130771974, 2130771975, 2130771976};
        public static final int ProgressView_circleColor = 2;
        public static final int ProgressView_radius = 0;
        public static final int ProgressView_ringColor = 3;
        public static final int ProgressView_strokeWidth = 1;
    }
}
