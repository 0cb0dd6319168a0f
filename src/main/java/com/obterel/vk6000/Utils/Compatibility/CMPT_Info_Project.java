package com.obterel.vk6000.Utils.Compatibility;

public class CMPT_Info_Project {

    /**
     * The declared order here does not match the accessor or toString order; toString begins with
     * support_UDP, not with this field.
     */
    private char support_var_name_128;

    /**
     * Spelled separate, while the timer, schedule and monitor flags below use seperate; each
     * accessor keeps its own field's spelling, so a search for one spelling misses the others.
     */
    private char support_separate_variable;

    private char support_seperate_timer;

    private char support_seperate_schedule;

    private char support_seperate_monitor;

    /**
     * Independent of support_knx_listen further down; setting one leaves the other at whatever it
     * held.
     */
    private char support_KNX;

    private char support_Long_Length_Data;

    private char support_Btn_Password;

    /**
     * One of several variable-related flags, along with support_separate_variable,
     * support_new_var_sync, support_var_name_128, support_variable_multi_lan, support_variable_512
     * and support_save_variable; none is derived from another.
     */
    private char support_Variable;

    private char support_Group_Button;

    private char support_Slider_Bar;

    /**
     * The button-related flags (group, slider, long press, color, dialog, password, drag) are
     * separate fields with no grouping, so each must be set on its own.
     */
    private char support_Long_Press_Button;

    private char support_Color_Button;

    /**
     * Separate from support_udp_listen, just as support_tcp_server is separate from
     * support_Tcp_Flag_On_Comman.
     */
    private char support_UDP;

    private char support_receive_Time_Setting;

    private char support_vk108;

    /**
     * The name ends in Comman, and both accessors and the toString label repeat that exact
     * spelling.
     */
    private char support_Tcp_Flag_On_Comman;

    private char support_Scheduling;

    private char support_Controlassist;

    private char support_Wakeonlan;

    private char support_Https;

    private char support_New_Media_Component;

    private char support_Button_Dialog;

    private char support_new_var_sync;

    private char support_script_refactor;

    private char support_tcp_server;

    private char support_ip_based_option;

    /**
     * One of three serial-named flags, with support_serial_modbus and
     * support_serial_ext_adv_setting; each is stored and read independently.
     */
    private char support_serial_keepalive;

    private char support_vk258;

    private char support_change_btn_name;

    private char support_draw_shape;

    private char support_dial_kit;

    private char support_float;

    private char support_require;

    /**
     * Separate from support_seperate_timer and support_Scheduling; each has its own accessor pair.
     */
    private char support_timer;

    private char support_rtsp;

    private char support_websocket;

    private char support_subpage_all_component;

    /**
     * The word support appears twice in this name, and the accessors keep both.
     */
    private char support_ctrlpad_support_keypad;

    private char support_udp_listen;

    private char support_serial_modbus;

    private char support_pronto_code;

    private char support_serial_ext_adv_setting;

    private char support_link_option;

    private char support_variable_multi_lan;

    private char support_knx_listen;

    private char support_http_digest;

    private char support_variable_512;

    private char support_domain_name;

    private char support_kill_cmd;

    private char support_save_variable;

    /**
     * The last declared field, and also the last entry in toString.
     */
    private char support_button_drag;


    public char getSupport_UDP() {
        return support_UDP;
    }

    /**
     * Every setter in this class, this one included, stores its argument into a single field with
     * no range check, so any of the 65,536 char values is kept.
     */
    public void setSupport_UDP(char support_UDP) {
        this.support_UDP = support_UDP;
    }

    public char getSupport_KNX() {
        return support_KNX;
    }

    public void setSupport_KNX(char support_KNX) {
        this.support_KNX = support_KNX;
    }

    public char getSupport_Group_Button() {
        return support_Group_Button;
    }

    public void setSupport_Group_Button(char support_Group_Button) {
        this.support_Group_Button = support_Group_Button;
    }

    public char getSupport_Slider_Bar() {
        return support_Slider_Bar;
    }

    public void setSupport_Slider_Bar(char support_Slider_Bar) {
        this.support_Slider_Bar = support_Slider_Bar;
    }

    public char getSupport_Long_Press_Button() {
        return support_Long_Press_Button;
    }

    public void setSupport_Long_Press_Button(char support_Long_Press_Button) {
        this.support_Long_Press_Button = support_Long_Press_Button;
    }

    public char getSupport_Color_Button() {
        return support_Color_Button;
    }

    public void setSupport_Color_Button(char support_Color_Button) {
        this.support_Color_Button = support_Color_Button;
    }

