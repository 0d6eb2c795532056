package com.eldavo.lockapp;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int scale_press=0x7f040001;
        public static final int shake=0x7f040002;
    }
    public static final class attr{}
    public static final class color{
        public static final int bg_gradient_end=0x7f060004;
        public static final int bg_gradient_start=0x7f060003;
        public static final int card_bg=0x7f060005;
        public static final int colorAccent=0x7f060002;
        public static final int colorPrimary=0x7f060000;
        public static final int colorPrimaryDark=0x7f060001;
        public static final int error=0x7f060009;
        public static final int ripple=0x7f06000a;
        public static final int success=0x7f060008;
        public static final int text_primary=0x7f060006;
        public static final int text_secondary=0x7f060007;
    }
    public static final class drawable{
        public static final int card_background=0x7f020000;
        public static final int gradient_background=0x7f020001;
        public static final int ic_app_icon=0x7f020002;
        public static final int ic_dot_empty=0x7f020003;
        public static final int ic_dot_filled=0x7f020004;
        public static final int ic_fingerprint=0x7f020005;
        public static final int ic_gallery=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int keypad_bg=0x7f020008;
        public static final int keypad_button=0x7f020009;
        public static final int my_icon=0x7f02000a;
        public static final int pin_dot_empty=0x7f02000b;
        public static final int pin_dot_filled=0x7f02000c;
        public static final int rounded_button=0x7f02000d;
    }
    public static final class id{
        public static final int btn0=0x7f090011;
        public static final int btn1=0x7f090008;
        public static final int btn2=0x7f090009;
        public static final int btn3=0x7f09000a;
        public static final int btn4=0x7f09000b;
        public static final int btn5=0x7f09000c;
        public static final int btn6=0x7f09000d;
        public static final int btn7=0x7f09000e;
        public static final int btn8=0x7f09000f;
        public static final int btn9=0x7f090010;
        public static final int btnAccess=0x7f090022;
        public static final int btnBattery=0x7f090024;
        public static final int btnDel=0x7f090012;
        public static final int btnDelete=0x7f090015;
        public static final int btnFingerprint=0x7f090019;
        public static final int btnOverlay=0x7f090023;
        public static final int dot1=0x7f090003;
        public static final int dot2=0x7f090004;
        public static final int dot3=0x7f090005;
        public static final int dot4=0x7f090006;
        public static final int etPin=0x7f090021;
        public static final int gridView=0x7f090016;
        public static final int imgFull=0x7f090013;
        public static final int imgIntruder=0x7f090025;
        public static final int layoutDots=0x7f090018;
        public static final int layoutSetup=0x7f090020;
        public static final int listView=0x7f090001;
        public static final int switchBio=0x7f09001c;
        public static final int switchIntruder=0x7f09001d;
        public static final int switchService=0x7f09001b;
        public static final int switchUninstall=0x7f09001e;
        public static final int tvBioError=0x7f09001f;
        public static final int tvDate=0x7f090014;
        public static final int tvEmpty=0x7f090017;
        public static final int tvError=0x7f090007;
        public static final int tvLoading=0x7f090000;
        public static final int tvStatus=0x7f09001a;
        public static final int tvTitle=0x7f090002;
    }
    public static final class layout{
        public static final int activity_app_list=0x7f030000;
        public static final int activity_enter_pin=0x7f030001;
        public static final int activity_intruder_detail=0x7f030002;
        public static final int activity_intruder_gallery=0x7f030003;
        public static final int activity_lock_screen=0x7f030004;
        public static final int activity_main=0x7f030005;
        public static final int item_intruder_photo=0x7f030006;
    }
    public static final class string{
        public static final int accessibility_desc=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int cam_perm_needed=0x7f070006;
        public static final int cancel=0x7f070004;
        public static final int fingerprint_desc=0x7f070003;
        public static final int fingerprint_title=0x7f070002;
        public static final int intruder_selfie=0x7f070005;
    }
    public static final class style{
        public static final int AppTheme=0x7f080000;
        public static final int KeypadBtn=0x7f080001;
        public static final int PinBtn=0x7f080002;
    }
    public static final class xml{
        public static final int accessibility_service_config=0x7f050000;
        public static final int device_admin=0x7f050001;
    }
}
