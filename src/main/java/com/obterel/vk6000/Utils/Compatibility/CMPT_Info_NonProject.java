package com.obterel.vk6000.Utils.Compatibility;

public class CMPT_Info_NonProject {
    /**
     * Named with an is_ prefix rather than support_, yet it is declared, read and written like
     * every other flag here.
     */
    private char is_R2_platform;

    /**
     * Declared second, but its accessor pair comes first, ahead of the is_R2_platform pair.
     */
    private char support_rbs;

    private char support_project_upload_background_copy;

    private char support_TCP_run_script_server;

    private char support_Lua_script;

    /**
     * Four fields carry a doubled support_support_ prefix; the upload_project, ftp_server,
     * ethernet_advanced_setting and expander_status accessors keep that prefix in their names.
     */
    private char support_support_upload_project;

    private char support_support_ftp_server;

    private char support_support_ethernet_advanced_setting;

    private char support_support_expander_status;

    private char support_HTTP_run_script_server;

    /**
     * Its accessors drop one support_ and are named getSupport_deactivation and
     * setSupport_deactivation.
     */
    private char support_support_deactivation;

    public char getSupport_rbs() {
        return support_rbs;
    }

    public void setSupport_rbs(char support_rbs) {
        this.support_rbs = support_rbs;
    }

    public char getIs_R2_platform() {
        return is_R2_platform;
    }

    public void setIs_R2_platform(char is_R2_platform) {
        this.is_R2_platform = is_R2_platform;
    }

    public char getSupport_project_upload_background_copy() {
        return support_project_upload_background_copy;
    }

    public void setSupport_project_upload_background_copy(char support_project_upload_background_copy) {
        this.support_project_upload_background_copy = support_project_upload_background_copy;
    }

    public char getSupport_TCP_run_script_server() {
        return support_TCP_run_script_server;
    }

    public void setSupport_TCP_run_script_server(char support_TCP_run_script_server) {
        this.support_TCP_run_script_server = support_TCP_run_script_server;
    }

    public char getSupport_Lua_script() {
        return support_Lua_script;
    }

    public void setSupport_Lua_script(char support_Lua_script) {
        this.support_Lua_script = support_Lua_script;
    }

    public char getSupport_HTTP_run_script_server() {
        return support_HTTP_run_script_server;
    }

    public void setSupport_HTTP_run_script_server(char support_HTTP_run_script_server) {
        this.support_HTTP_run_script_server = support_HTTP_run_script_server;
    }

    public char getSupport_support_expander_status() {
        return support_support_expander_status;
    }

    public void setSupport_support_expander_status(char support_support_expander_status) {
        this.support_support_expander_status = support_support_expander_status;
    }

    public char getSupport_support_ethernet_advanced_setting() {
        return support_support_ethernet_advanced_setting;
    }

    public void setSupport_support_ethernet_advanced_setting(char support_support_ethernet_advanced_setting) {
        this.support_support_ethernet_advanced_setting = support_support_ethernet_advanced_setting;
    }

    public char getSupport_support_ftp_server() {
        return support_support_ftp_server;
    }

    public void setSupport_support_ftp_server(char support_support_ftp_server) {
        this.support_support_ftp_server = support_support_ftp_server;
    }

    public char getSupport_support_upload_project() {
        return support_support_upload_project;
    }

    public void setSupport_support_upload_project(char support_support_upload_project) {
        this.support_support_upload_project = support_support_upload_project;
    }

    public char getSupport_deactivation() {
        return support_support_deactivation;
    }

    /**
     * The parameter name support_deactivation differs from the field it writes,
     * support_support_deactivation.
     */
    public void setSupport_deactivation(char support_deactivation) {
        this.support_support_deactivation = support_deactivation;
    }
}