    public char getSupport_receive_Time_Setting() {
        return support_receive_Time_Setting;
    }

    public void setSupport_receive_Time_Setting(char support_receive_Time_Setting) {
        this.support_receive_Time_Setting = support_receive_Time_Setting;
    }

    /**
     * Names such as this one and support_vk258 are separate flags with no link between them in
     * this class.
     */
    public char getSupport_vk108() {
        return support_vk108;
    }

    public void setSupport_vk108(char support_vk108) {
        this.support_vk108 = support_vk108;
    }

    public char getSupport_Tcp_Flag_On_Comman() {
        return support_Tcp_Flag_On_Comman;
    }

    public void setSupport_Tcp_Flag_On_Comman(char support_Tcp_Flag_On_Comman) {
        this.support_Tcp_Flag_On_Comman = support_Tcp_Flag_On_Comman;
    }

    /**
     * Distinct from the support_seperate_schedule flag; setting one never changes the other.
     */
    public char getSupport_Scheduling() {
        return support_Scheduling;
    }

    public void setSupport_Scheduling(char support_Scheduling) {
        this.support_Scheduling = support_Scheduling;
    }

    public char getSupport_Controlassist() {
        return support_Controlassist;
    }

    public void setSupport_Controlassist(char support_Controlassist) {
        this.support_Controlassist = support_Controlassist;
    }

    public char getSupport_Wakeonlan() {
        return support_Wakeonlan;
    }

    public void setSupport_Wakeonlan(char support_Wakeonlan) {
        this.support_Wakeonlan = support_Wakeonlan;
    }

    /**
     * Separate from support_http_digest; each is read only through its own getter.
     */
    public char getSupport_Https() {
        return support_Https;
    }

    public void setSupport_Https(char support_Https) {
        this.support_Https = support_Https;
    }

    public char getSupport_New_Media_Component() {
        return support_New_Media_Component;
    }

    public void setSupport_New_Media_Component(char support_New_Media_Component) {
        this.support_New_Media_Component = support_New_Media_Component;
    }

    public char getSupport_Button_Dialog() {
        return support_Button_Dialog;
    }

    public void setSupport_Button_Dialog(char support_Button_Dialog) {
        this.support_Button_Dialog = support_Button_Dialog;
    }

    /**
     * Accessor pairs follow neither the declaration order nor a name order; this pair sits after
     * Button_Dialog, although its field is declared seventh.
     */
    public char getSupport_Long_Length_Data() {
        return support_Long_Length_Data;
    }

    public void setSupport_Long_Length_Data(char support_Long_Length_Data) {
        this.support_Long_Length_Data = support_Long_Length_Data;
    }

    public char getSupport_Variable() {
        return support_Variable;
    }

    public void setSupport_Variable(char support_Variable) {
        this.support_Variable = support_Variable;
    }

    public char getSupport_Btn_Password() {
        return support_Btn_Password;
    }

    public void setSupport_Btn_Password(char support_Btn_Password) {
        this.support_Btn_Password = support_Btn_Password;
    }

    public char getSupport_new_var_sync() {
        return support_new_var_sync;
    }

    public void setSupport_new_var_sync(char support_new_var_sync) {
        this.support_new_var_sync = support_new_var_sync;
    }

    public char getSupport_script_refactor() {
        return support_script_refactor;
    }

    public void setSupport_script_refactor(char support_script_refactor) {
        this.support_script_refactor = support_script_refactor;
    }

    /**
     * Not tied to support_Tcp_Flag_On_Comman; the two are stored and read independently.
     */
    public char getSupport_tcp_server() {
        return support_tcp_server;
    }

    public void setSupport_tcp_server(char support_tcp_server) {
        this.support_tcp_server = support_tcp_server;
    }

    public char getSupport_ip_based_option() {
        return support_ip_based_option;
    }

    public void setSupport_ip_based_option(char support_ip_based_option) {
        this.support_ip_based_option = support_ip_based_option;
    }

    public char getSupport_serial_keepalive() {
        return support_serial_keepalive;
    }

    public void setSupport_serial_keepalive(char support_serial_keepalive) {
        this.support_serial_keepalive = support_serial_keepalive;
    }

    public char getSupport_vk258() {
        return support_vk258;
    }

    public void setSupport_vk258(char support_vk258) {
        this.support_vk258 = support_vk258;
    }

    public char getSupport_change_btn_name() {
        return support_change_btn_name;
    }

    public void setSupport_change_btn_name(char support_change_btn_name) {
        this.support_change_btn_name = support_change_btn_name;
    }

    public char getSupport_draw_shape() {
        return support_draw_shape;
    }

