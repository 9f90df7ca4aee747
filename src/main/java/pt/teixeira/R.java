package pt.teixeira;

public final class R {
    public static final class anim {
        public static final int hide_to_bottom=0x7f040000;
        public static final int hide_to_top=0x7f040001;
        public static final int show_from_bottom=0x7f040002;
        public static final int show_from_left=0x7f040003;
        public static final int show_from_right=0x7f040004;
        public static final int show_from_top=0x7f040005;
        public static final int zoom_enter=0x7f040006;
        public static final int zoom_exit=0x7f040007;
        public static final int zoom_from_top=0x7f040008;
        public static final int zoom_in_with_fade=0x7f040009;
        public static final int zoom_out_with_fade=0x7f04000a;
    }
    public static final class array {
        public static final int baby_monitor_trigger_level_desc=0x7f0b0003;
        public static final int entry_pad_color=0x7f0b0001;
        public static final int entry_value_pad_color=0x7f0b0002;
        public static final int key_color_name=0x7f0b0004;
        public static final int keyboard_type_name=0x7f0b0005;
        public static final int pref_enhanced_volume_key_function=0x7f0b0000;
        public static final int smile_type_name=0x7f0b0006;
        public static final int smile_type_symbol=0x7f0b0007;
    }
    public static final class attr {
        public static final int buttonColorOnPress=0x7f010001;
        public static final int buttonColorOnRelease=0x7f010002;
        public static final int isCustomKey=0x7f010000;
        public static final int wheelColorOnRelease=0x7f010004;
        public static final int wheelColorOnTouch=0x7f010003;
    }
    public static final class color {
        public static final int button_background=0x7f070000;
        public static final int button_border=0x7f070007;
        public static final int button_disabled=0x7f070002;
        public static final int button_indicator=0x7f070001;
        public static final int color_black=0x7f07001a;
        public static final int color_blue=0x7f070018;
        public static final int color_green=0x7f070019;
        public static final int color_red=0x7f070016;
        public static final int color_yellow=0x7f070017;
        public static final int keyboard_black_background=0x7f070008;
        public static final int keyboard_blue_background=0x7f07000d;
        public static final int keyboard_brown_background=0x7f07000b;
        public static final int keyboard_green_background=0x7f07000e;
        public static final int keyboard_grey_background=0x7f07000c;
        public static final int keyboard_orange_background=0x7f07000f;
        public static final int keyboard_pink_background=0x7f07000a;
        public static final int keyboard_white_background=0x7f070009;
        public static final int main_title_foreground=0x7f070014;
        public static final int orange=0x7f070006;
        public static final int pad_color=0x7f070013;
        public static final int pad_scroll_bar_color=0x7f070015;
        public static final int title_background=0x7f070010;
        public static final int title_border_line=0x7f070011;
        public static final int title_foreground=0x7f070012;
        public static final int transparent_25=0x7f070003;
        public static final int transparent_50=0x7f070004;
        public static final int transparent_75=0x7f070005;
    }
    public static final class dimen {
        public static final int text_size_notes_big=0x7f0a0001;
        public static final int text_size_notes_small=0x7f0a0000;
        public static final int text_size_notes_title=0x7f0a0002;
        public static final int text_size_toggle_buttons=0x7f0a0003;
    }
    public static final class drawable {
        public static final int app_icon_babymonitor=0x7f020000;
        public static final int app_icon_blue_pad_256=0x7f020001;
        public static final int app_icon_blue_pad_512=0x7f020002;
        public static final int app_icon_blue_pad_64=0x7f020003;
        public static final int app_icon_blue_player=0x7f020004;
        public static final int app_icon_blue_player_web=0x7f020005;
        public static final int app_icon_blue_present_256=0x7f020006;
        public static final int app_icon_blue_present_512=0x7f020007;
        public static final int app_icon_blue_present_64=0x7f020008;
        public static final int app_icon_keyboard=0x7f020009;
        public static final int app_icon_keyboard_blue=0x7f02000a;
        public static final int app_icon_player_32=0x7f02000b;
        public static final int app_icon_player_64=0x7f02000c;
        public static final int app_icon_screenshot=0x7f02000d;
        public static final int app_icon_screenshot_blue=0x7f02000e;
        public static final int background_incoming_calls=0x7f02000f;
        public static final int balloon_background=0x7f020010;
        public static final int balloon_foreground=0x7f020011;
        public static final int balloon_shape=0x7f020012;
        public static final int bitmap_keyboard=0x7f020013;
        public static final int bitmap_lock=0x7f020014;
        public static final int bitmap_unlock=0x7f020015;
        public static final int blue_arrow_down_normal=0x7f020016;
        public static final int blue_arrow_down_pressed=0x7f020017;
        public static final int blue_arrow_up_normal=0x7f020018;
        public static final int blue_arrow_up_pressed=0x7f020019;
        public static final int border=0x7f02001a;
        public static final int btn_rating_star_off_normal=0x7f02001b;
        public static final int btn_rating_star_off_pressed=0x7f02001c;
        public static final int btn_rating_star_on_normal=0x7f02001d;
        public static final int btn_rating_star_on_pressed=0x7f02001e;
        public static final int button_black_pressed=0x7f02001f;
        public static final int button_black_released=0x7f020020;
        public static final int button_blue_pressed=0x7f020021;
        public static final int button_blue_released=0x7f020022;
        public static final int button_brown_pressed=0x7f020023;
        public static final int button_brown_released=0x7f020024;
        public static final int button_default_released=0x7f020025;
        public static final int button_green_pressed=0x7f020026;
        public static final int button_green_released=0x7f020027;
        public static final int button_grey_pressed=0x7f020028;
        public static final int button_grey_released=0x7f020029;
        public static final int button_orange_pressed=0x7f02002a;
        public static final int button_orange_released=0x7f02002b;
        public static final int button_pink_pressed=0x7f02002c;
        public static final int button_pink_released=0x7f02002d;
        public static final int button_selector_black=0x7f02002e;
        public static final int button_selector_blue=0x7f02002f;
        public static final int button_selector_brown=0x7f020030;
        public static final int button_selector_green=0x7f020031;
        public static final int button_selector_grey=0x7f020032;
        public static final int button_selector_orange=0x7f020033;
        public static final int button_selector_pink=0x7f020034;
        public static final int button_selector_white=0x7f020035;
        public static final int button_white_pressed=0x7f020036;
        public static final int button_white_released=0x7f020037;
        public static final int computer64x64=0x7f020038;
        public static final int default_icon=0x7f020039;
        public static final int fave_button_state_selector=0x7f02003a;
        public static final int gradient_000_whiteblue=0x7f02003b;
        public static final int gradient_045_wbw=0x7f02003c;
        public static final int gradient_rect_000_white_blue_white=0x7f02003d;
        public static final int gradient_vertical_up_transparent_to_white=0x7f02003e;
        public static final int gradient_vertical_up_white_to_transparent=0x7f02003f;
        public static final int ic_menu_files=0x7f020040;
        public static final int ic_menu_globe=0x7f020041;
        public static final int ic_menu_monitor=0x7f020042;
        public static final int ic_menu_recent=0x7f020043;
        public static final int ic_menu_smalltiles=0x7f020044;
        public static final int ic_menu_sun=0x7f020045;
        public static final int icon=0x7f020046;
        public static final int indicator_faves=0x7f020047;
        public static final int indicator_playlist=0x7f020048;
        public static final int indicator_single=0x7f020049;
        public static final int keyboard_2=0x7f02004a;
        public static final int mid_mouse_button_bitmap=0x7f02004b;
        public static final int mid_mouse_button_h128=0x7f02004c;
        public static final int mouse_button_background=0x7f02004d;
        public static final int mouse_button_normal=0x7f02004e;
        public static final int mouse_button_normal_landscape=0x7f02004f;
        public static final int mouse_button_pressed=0x7f020050;
        public static final int mouse_button_pressed_landscape=0x7f020051;
        public static final int mouse_original=0x7f020052;
        public static final int mouse_pad_background=0x7f020053;
        public static final int mouse_pad_button_left_normal=0x7f020054;
        public static final int mouse_pad_button_left_pressed=0x7f020055;
        public static final int mouse_pad_button_right_normal=0x7f020056;
        public static final int mouse_pad_button_right_pressed=0x7f020057;
        public static final int mouse_state_selector=0x7f020058;
        public static final int mouse_state_selector_landscape=0x7f020059;
        public static final int my_icon_area_capture_disabled=0x7f02005a;
        public static final int my_icon_area_capture_normal=0x7f02005b;
        public static final int my_icon_area_capture_pressed=0x7f02005c;
        public static final int my_icon_arrow_d_orange=0x7f02005d;
        public static final int my_icon_arrow_d_white=0x7f02005e;
        public static final int my_icon_arrow_l_orange=0x7f02005f;
        public static final int my_icon_arrow_l_white=0x7f020060;
        public static final int my_icon_arrow_left=0x7f020061;
        public static final int my_icon_arrow_r_orange=0x7f020062;
        public static final int my_icon_arrow_r_white=0x7f020063;
        public static final int my_icon_arrow_right=0x7f020064;
        public static final int my_icon_arrow_u_orange=0x7f020065;
        public static final int my_icon_arrow_u_white=0x7f020066;
        public static final int my_icon_baby_monitor_call_in_normal=0x7f020067;
        public static final int my_icon_baby_monitor_call_in_pressed=0x7f020068;
        public static final int my_icon_baby_monitor_call_setting_checked=0x7f020069;
        public static final int my_icon_baby_monitor_call_setting_normal=0x7f02006a;
        public static final int my_icon_baby_monitor_call_setting_pressed=0x7f02006b;
        public static final int my_icon_baby_monitor_mic_0=0x7f02006c;
        public static final int my_icon_baby_monitor_mic_1=0x7f02006d;
        public static final int my_icon_baby_monitor_mic_2=0x7f02006e;
        public static final int my_icon_baby_monitor_mic_3=0x7f02006f;
        public static final int my_icon_baby_monitor_server_setting_checked=0x7f020070;
        public static final int my_icon_baby_monitor_server_setting_normal=0x7f020071;
        public static final int my_icon_baby_monitor_server_setting_pressed=0x7f020072;
        public static final int my_icon_baby_monitor_sms_in_normal=0x7f020073;
        public static final int my_icon_baby_monitor_sms_in_pressed=0x7f020074;
        public static final int my_icon_baby_monitor_sms_setting_checked=0x7f020075;
        public static final int my_icon_baby_monitor_sms_setting_normal=0x7f020076;
        public static final int my_icon_baby_monitor_sms_setting_pressed=0x7f020077;
        public static final int my_icon_baby_monitor_start_normal=0x7f020078;
        public static final int my_icon_baby_monitor_start_pressed=0x7f020079;
        public static final int my_icon_baby_monitor_trigger_high=0x7f02007a;
        public static final int my_icon_baby_monitor_trigger_low=0x7f02007b;
        public static final int my_icon_baby_monitor_trigger_normal=0x7f02007c;
        public static final int my_icon_browser=0x7f02007d;
        public static final int my_icon_delete_capture_normal=0x7f02007e;
        public static final int my_icon_delete_capture_pressed=0x7f02007f;
        public static final int my_icon_facebook=0x7f020080;
        public static final int my_icon_fave=0x7f020081;
        public static final int my_icon_folder=0x7f020082;
        public static final int my_icon_keyboard_white=0x7f020083;
        public static final int my_icon_lock_white=0x7f020084;
        public static final int my_icon_mail=0x7f020085;
        public static final int my_icon_movie=0x7f020086;
        public static final int my_icon_music=0x7f020087;
        public static final int my_icon_next_action_normal=0x7f020088;
        public static final int my_icon_next_action_pressed=0x7f020089;
        public static final int my_icon_page_down=0x7f02008a;
        public static final int my_icon_page_up=0x7f02008b;
        public static final int my_icon_playlist=0x7f02008c;
        public static final int my_icon_projector=0x7f02008d;
        public static final int my_icon_refresh=0x7f02008e;
        public static final int my_icon_return_normal=0x7f02008f;
        public static final int my_icon_return_pressed=0x7f020090;
        public static final int my_icon_save_capture_normal=0x7f020091;
        public static final int my_icon_save_capture_pressed=0x7f020092;
        public static final int my_icon_screen_capture_disabled=0x7f020093;
        public static final int my_icon_screen_capture_normal=0x7f020094;
        public static final int my_icon_screen_capture_pressed=0x7f020095;
        public static final int my_icon_send_capture_normal=0x7f020096;
        public static final int my_icon_send_capture_pressed=0x7f020097;
        public static final int my_icon_shut_down=0x7f020098;
        public static final int my_icon_twitter=0x7f020099;
        public static final int my_icon_unlock_white=0x7f02009a;
        public static final int my_icon_view_capture_disabled=0x7f02009b;
        public static final int my_icon_view_capture_normal=0x7f02009c;
        public static final int my_icon_view_capture_pressed=0x7f02009d;
        public static final int my_icon_vol_down=0x7f02009e;
        public static final int my_icon_vol_mute=0x7f02009f;
        public static final int my_icon_vol_up=0x7f0200a0;
        public static final int my_icon_zoom_in=0x7f0200a1;
        public static final int my_icon_zoom_out=0x7f0200a2;
        public static final int next_action_button_selector=0x7f0200a3;
        public static final int offline_icon=0x7f0200a4;
        public static final int online_icon=0x7f0200a5;
        public static final int out_of_memory=0x7f0200a6;
        public static final int phone64x64=0x7f0200a7;
        public static final int player_button_normal=0x7f0200a8;
        public static final int player_button_pressed=0x7f0200a9;
        public static final int popup_window_background=0x7f0200aa;
        public static final int presentation_notes_background=0x7f0200ab;
        public static final int previous_action_button_selector=0x7f0200ac;
        public static final int screenshot_background=0x7f0200ad;
        public static final int scroll_bar_shape=0x7f0200ae;
        public static final int scroll_pad_shape=0x7f0200af;
        public static final int scroll_pad_shape_background=0x7f0200b0;
        public static final int scroll_pad_shape_foreground=0x7f0200b1;
        public static final int scrollbar_handle=0x7f0200b2;
        public static final int selector_baby_monitor_call_cry_button=0x7f0200b3;
        public static final int selector_baby_monitor_call_in_button=0x7f0200b4;
        public static final int selector_baby_monitor_server_button_offline=0x7f0200b5;
        public static final int selector_baby_monitor_server_button_online=0x7f0200b6;
        public static final int selector_baby_monitor_sms_cry_button=0x7f0200b7;
        public static final int selector_baby_monitor_sms_in_button=0x7f0200b8;
        public static final int selector_baby_monitor_start_button=0x7f0200b9;
        public static final int selector_icon_area_capture=0x7f0200ba;
        public static final int selector_icon_delete_capture=0x7f0200bb;
        public static final int selector_icon_next_area_capture_action=0x7f0200bc;
        public static final int selector_icon_return_capture=0x7f0200bd;
        public static final int selector_icon_save_capture=0x7f0200be;
        public static final int selector_icon_screen_capture=0x7f0200bf;
        public static final int selector_icon_send_capture=0x7f0200c0;
        public static final int selector_icon_view_capture=0x7f0200c1;
        public static final int selector_lock_button=0x7f0200c2;
        public static final int selector_mouse_pad_button_left=0x7f0200c3;
        public static final int selector_mouse_pad_button_right=0x7f0200c4;
        public static final int selector_player_button=0x7f0200c5;
        public static final int selector_player_button_inverted=0x7f0200c6;
        public static final int sym_keyboard_return=0x7f0200c7;
        public static final int sym_keyboard_return_black=0x7f0200c8;
        public static final int sym_keyboard_shift=0x7f0200c9;
        public static final int sym_keyboard_shift_black=0x7f0200ca;
        public static final int track_ball=0x7f0200cb;
    }
    public static final class id {
        public static final int actionLayout=0x7f0d003e;
        public static final int admobContent=0x7f0d0027;
        public static final int adsFlipper=0x7f0d0024;
        public static final int areaCaptureButtonsPanel=0x7f0d005c;
        public static final int arrowDown=0x7f0d0086;
        public static final int arrowLeft=0x7f0d0084;
        public static final int arrowRight=0x7f0d0085;
        public static final int arrowUp=0x7f0d0083;
        public static final int arrowsPad=0x7f0d0082;
        public static final int arrowsPadLayout=0x7f0d0081;
        public static final int bottomTextView=0x7f0d008d;
        public static final int buttonsLayout=0x7f0d0087;
        public static final int chrono=0x7f0d007b;
        public static final int chronometer=0x7f0d004e;
        public static final int clearInkBtn=0x7f0d004b;
        public static final int containerKeyboard=0x7f0d000e;
        public static final int controlButtonsLayout=0x7f0d0057;
        public static final int controlsLayout=0x7f0d0029;
        public static final int decibelView=0x7f0d0005;
        public static final int deviceIcon=0x7f0d006c;
        public static final int deviceMac=0x7f0d006e;
        public static final int deviceName=0x7f0d006d;
        public static final int device_list_layout=0x7f0d0067;
        public static final int drawScrollToggleBtn=0x7f0d004a;
        public static final int dummyView=0x7f0d0028;
        public static final int elapsedTimeLabel=0x7f0d004d;
        public static final int empty_1=0x7f0d005d;
        public static final int empty_2=0x7f0d005f;
        public static final int functionAreaShot=0x7f0d005a;
        public static final int functionBackBrowser=0x7f0d0011;
        public static final int functionBlueserverSettings=0x7f0d0002;
        public static final int functionCallSettings=0x7f0d0003;
        public static final int functionFavoritesBrowser=0x7f0d0014;
        public static final int functionForwardBrowser=0x7f0d0012;
        public static final int functionLaunchBrowser=0x7f0d0010;
        public static final int functionLaunchFacebook=0x7f0d0016;
        public static final int functionLaunchMail=0x7f0d0015;
        public static final int functionLaunchTwitter=0x7f0d0017;
        public static final int functionPageDown=0x7f0d001a;
        public static final int functionPageUp=0x7f0d001b;
        public static final int functionPrintScreen=0x7f0d0059;
        public static final int functionRefreshBrowser=0x7f0d0013;
        public static final int functionSetTriggerLevel=0x7f0d0008;
        public static final int functionSmsSettings=0x7f0d0004;
        public static final int functionViewFiles=0x7f0d005b;
        public static final int functionViewIncomingCalls=0x7f0d0009;
        public static final int functionViewIncomingMessages=0x7f0d000b;
        public static final int functionZoomIn=0x7f0d0019;
        public static final int functionZoomOut=0x7f0d0018;
        public static final int keyboard=0x7f0d0072;
        public static final int keyboardView=0x7f0d001d;
        public static final int l_Button=0x7f0d0021;
        public static final int l_lockButton=0x7f0d002b;
        public static final int labelBalloonsMidText=0x7f0d0050;
        public static final int labelCurrentSlide=0x7f0d004f;
        public static final int labelTotalSlides=0x7f0d0051;
        public static final int layoutTimeCounter=0x7f0d004c;
        public static final int layoutVolumeBtns=0x7f0d0033;
        public static final int leftButton=0x7f0d0088;
        public static final int lineSeparation=0x7f0d002a;
        public static final int lineSeparation2=0x7f0d0025;
        public static final int lineSeparation3=0x7f0d0052;
        public static final int linearLayoutLockButtons=0x7f0d0030;
        public static final int linearLayoutMouseButtons=0x7f0d0020;
        public static final int listFavs=0x7f0d0071;
        public static final int listFiles=0x7f0d006f;
        public static final int listItemLayout=0x7f0d0073;
        public static final int listRecent=0x7f0d0070;
        public static final int list_item_fave=0x7f0d0076;
        public static final int list_item_icon=0x7f0d0074;
        public static final int list_item_text=0x7f0d0075;
        public static final int mainButtonsPanel=0x7f0d0058;
        public static final int mainLayout=0x7f0d001f;
        public static final int menu_delete_recent=0x7f0d0090;
        public static final int menu_exit=0x7f0d0096;
        public static final int menu_get_files=0x7f0d0098;
        public static final int menu_go_to_root=0x7f0d008e;
        public static final int menu_help=0x7f0d0099;
        public static final int menu_key_color=0x7f0d0093;
        public static final int menu_keyboard_type=0x7f0d0094;
        public static final int menu_scan_devices=0x7f0d0091;
        public static final int menu_start_present=0x7f0d0097;
        public static final int menu_user_preferences=0x7f0d0092;
        public static final int menu_view_path=0x7f0d008f;
        public static final int menu_web_mode=0x7f0d0095;
        public static final int messageBoard=0x7f0d0056;
        public static final int midMouseButton=0x7f0d0023;
        public static final int mobfoxContent=0x7f0d0026;
        public static final int modeImg=0x7f0d0039;
        public static final int mouseBtnLeft=0x7f0d000f;
        public static final int mouseBtnRight=0x7f0d001c;
        public static final int mousePad=0x7f0d007e;
        public static final int muteBtn=0x7f0d0035;
        public static final int new_devices=0x7f0d006b;
        public static final int nextActionArrow=0x7f0d0040;
        public static final int nextAreaCaptureAction=0x7f0d005e;
        public static final int nextBtn=0x7f0d0036;
        public static final int notesAreaScrollView=0x7f0d0044;
        public static final int notesAreaTextView=0x7f0d0046;
        public static final int notesButtonsLayout=0x7f0d0047;
        public static final int notesCommentsToggleBtn=0x7f0d0049;
        public static final int notesLayout=0x7f0d0041;
        public static final int notesSep_1=0x7f0d0043;
        public static final int notesSep_2=0x7f0d0045;
        public static final int notesTitleLabel=0x7f0d0042;
        public static final int notificationText=0x7f0d003b;
        public static final int onlineStatusImage=0x7f0d0065;
        public static final int optionMailFile=0x7f0d0062;
        public static final int optionReturn=0x7f0d0063;
        public static final int optionSaveOrDeleteFile=0x7f0d0061;
        public static final int optionsButtonsPanel=0x7f0d0060;
        public static final int padLayout=0x7f0d001e;
        public static final int paired_devices=0x7f0d0069;
        public static final int panelAdjustment=0x7f0d0007;
        public static final int panelNotification=0x7f0d0001;
        public static final int player=0x7f0d0037;
        public static final int playlistData=0x7f0d008a;
        public static final int previousActionArrow=0x7f0d003f;
        public static final int previousBtn=0x7f0d0034;
        public static final int r_Button=0x7f0d0022;
        public static final int r_lockButton=0x7f0d0031;
        public static final int rightButton=0x7f0d0089;
        public static final int root=0x7f0d0000;
        public static final int rootMousePad=0x7f0d007d;
        public static final int screenshotView=0x7f0d0055;
        public static final int scrollBar=0x7f0d0080;
        public static final int scrollBarLayout=0x7f0d007f;
        public static final int selectedSlideView=0x7f0d003d;
        public static final int showKeyboard=0x7f0d002e;
        public static final int showNotesSelectBar=0x7f0d003c;
        public static final int showNumberOfCalls=0x7f0d000a;
        public static final int showNumberOfSms=0x7f0d000c;
        public static final int showSlideSelectBar=0x7f0d003a;
        public static final int slideSelectedIndex=0x7f0d0054;
        public static final int slidesList=0x7f0d0053;
        public static final int startMonitor=0x7f0d0006;
        public static final int startWindowImageView=0x7f0d008c;
        public static final int stateInfoArea=0x7f0d0079;
        public static final int statusLabelTextSwicther=0x7f0d002f;
        public static final int textInfoArea=0x7f0d007a;
        public static final int textPadToggleBtn=0x7f0d0048;
        public static final int title_left_text=0x7f0d0064;
        public static final int title_new_devices=0x7f0d006a;
        public static final int title_paired_devices=0x7f0d0068;
        public static final int title_right_text=0x7f0d0066;
        public static final int topTextView=0x7f0d008b;
        public static final int totalTime=0x7f0d007c;
        public static final int trackNameLabel=0x7f0d0038;
        public static final int trackTimeLabel=0x7f0d0077;
        public static final int wheelControl=0x7f0d0078;
        public static final int windowsControlsLayout=0x7f0d000d;
        public static final int zoomControls=0x7f0d0032;
        public static final int zoomInButton=0x7f0d002c;
        public static final int zoomOutButton=0x7f0d002d;
    }
    public static final class layout {
        public static final int blue_baby_monitor_main=0x7f030000;
        public static final int blue_keyboard_main=0x7f030001;
        public static final int blue_mouse_main=0x7f030002;
        public static final int blue_pad_main=0x7f030003;
        public static final int blue_player_main=0x7f030004;
        public static final int blue_present_main_landscape=0x7f030005;
        public static final int blue_present_main_portrait=0x7f030006;
        public static final int blue_screenshot_main=0x7f030007;
        public static final int custom_title=0x7f030008;
        public static final int device_list=0x7f030009;
        public static final int device_name=0x7f03000a;
        public static final int file_browser_tab=0x7f03000b;
        public static final int key_popup_layout=0x7f03000c;
        public static final int keyboard_view_black=0x7f03000d;
        public static final int keyboard_view_blue=0x7f03000e;
        public static final int keyboard_view_brown=0x7f03000f;
        public static final int keyboard_view_green=0x7f030010;
        public static final int keyboard_view_grey=0x7f030011;
        public static final int keyboard_view_orange=0x7f030012;
        public static final int keyboard_view_pink=0x7f030013;
        public static final int keyboard_view_white=0x7f030014;
        public static final int list_item_view=0x7f030015;
        public static final int main=0x7f030016;
        public static final int media_player_view=0x7f030017;
        public static final int mouse_pad_view=0x7f030018;
        public static final int player_playlist=0x7f030019;
        public static final int pref_title_auto_connect=0x7f03001a;
        public static final int pref_title_donate=0x7f03001b;
        public static final int pref_title_sound=0x7f03001c;
        public static final int pref_title_support=0x7f03001d;
        public static final int splash_screen=0x7f03001e;
    }
    public static final class menu {
        public static final int file_browse_menu=0x7f0c0000;
        public static final int keyboard_menu=0x7f0c0001;
        public static final int option_and_file_menu=0x7f0c0002;
        public static final int option_menu=0x7f0c0003;
    }
    public static final class raw {
        public static final int camera_shot=0x7f060000;
        public static final int key_down_sound=0x7f060001;
        public static final int mouse_click=0x7f060002;
        public static final int whats_new_media_player=0x7f060003;
    }
    public static final class string {
        public static final int app_name=0x7f090001;
        public static final int baby_monitor_no_incoming_call=0x7f09000e;
        public static final int baby_monitor_no_incoming_sms=0x7f09000f;
        public static final int baby_monitor_trigger_level_prompt_title=0x7f09000d;
        public static final int bt_not_enabled_leaving_bluepad=0x7f090014;
        public static final int bt_not_enabled_leaving_bluekeyboard=0x7f090015;
        public static final int bt_not_enabled_leaving_bluemouse=0x7f090013;
        public static final int bt_not_enabled_leaving_blueplayer=0x7f090017;
        public static final int bt_not_enabled_leaving_bluepresent=0x7f090016;
        public static final int category_connect_title=0x7f090025;
        public static final int category_donate_title=0x7f09004a;
        public static final int category_enhanced_title=0x7f09002d;
        public static final int category_support_title=0x7f090049;
        public static final int color_black=0x7f090008;
        public static final int color_blue=0x7f09000a;
        public static final int color_green=0x7f09000b;
        public static final int color_red=0x7f090009;
        public static final int color_yellow=0x7f09000c;
        public static final int hello=0x7f090000;
        public static final int media_not_available=0x7f090067;
        public static final int menu_connect=0x7f090018;
        public static final int menu_delete_recent=0x7f090022;
        public static final int menu_discover=0x7f090019;
        public static final int menu_files=0x7f09001c;
        public static final int menu_go_to_root=0x7f090020;
        public static final int menu_help=0x7f09001f;
        public static final int menu_key_color=0x7f09004b;
        public static final int menu_keyboard_type=0x7f09004c;
        public static final int menu_preferences=0x7f09001a;
        public static final int menu_show_playlist=0x7f09001e;
        public static final int menu_signout=0x7f09001b;
        public static final int menu_smiley=0x7f09004d;
        public static final int menu_start_present=0x7f09001d;
        public static final int menu_view_path=0x7f090021;
        public static final int none_found=0x7f090005;
        public static final int none_paired=0x7f090004;
        public static final int not_connected=0x7f090011;
        public static final int notification_message_1=0x7f090068;
        public static final int notification_message_2_desc=0x7f09006a;
        public static final int notification_message_2_title=0x7f090069;
        public static final int pref_paired_device_summary=0x7f09002c;
        public static final int pref_paired_device_title=0x7f09002b;
        public static final int popup_A_alternatives=0x7f090053;
        public static final int popup_C_alternatives=0x7f090054;
        public static final int popup_D_alternatives=0x7f090055;
        public static final int popup_E_alternatives=0x7f090056;
        public static final int popup_G_alternatives=0x7f090057;
        public static final int popup_I_alternatives=0x7f090058;
        public static final int popup_J_alternatives=0x7f090059;
        public static final int popup_K_alternatives=0x7f09005a;
        public static final int popup_L_alternatives=0x7f09005b;
        public static final int popup_N_alternatives=0x7f09005c;
        public static final int popup_O_alternatives=0x7f09005d;
        public static final int popup_R_alternatives=0x7f09005e;
        public static final int popup_S_alternatives=0x7f09005f;
        public static final int popup_T_alternatives=0x7f090060;
        public static final int popup_U_alternatives=0x7f090061;
        public static final int popup_W_alternatives=0x7f090062;
        public static final int popup_Y_alternatives=0x7f090063;
        public static final int popup_Z_alternatives=0x7f090064;
        public static final int popup_iota_alternatives=0x7f090065;
        public static final int popup_number_keyboard=0x7f09004f;
        public static final int popup_punctuation=0x7f090051;
        public static final int popup_symbols=0x7f090050;
        public static final int popup_symbols_and_punctuation=0x7f090052;
        public static final int popup_ypsilon_alternatives=0x7f090066;
        public static final int pref_connect_auto_summary=0x7f090027;
        public static final int pref_connect_auto_title=0x7f090026;
        public static final int pref_connect_dialog_title=0x7f090028;
        public static final int pref_connect_list_summary=0x7f09002a;
        public static final int pref_connect_list_title=0x7f090029;
        public static final int pref_enhanced_full_screen_summary=0x7f090047;
        public static final int pref_enhanced_full_screen_summary_2=0x7f090048;
        public static final int pref_enhanced_full_screen_title=0x7f090046;
        public static final int pref_enhanced_key_as_slide_switcher_dialog_title=0x7f090041;
        public static final int pref_enhanced_key_as_slide_switcher_summary=0x7f090040;
        public static final int pref_enhanced_key_as_slide_switcher_title=0x7f09003f;
        public static final int pref_enhanced_lock_buttons_summary=0x7f090037;
        public static final int pref_enhanced_lock_buttons_title=0x7f090036;
        public static final int pref_enhanced_midbutton_summary=0x7f090035;
        public static final int pref_enhanced_midbutton_title=0x7f090034;
        public static final int pref_enhanced_notes_size_summary=0x7f090045;
        public static final int pref_enhanced_notes_size_title=0x7f090044;
        public static final int pref_enhanced_pad_button_size_summary=0x7f090039;
        public static final int pref_enhanced_pad_button_size_title=0x7f090038;
        public static final int pref_enhanced_pad_sensivity_summary=0x7f09003b;
        public static final int pref_enhanced_pad_sensivity_summary_keyboard=0x7f09003c;
        public static final int pref_enhanced_pad_sensivity_title=0x7f09003a;
        public static final int pref_enhanced_player_auto_start_summary=0x7f09006c;
        public static final int pref_enhanced_player_auto_start_title=0x7f09006b;
        public static final int pref_enhanced_screenshot_pointer_summary=0x7f090072;
        public static final int pref_enhanced_screenshot_pointer_title=0x7f090071;
        public static final int pref_enhanced_slide_arrow_summary=0x7f09003e;
        public static final int pref_enhanced_slide_arrow_title=0x7f09003d;
        public static final int pref_enhanced_slide_quality_summary=0x7f090043;
        public static final int pref_enhanced_slide_quality_title=0x7f090042;
        public static final int pref_enhanced_sound_summary=0x7f09002f;
        public static final int pref_enhanced_sound_title=0x7f09002e;
        public static final int pref_enhanced_time_scroll_speed_summary=0x7f090070;
        public static final int pref_enhanced_time_scroll_speed_title=0x7f09006f;
        public static final int pref_enhanced_vibrate_player_summary=0x7f090033;
        public static final int pref_enhanced_vibrate_slide_summary=0x7f090032;
        public static final int pref_enhanced_vibrate_summary=0x7f090031;
        public static final int pref_enhanced_vibrate_title=0x7f090030;
        public static final int pref_enhanced_video_full_screen_summary=0x7f09006e;
        public static final int pref_enhanced_video_full_screen_title=0x7f09006d;
        public static final int scanning=0x7f090002;
        public static final int select_device=0x7f090003;
        public static final int title_activity_user_preferences=0x7f090010;
        public static final int title_connecting=0x7f090012;
        public static final int title_keypopup_layout=0x7f09004e;
        public static final int title_other_devices=0x7f090007;
        public static final int title_paired_devices=0x7f090006;
        public static final int toast_msg_volume_dw=0x7f090024;
        public static final int toast_msg_volume_up=0x7f090023;
    }
    public static final class style {
        public static final int theme_keys_black=0x7f080000;
        public static final int theme_keys_blue=0x7f080005;
        public static final int theme_keys_brown=0x7f080003;
        public static final int theme_keys_green=0x7f080006;
        public static final int theme_keys_grey=0x7f080004;
        public static final int theme_keys_orange=0x7f080007;
        public static final int theme_keys_pink=0x7f080002;
        public static final int theme_keys_white=0x7f080001;
    }
    public static final class styleable {
        /** Attributes that can be used with a DoubleKeyboardView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DoubleKeyboardView_isCustomKey pt.teixeira:isCustomKey}</code></td><td></td></tr>
           </table>
           @see #DoubleKeyboardView_isCustomKey
         */
        public static final int[] DoubleKeyboardView = {
            0x7f010000
        };
        public static final int DoubleKeyboardView_isCustomKey = 0;
        /** Attributes that can be used with a SlideShow.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SlideShow_android_galleryItemBackground android:galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #SlideShow_android_galleryItemBackground
         */
        public static final int[] SlideShow = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #SlideShow} array.

