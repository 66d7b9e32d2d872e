package com.velralio.mlp.smartdeviceconnector;

public final class R {
    public static final class anim {
        public static final int translate_open_enter=0x7f040000;
        public static final int translate_open_exit=0x7f040001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int back_rimoco_guidance=0x7f020000;
        public static final int back_rimoco_qrcode=0x7f020001;
        public static final int back_rimoco_qrcode_error=0x7f020002;
        public static final int back_rimoco_qrcode_loading=0x7f020003;
        public static final int bt_com_01=0x7f020004;
        public static final int bt_com_01_n=0x7f020005;
        public static final int bt_com_01_w=0x7f020006;
        public static final int bt_ok_02=0x7f020007;
        public static final int bt_ok_02_n=0x7f020008;
        public static final int bt_ok_02_w=0x7f020009;
        public static final int bt_rimoco_setting=0x7f02000a;
        public static final int bt_rimoco_setting_n=0x7f02000b;
        public static final int bt_rimoco_setting_w=0x7f02000c;
        public static final int com_back_white01=0x7f02000d;
        public static final int com_bt_back01=0x7f02000e;
        public static final int com_bt_dialogmenu=0x7f02000f;
        public static final int com_bt_dialogproperty=0x7f020010;
        public static final int com_bt_dialogselect_check=0x7f020011;
        public static final int com_bt_dialogselect_radio=0x7f020012;
        public static final int com_bt_dialogsetting_slide=0x7f020013;
        public static final int com_bt_dialogsubmenu=0x7f020014;
        public static final int com_bt_ok01=0x7f020015;
        public static final int icon_act_arrowleft_01_n=0x7f020016;
        public static final int icon_act_check=0x7f020017;
        public static final int icon_act_check_n=0x7f020018;
        public static final int icon_act_check_w=0x7f020019;
        public static final int icon_act_radio=0x7f02001a;
        public static final int icon_act_radio_n=0x7f02001b;
        public static final int icon_act_radio_w=0x7f02001c;
        public static final int icon_act_slide_03=0x7f02001d;
        public static final int icon_rimoco_appicon=0x7f02001e;
        public static final int icon_rimoco_guidance=0x7f02001f;
        public static final int icon_rimoco_info=0x7f020020;
        public static final int sys_back_rimoco_qrcode_error=0x7f020021;
        public static final int sys_back_rimoco_qrcode_loading=0x7f020022;
        public static final int sys_back_widget_3x2=0x7f020023;
        public static final int sys_back_widget_3x2_n=0x7f020024;
        public static final int sys_back_widget_3x2_w=0x7f020025;
        public static final int sys_icon_app_rimoco=0x7f020026;
        public static final int sys_icon_widget_rimoco_appicon=0x7f020027;
        public static final int sys_thumbnail_rimoco_qr_widget=0x7f020028;
        public static final int win_popup_01=0x7f020029;
    }
    public static final class id {
        public static final int btn_rimoco_setting=0x7f090002;
        public static final int button_auto_disconnect=0x7f09001f;
        public static final int button_back=0x7f090008;
        public static final int button_cancel=0x7f09000c;
        public static final int button_license=0x7f090025;
        public static final int button_ok=0x7f09000d;
        public static final int button_port=0x7f090022;
        public static final int chkbox_bluetooth_enabled=0x7f090021;
        public static final int chkbox_ssl_enabled=0x7f090024;
        public static final int chkbox_user_permission=0x7f09001e;
        public static final int edit_port_number=0x7f090013;
        public static final int group_auto_disconnect=0x7f090015;
        public static final int group_port_setting=0x7f090010;
        public static final int icon_rimoco_appicon=0x7f090001;
        public static final int icon_widget_rimoco=0x7f090006;
        public static final int image_qr=0x7f090004;
        public static final int layout_frame=0x7f09000b;
        public static final int layout_rimoco_qrcode=0x7f090003;
        public static final int layout_title=0x7f090000;
        public static final int progress_loading=0x7f090005;
        public static final int qr_image=0x7f090007;
        public static final int radio_12hour=0x7f09001d;
        public static final int radio_15min=0x7f090018;
        public static final int radio_30min=0x7f090019;
        public static final int radio_3hour=0x7f09001b;
        public static final int radio_5min=0x7f090017;
        public static final int radio_6hour=0x7f09001c;
        public static final int radio_hour=0x7f09001a;
        public static final int radio_manual=0x7f090016;
        public static final int radio_set=0x7f090011;
        public static final int radio_unset=0x7f090012;
        public static final int text_advice=0x7f090014;
        public static final int text_auto_disconnect=0x7f090020;
        public static final int text_error_port=0x7f09000f;
        public static final int text_guidance=0x7f09000e;
        public static final int text_license=0x7f09000a;
        public static final int text_port_setting=0x7f090023;
        public static final int text_title=0x7f090009;
    }
    public static final class layout {
        public static final int activity_show_qr=0x7f030000;
        public static final int appwidget_show_qr=0x7f030001;
        public static final int dialog_infomation=0x7f030002;
        public static final int dialog_port=0x7f030003;
        public static final int dialog_select=0x7f030004;
        public static final int dialog_setting=0x7f030005;
    }
    public static final class string {
        public static final int String_portnum_error=0x7f070023;
        public static final int app_name=0x7f070000;
        public static final int app_name_full=0x7f070001;
        public static final int app_name_short=0x7f070002;
        public static final int app_url=0x7f070003;
        public static final int stirng_item_12hour=0x7f070019;
        public static final int stirng_item_6hour=0x7f070018;
        public static final int string_auto_disconnect_guidance_A=0x7f07001a;
        public static final int string_auto_disconnect_guidance_B=0x7f07001b;
        public static final int string_button_auto_disconnect=0x7f070010;
        public static final int string_button_back=0x7f07000e;
        public static final int string_button_cancel=0x7f070006;
        public static final int string_button_license=0x7f07000c;
        public static final int string_button_ok=0x7f070005;
        public static final int string_button_port=0x7f07001c;
        public static final int string_button_port_number=0x7f070022;
        public static final int string_button_update=0x7f070007;
        public static final int string_chkbox_bluetooth_enabled=0x7f07000f;
        public static final int string_chkbox_port_setting=0x7f070021;
        public static final int string_chkbox_ssl_enabled=0x7f070009;
        public static final int string_chkbox_user_permition=0x7f07000a;
        public static final int string_item_15min=0x7f070014;
        public static final int string_item_30min=0x7f070015;
        public static final int string_item_3hour=0x7f070017;
        public static final int string_item_5min=0x7f070013;
        public static final int string_item_manual_disconnect=0x7f070012;
        public static final int string_item_one_hour=0x7f070016;
        public static final int string_item_set=0x7f07001d;
        public static final int string_item_unset=0x7f07001e;
        public static final int string_ports_guidance=0x7f070020;
        public static final int string_title=0x7f070004;
        public static final int string_title_auto_disconnect=0x7f070011;
        public static final int string_title_config=0x7f070008;
        public static final int string_title_license=0x7f07000d;
        public static final int string_title_port=0x7f07001f;
        public static final int string_user_guidance=0x7f07000b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int Dialog_Translate=0x7f080002;
        public static final int dialog_translate=0x7f080003;
    }
    public static final class xml {
        public static final int appwidget_show_qr=0x7f050000;
    }
}