    public void setSupport_draw_shape(char support_draw_shape) {
        this.support_draw_shape = support_draw_shape;
    }

    public char getSupport_dial_kit() {
        return support_dial_kit;
    }

    public void setSupport_dial_kit(char support_dial_kit) {
        this.support_dial_kit = support_dial_kit;
    }

    /**
     * Returns a char, not a boolean, so callers must compare it against the same char values that
     * the setters were given.
     */
    public char getSupport_float() {
        return support_float;
    }

    public void setSupport_float(char support_float) {
        this.support_float = support_float;
    }

    public char getSupport_require() {
        return support_require;
    }

    public void setSupport_require(char support_require) {
        this.support_require = support_require;
    }

    public char getSupport_timer() {
        return support_timer;
    }

    public void setSupport_timer(char support_timer) {
        this.support_timer = support_timer;
    }

    /**
     * The three seperate pairs are scattered: monitor and schedule sit here, and timer sits
     * further down after websocket.
     */
    public char getSupport_seperate_monitor() {
        return support_seperate_monitor;
    }

    public void setSupport_seperate_monitor(char support_seperate_monitor) {
        this.support_seperate_monitor = support_seperate_monitor;
    }

    public char getSupport_seperate_schedule() {
        return support_seperate_schedule;
    }

    public void setSupport_seperate_schedule(char support_seperate_schedule) {
        this.support_seperate_schedule = support_seperate_schedule;
    }

    public char getSupport_rtsp() {
        return support_rtsp;
    }

    public void setSupport_rtsp(char support_rtsp) {
        this.support_rtsp = support_rtsp;
    }

    /**
     * The field declared first in the class has its accessor pair here, near the end.
     */
    public char getSupport_var_name_128() {
        return support_var_name_128;
    }

    public void setSupport_var_name_128(char support_var_name_128) {
        this.support_var_name_128 = support_var_name_128;
    }

    public char getSupport_websocket() {
        return support_websocket;
    }

    public void setSupport_websocket(char support_websocket) {
        this.support_websocket = support_websocket;
    }

    /**
     * This pair completes the three seperate flags, apart from the monitor and schedule pairs
     * above.
     */
    public char getSupport_seperate_timer() {
        return support_seperate_timer;
    }

    public void setSupport_seperate_timer(char support_seperate_timer) {
        this.support_seperate_timer = support_seperate_timer;
    }

    public char getSupport_subpage_all_component() {
        return support_subpage_all_component;
    }

    public void setSupport_subpage_all_component(char support_subpage_all_component) {
        this.support_subpage_all_component = support_subpage_all_component;
    }

    public char getSupport_ctrlpad_support_keypad() {
        return support_ctrlpad_support_keypad;
    }

    public void setSupport_ctrlpad_support_keypad(char support_ctrlpad_support_keypad) {
        this.support_ctrlpad_support_keypad = support_ctrlpad_support_keypad;
    }

    /**
     * Independent of support_UDP; reading this tells nothing about that flag.
     */
    public char getSupport_udp_listen() {
        return support_udp_listen;
    }

    public void setSupport_udp_listen(char support_udp_listen) {
        this.support_udp_listen = support_udp_listen;
    }

    public char getSupport_serial_modbus() {
        return support_serial_modbus;
    }

    public void setSupport_serial_modbus(char support_serial_modbus) {
        this.support_serial_modbus = support_serial_modbus;
    }

    public char getSupport_pronto_code() {
        return support_pronto_code;
    }

    public void setSupport_pronto_code(char support_pronto_code) {
        this.support_pronto_code = support_pronto_code;
    }

    public char getSupport_serial_ext_adv_setting() {
        return support_serial_ext_adv_setting;
    }

    public void setSupport_serial_ext_adv_setting(char support_serial_ext_adv_setting) {
        this.support_serial_ext_adv_setting = support_serial_ext_adv_setting;
    }

    public char getSupport_link_option() {
        return support_link_option;
    }

    public void setSupport_link_option(char support_link_option) {
        this.support_link_option = support_link_option;
    }

    public char getSupport_variable_multi_lan() {
        return support_variable_multi_lan;
    }

    public void setSupport_variable_multi_lan(char support_variable_multi_lan) {
        this.support_variable_multi_lan = support_variable_multi_lan;
    }

    /**
     * This pair is placed among the later flags, although its field is declared second.
     */
    public char getSupport_separate_variable() {
        return support_separate_variable;
    }

    public void setSupport_separate_variable(char support_separate_variable) {
        this.support_separate_variable = support_separate_variable;
    }