          @attr name android:galleryItemBackground
        */
        public static final int SlideShow_android_galleryItemBackground = 0;
        /** Attributes that can be used with a WheelController.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #WheelController_buttonColorOnPress pt.teixeira:buttonColorOnPress}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelController_buttonColorOnRelease pt.teixeira:buttonColorOnRelease}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelController_wheelColorOnTouch pt.teixeira:wheelColorOnTouch}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelController_wheelColorOnRelease pt.teixeira:wheelColorOnRelease}</code></td><td></td></tr>
           </table>
           @see #WheelController_buttonColorOnPress
           @see #WheelController_buttonColorOnRelease
           @see #WheelController_wheelColorOnRelease
           @see #WheelController_wheelColorOnTouch
         */
        public static final int[] WheelController = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004
        };
        public static final int WheelController_buttonColorOnPress = 0;
        public static final int WheelController_buttonColorOnRelease = 1;
        public static final int WheelController_wheelColorOnRelease = 3;
        public static final int WheelController_wheelColorOnTouch = 2;
    }
    public static final class xml {
        public static final int key_popup_template=0x7f050000;
        public static final int keyboard_view_azerty=0x7f050001;
        public static final int keyboard_view_cyrillic=0x7f050002;
        public static final int keyboard_view_greek=0x7f050003;
        public static final int keyboard_view_korean=0x7f050004;
        public static final int keyboard_view_qwerty_es=0x7f050005;
        public static final int keyboard_view_qwerty_pt=0x7f050006;
        public static final int keyboard_view_qwerty_us=0x7f050007;
        public static final int keyboard_view_qwertz=0x7f050008;
        public static final int preferences_babymonitor_lite=0x7f050009;
        public static final int preferences_babymonitor_pro=0x7f05000a;
        public static final int preferences_blue_keyboard_lite=0x7f05000b;
        public static final int preferences_blue_keyboard_pro=0x7f05000c;
        public static final int preferences_blue_pad_lite=0x7f05000d;
        public static final int preferences_blue_pad_pro=0x7f05000e;
        public static final int preferences_bluemouse_lite=0x7f05000f;
        public static final int preferences_bluemouse_pro=0x7f050010;
        public static final int preferences_blueplayer_lite=0x7f050011;
        public static final int preferences_blueplayer_pro=0x7f050012;
        public static final int preferences_bluepresent_lite=0x7f050013;
        public static final int preferences_bluepresent_pro=0x7f050014;
        public static final int preferences_screenshot_lite=0x7f050015;
        public static final int preferences_screenshot_pro=0x7f050016;
    }
}
