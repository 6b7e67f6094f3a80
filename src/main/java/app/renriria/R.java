package app.renriria;

public final class R {
    private R() {}

    public final static class color {
        private color() {}

        public static int accent=0x7f010000;
        public static int bg=0x7f010001;
        public static int icon_bg=0x7f010002;
    }

    public final static class drawable {
        private drawable() {}

        public static int banner=0x7f020000;
        public static int ic_fg=0x7f020001;
        public static int ic_stat=0x7f020002;
    }

    public final static class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f030000;
    }

    public final static class plurals {
        private plurals() {}

        public static int pin_sched_conflict_title=0x7f040000;
        public static int pin_sched_count=0x7f040001;
        public static int pin_sched_who_some=0x7f040002;
        public static int stats_active_days=0x7f040003;
        public static int stats_opens=0x7f040004;
    }

    public final static class string {
        private string() {}

        public static int actions_heading=0x7f050000;
        public static int adb_body=0x7f050001;
        public static int adb_button=0x7f050002;
        public static int adb_title=0x7f050003;
        public static int adb_update_address=0x7f050004;
        public static int adb_update_allow=0x7f050005;
        public static int adb_update_bad_address=0x7f050006;
        public static int adb_update_connecting=0x7f050007;
        public static int adb_update_done=0x7f050008;
        public static int adb_update_downgrade=0x7f050009;
        public static int adb_update_failed=0x7f05000a;
        public static int adb_update_grant=0x7f05000b;
        public static int adb_update_granted=0x7f05000c;
        public static int adb_update_granting=0x7f05000d;
        public static int adb_update_help=0x7f05000e;
        public static int adb_update_installing=0x7f05000f;
        public static int adb_update_intro=0x7f050010;
        public static int adb_update_open=0x7f050011;
        public static int adb_update_phone_version=0x7f050012;
        public static int adb_update_pick=0x7f050013;
        public static int adb_update_progress=0x7f050014;
        public static int adb_update_send_self=0x7f050015;
        public static int adb_update_sig_mismatch=0x7f050016;
        public static int adb_update_title=0x7f050017;
        public static int adb_update_tv_version=0x7f050018;
        public static int allowed_from=0x7f050019;
        public static int allowed_until=0x7f05001a;
        public static int any_time=0x7f05001b;
        public static int app_info=0x7f05001c;
        public static int app_name=0x7f05001d;
        public static int apps_heading=0x7f05001e;
        public static int apps_hint=0x7f05001f;
        public static int block_blocked=0x7f050020;
        public static int block_blocked_d=0x7f050021;
        public static int block_break=0x7f050022;
        public static int block_break_d=0x7f050023;
        public static int block_hours=0x7f050024;
        public static int block_hours_d=0x7f050025;
        public static int block_limit=0x7f050026;
        public static int block_limit_d=0x7f050027;
        public static int block_pin=0x7f050028;
        public static int block_pin_d=0x7f050029;
        public static int block_pin_own_always=0x7f05002a;
        public static int block_pin_own_until=0x7f05002b;
        public static int block_pin_until=0x7f05002c;
        public static int break_every=0x7f05002d;
        public static int break_length=0x7f05002e;
        public static int break_value=0x7f05002f;
        public static int change_pin=0x7f050030;
        public static int channel_alerts=0x7f050031;
        public static int channel_service=0x7f050032;
        public static int days_every=0x7f050033;
        public static int days_none=0x7f050034;
        public static int days_weekdays=0x7f050035;
        public static int days_weekend=0x7f050036;
        public static int detail_today=0x7f050037;
        public static int enter_current_pin=0x7f050038;
        public static int enter_pin=0x7f050039;
        public static int go_home=0x7f05003a;
        public static int keyboard_bubble=0x7f05003b;
        public static int keyboard_bubble_sent=0x7f05003c;
        public static int keyboard_clear=0x7f05003d;
        public static int keyboard_enter=0x7f05003e;
        public static int keyboard_failed=0x7f05003f;
        public static int keyboard_fix=0x7f050040;
        public static int keyboard_fix_failed=0x7f050041;
        public static int keyboard_hint=0x7f050042;
        public static int keyboard_intro=0x7f050043;
        public static int keyboard_no_field=0x7f050044;
        public static int keyboard_not_enabled=0x7f050045;
        public static int keyboard_not_enabled_fix=0x7f050046;
        public static int keyboard_old_tv=0x7f050047;
        public static int keyboard_open=0x7f050048;
        public static int keyboard_reload=0x7f050049;
        public static int keyboard_service_desc=0x7f05004a;
        public static int keyboard_service_label=0x7f05004b;
        public static int keyboard_status_field=0x7f05004c;
        public static int keyboard_status_password=0x7f05004d;
        public static int keyboard_status_waiting=0x7f05004e;
        public static int keyboard_title=0x7f05004f;
        public static int keyboard_tv_adb=0x7f050050;
        public static int keyboard_tv_adb_body=0x7f050051;
        public static int keyboard_tv_hint=0x7f050052;
        public static int keyboard_tv_row=0x7f050053;
        public static int keyboard_tv_stuck=0x7f050054;
        public static int keyboard_tv_stuck_hint=0x7f050055;
        public static int limit_used_up=0x7f050056;
        public static int loading=0x7f050057;
        public static int lock_now=0x7f050058;
        public static int locked_text=0x7f050059;
        public static int off=0x7f05005a;
        public static int on=0x7f05005b;
        public static int open_app=0x7f05005c;
        public static int perm_battery=0x7f05005d;
        public static int perm_battery_desc=0x7f05005e;
        public static int perm_notif=0x7f05005f;
        public static int perm_notif_desc=0x7f050060;
        public static int perm_overlay=0x7f050061;
        public static int perm_overlay_desc=0x7f050062;
        public static int perm_usage=0x7f050063;
        public static int perm_usage_desc=0x7f050064;
        public static int permissions=0x7f050065;
        public static int pin_always=0x7f050066;
        public static int pin_between=0x7f050067;
        public static int pin_choose=0x7f050068;
        public static int pin_confirm=0x7f050069;
        public static int pin_extra_time=0x7f05006a;
        public static int pin_from=0x7f05006b;
        public static int pin_locked_out=0x7f05006c;
        public static int pin_mismatch=0x7f05006d;
        public static int pin_sched_active=0x7f05006e;
        public static int pin_sched_all=0x7f05006f;
        public static int pin_sched_all_d=0x7f050070;
        public static int pin_sched_apps=0x7f050071;
        public static int pin_sched_conflict_body=0x7f050072;
        public static int pin_sched_conflict_fix=0x7f050073;
        public static int pin_sched_days=0x7f050074;
        public static int pin_sched_days_midnight=0x7f050075;
        public static int pin_sched_enabled=0x7f050076;
        public static int pin_sched_inactive=0x7f050077;
        public static int pin_sched_intro=0x7f050078;
        public static int pin_sched_no_days=0x7f050079;
        public static int pin_sched_old_tv=0x7f05007a;
        public static int pin_sched_open=0x7f05007b;
        public static int pin_sched_own_always=0x7f05007c;
        public static int pin_sched_own_window=0x7f05007d;
        public static int pin_sched_summary_on=0x7f05007e;
        public static int pin_sched_tick_all=0x7f05007f;
        public static int pin_sched_tick_none=0x7f050080;
        public static int pin_sched_title=0x7f050081;
        public static int pin_sched_who_all=0x7f050082;
        public static int pin_until=0x7f050083;
        public static int pin_wrong=0x7f050084;
        public static int refresh=0x7f050085;
        public static int remaining=0x7f050086;
        public static int remote_allow=0x7f050087;
        public static int remote_apps_hint=0x7f050088;
        public static int remote_connecting=0x7f050089;
        public static int remote_control_tv=0x7f05008a;
        public static int remote_enter_ip=0x7f05008b;
        public static int remote_error=0x7f05008c;
        public static int remote_extra_time=0x7f05008d;
        public static int remote_extra_time_d=0x7f05008e;
        public static int remote_forget=0x7f05008f;
        public static int remote_heading=0x7f050090;
        public static int remote_hint_phone=0x7f050091;
        public static int remote_hint_tv=0x7f050092;
        public static int remote_intro=0x7f050093;
        public static int remote_ip_help=0x7f050094;
        public static int remote_locked_d=0x7f050095;
        public static int remote_new_code=0x7f050096;
        public static int remote_not_found=0x7f050097;
        public static int remote_not_found_d=0x7f050098;
        public static int remote_on_tv=0x7f050099;
        public static int remote_open_on_tv=0x7f05009a;
        public static int remote_pair_code=0x7f05009b;
        public static int remote_pair_help=0x7f05009c;
        public static int remote_pair_how=0x7f05009d;
        public static int remote_pair_title=0x7f05009e;
        public static int remote_paired=0x7f05009f;
        public static int remote_searching=0x7f0500a0;
        public static int remote_title=0x7f0500a1;
        public static int remote_unpair_all=0x7f0500a2;
        public static int remote_unpaired=0x7f0500a3;
        public static int remote_unreachable=0x7f0500a4;
        public static int remote_unreachable_help=0x7f0500a5;
        public static int remote_wrong_code=0x7f0500a6;
        public static int remote_wrong_code_d=0x7f0500a7;
        public static int remove_pin=0x7f0500a8;
        public static int reset_rules=0x7f0500a9;
        public static int restricted_button=0x7f0500aa;
        public static int restricted_hint=0x7f0500ab;
        public static int row_stats=0x7f0500ac;
        public static int rule_block=0x7f0500ad;
        public static int rule_break=0x7f0500ae;
        public static int rule_hours=0x7f0500af;
        public static int rule_limit=0x7f0500b0;
        public static int rule_pin=0x7f0500b1;
        public static int rule_unlimited=0x7f0500b2;
        public static int rules_heading=0x7f0500b3;
        public static int service_text=0x7f0500b4;
        public static int set_pin=0x7f0500b5;
        public static int set_window=0x7f0500b6;
        public static int setup_intro=0x7f0500b7;
        public static int setup_title=0x7f0500b8;
        public static int stats_app_share=0x7f0500b9;
        public static int stats_avg=0x7f0500ba;
        public static int stats_change_month=0x7f0500bb;
        public static int stats_change_year=0x7f0500bc;
        public static int stats_empty=0x7f0500bd;
        public static int stats_estimated_note=0x7f0500be;
        public static int stats_month=0x7f0500bf;
        public static int stats_nothing=0x7f0500c0;
        public static int stats_old_tv=0x7f0500c1;
        public static int stats_open=0x7f0500c2;
        public static int stats_per_day=0x7f0500c3;
        public static int stats_per_month=0x7f0500c4;
        public static int stats_pick_month=0x7f0500c5;
        public static int stats_pick_year=0x7f0500c6;
        public static int stats_sum_busiest_day=0x7f0500c7;
        public static int stats_sum_busiest_month=0x7f0500c8;
        public static int stats_sum_change_month=0x7f0500c9;
        public static int stats_sum_change_year=0x7f0500ca;
        public static int stats_sum_estimated=0x7f0500cb;
        public static int stats_sum_opens=0x7f0500cc;
        public static int stats_sum_peak=0x7f0500cd;
        public static int stats_sum_top=0x7f0500ce;
        public static int stats_sum_top3=0x7f0500cf;
        public static int stats_sum_total=0x7f0500d0;
        public static int stats_summary=0x7f0500d1;
        public static int stats_time_of_day=0x7f0500d2;
        public static int stats_time_of_day_hint=0x7f0500d3;
        public static int stats_title=0x7f0500d4;
        public static int stats_top_apps=0x7f0500d5;
        public static int stats_total=0x7f0500d6;
        public static int stats_year=0x7f0500d7;
        public static int stats_year_summary=0x7f0500d8;
        public static int today_total=0x7f0500d9;
        public static int warn_text=0x7f0500da;
        public static int warn_title=0x7f0500db;
        public static int week_total=0x7f0500dc;
    }

    public final static class style {
        private style() {}

        public static int AppTheme=0x7f060000;
    }

    public final static class xml {
        private xml() {}

        public static int keyboard_service=0x7f070000;
    }
}