    /**
     * Independent of support_KNX, in the same way that support_udp_listen is independent of
     * support_UDP.
     */
    public char getSupport_knx_listen() {
        return support_knx_listen;
    }

    public void setSupport_knx_listen(char support_knx_listen) {
        this.support_knx_listen = support_knx_listen;
    }

    public char getSupport_http_digest() {
        return support_http_digest;
    }

    public void setSupport_http_digest(char support_http_digest) {
        this.support_http_digest = support_http_digest;
    }

    /**
     * Distinct from support_var_name_128, so a caller wanting both must read both.
     */
    public char getSupport_variable_512() {
        return support_variable_512;
    }

    public void setSupport_variable_512(char support_variable_512) {
        this.support_variable_512 = support_variable_512;
    }

    public char getSupport_domain_name() {
        return support_domain_name;
    }

    public void setSupport_domain_name(char support_domain_name) {
        this.support_domain_name = support_domain_name;
    }

    public char getSupport_kill_cmd() {
        return support_kill_cmd;
    }

    public void setSupport_kill_cmd(char support_kill_cmd) {
        this.support_kill_cmd = support_kill_cmd;
    }

    public char getSupport_save_variable() {
        return support_save_variable;
    }

    public void setSupport_save_variable(char support_save_variable) {
        this.support_save_variable = support_save_variable;
    }

    /**
     * The last accessor pair, matching toString's final entry.
     */
    public char getSupport_button_drag() {
        return support_button_drag;
    }

    public void setSupport_button_drag(char support_button_drag) {
        this.support_button_drag = support_button_drag;
    }

    @Override
    public String toString() {
        return "CMPT_Info_Project{" +
            "support_UDP=" + support_UDP +
            ", support_KNX=" + support_KNX +
            ", support_Group_Button=" + support_Group_Button +
            ", support_Slider_Bar=" + support_Slider_Bar +
            ", support_Long_Press_Button=" + support_Long_Press_Button +
            ", support_Color_Button=" + support_Color_Button +
            ", support_receive_Time_Setting=" + support_receive_Time_Setting +
            ", support_vk108=" + support_vk108 +
            ", support_Tcp_Flag_On_Comman=" + support_Tcp_Flag_On_Comman +
            ", support_Scheduling=" + support_Scheduling +
            ", support_Controlassist=" + support_Controlassist +
            ", support_Wakeonlan=" + support_Wakeonlan +
            ", support_Https=" + support_Https +
            ", support_New_Media_Component=" + support_New_Media_Component +
            ", support_Button_Dialog=" + support_Button_Dialog +
            ", support_Long_Length_Data=" + support_Long_Length_Data +
            ", support_Variable=" + support_Variable +
            ", support_Btn_Password=" + support_Btn_Password +
            ", support_new_var_sync=" + support_new_var_sync +
            ", support_script_refactor=" + support_script_refactor +
            ", support_tcp_server=" + support_tcp_server +
            ", support_ip_based_option=" + support_ip_based_option +
            ", support_serial_keepalive=" + support_serial_keepalive +
            ", support_vk258=" + support_vk258 +
            ", support_change_btn_name=" + support_change_btn_name +
            ", support_draw_shape=" + support_draw_shape +
            ", support_dial_kit=" + support_dial_kit +
            ", support_float=" + support_float +
            ", support_require=" + support_require +
            ", support_timer=" + support_timer +
            ", support_seperate_monitor=" + support_seperate_monitor +
            ", support_seperate_schedule=" + support_seperate_schedule +
            ", support_rtsp=" + support_rtsp +
            ", support_var_name_128=" + support_var_name_128 +
            ", support_websocket=" + support_websocket +
            ", support_seperate_timer=" + support_seperate_timer +
            ", support_subpage_all_component=" + support_subpage_all_component +
            ", support_ctrlpad_support_keypad=" + support_ctrlpad_support_keypad +
            ", support_udp_listen=" + support_udp_listen +
            ", support_serial_modbus=" + support_serial_modbus +
            ", support_pronto_code=" + support_pronto_code +
            ", support_serial_ext_adv_setting=" + support_serial_ext_adv_setting +
            ", support_link_option=" + support_link_option +
            ", support_variable_multi_lan=" + support_variable_multi_lan +
            ", support_separate_variable=" + support_separate_variable +
            ", support_knx_listen=" + support_knx_listen +
            ", support_http_digest=" + support_http_digest +
            ", support_variable_512=" + support_variable_512 +
            ", support_domain_name=" + support_domain_name +
            ", support_kill_cmd=" + support_kill_cmd +
            ", support_save_variable=" + support_save_variable +
            ", support_button_drag=" + support_button_drag +
            '}';
    }
}
