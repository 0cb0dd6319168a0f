/*
 * Checks whether control boxes and an app's compatibility table agree on features, logs each gap
 * through MainApplication.appendLogWithId, and returns a status code. Each device check takes IP
 * addresses from a queue, resolves them to ControlBox entries through the ControlBoxBook
 * singleton, and passes the box's compatibility string to a native routine from JniLib. That
 * routine fills flag objects or returns a byte array, and the Java side reads each value as a
 * signed byte. In the flag checks, -1 (0xFF) produces a Warning line under id 00000008 and -2
 * (0xFE) an Error line under id 00000009; checkRawCMPT logs every negative byte as a Warning. Log
 * text comes from the app table's message list at a fixed index per feature, so the list order
 * must match those indexes.
 */
package com.obterel.vk6000.Utils.Compatibility;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.R;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/**
 * The Java side of this class keeps no per-instance state, because its only field is a static
 * constant. Instances can therefore be created freely, and the Java methods do not depend on each
 * other's call order.
 */
public class CMPTInfoWrapper {

    /**
     * Hex mask handed to the native getCMPTWithMask by checkRawCMPT. It is 13 hex digits long, the
     * width getCMPTWithViewerFuncMask pads to. That method keeps its own local copy of the same
     * literal instead of reading this field.
     */
    private static final String mask = "183FFFFFFFFFF";

    static {
        // Runs once, when the class is first initialized. If the library cannot be loaded, the
        // call throws UnsatisfiedLinkError and the class fails to initialize, so no method here
        // becomes callable.
        System.loadLibrary("JniLib");
    }

    /**
     * Counts the RBS-capable control boxes found at the given addresses.
     *
     * @param deviceList IP addresses of the devices to check
     * @return true when the number of RBS-capable boxes equals the number of addresses
     */
    public boolean getRbsFeature(Queue<String> deviceList) {
        // The shared ControlBoxBook singleton supplies the boxes registered for each address, so
        // every check in this class sees the same set of boxes.
        ControlBoxBook box = ControlBoxBook.getInstance();
        // Holds the native return code first and the final 1/0 status afterwards; only the second
        // value reaches the caller.
        int returnCode;
        // total starts at the number of addresses and drops by one for each RBS-capable box, not
        // for each address. It therefore reaches zero whenever the RBS box count equals the
        // address count. Example: addresses A and B, where A maps to two RBS boxes and B to none,
        // end with total 0 and return true. An empty queue also returns true, because total starts
        // at 0.
        int total = deviceList.size();
        Iterator<String> it = deviceList.iterator();
        // The queue is walked with an iterator and nothing is polled, so every address stays in
        // the queue after this check.
        while (it.hasNext()) {
            String ip = it.next();
            // The second argument, 2, is passed to getBoxByIp unchanged. Every box in the returned
            // list is checked, however many there are.
            List<ControlBox> boxList = box.getBoxByIp(ip, 2);

            // Each box at an address is checked on its own, so one address with several boxes can
            // lower total more than once.
            for (ControlBox cb : boxList) {
                // A fresh flag object per box keeps one box's flags from carrying into the next,
                // since the native call writes into it in place.
                CMPT_Info_NonProject nonProject = new CMPT_Info_NonProject();
                // Reads the box's non-project compatibility string against the table name 634 and
                // writes the flags into nonProject. The return code stored here is replaced below
                // and does not affect the result.
                returnCode = getProjectNonCMPT("634", cb.getCmptNonProject(), nonProject);
                // The cast keeps only the low 8 bits of the RBS flag, and only a byte of exactly
                // 0x01 counts as RBS-capable; 0 or -1 leave total unchanged.
                if ((byte) nonProject.getSupport_rbs() == 0x01) {
                    total--;
                }
            }
        }
        // Turns the count into the 1/0 code before the boolean test. A negative total, which
        // happens when more RBS boxes are found than addresses, gives false.
        returnCode = (total == 0) ? 1 : 0;
        return (returnCode == 0x01);
    }

    /**
     * Logs the TCP/HTTP run-script-server compatibility of the control boxes at the given addresses.
     *
     * @param deviceList IP addresses of the devices to check
     * @return 0xFE if an incompatibility is an error, otherwise 0
     */
    public int checkCMPTNonProject(Queue<String> deviceList) {

        // tByte and hByte hold the signed low byte of each flag, so a stored 0xFF reads as -1 and
        // 0xFE as -2.
        byte tByte, hByte;
        // Starts at 0 and can only be raised to 0xFE, never reset. One box that triggers 0xFE
        // anywhere in the queue therefore decides the result for the whole queue.
        int returnCode = 0x00;

        ControlBoxBook box = ControlBoxBook.getInstance();
        // Iterating instead of polling leaves the caller's queue intact for later use.
        Iterator<String> it = deviceList.iterator();
        while (it.hasNext()) {
            String ip = it.next();
            // Same box lookup as getRbsFeature. When no address yields a box, nothing is logged
            // and 0 is returned.
            List<ControlBox> boxList = box.getBoxByIp(ip, 2);

            for (ControlBox cb : boxList) {
                // A new flag object per box, so the previous box's run-script-server flags are
                // never read by mistake.
                CMPT_Info_NonProject nonProject = new CMPT_Info_NonProject();
                // The native return code is not checked; the flags are read from nonProject in
                // whatever state the call left them.
                getProjectNonCMPT("634", cb.getCmptNonProject(), nonProject);
                // Each flag is cut to its low byte before the sign tests below, which is what lets
                // 0xFF and 0xFE compare as -1 and -2.
                tByte = (byte) nonProject.getSupport_TCP_run_script_server();
                hByte = (byte) nonProject.getSupport_HTTP_run_script_server();

                // Any negative TCP flag is logged. Exactly -1 is a Warning under id 00000008; any
                // other negative value, such as -2, is an Error under id 00000009.
                if (tByte < 0) {
                    if (tByte == -1) {
                        StringBuilder msgDef = new StringBuilder("Warning: ");
                        // The message text comes from the app's string resources, so
                        // MainApplication must be able to return a Context when this runs.
                        msgDef.append(MainApplication.getContext().getString(R.string.not_support_tcp)).append(" (Control Box)");
                        // Throughout this class, id 00000008 marks Warning lines and 00000009
                        // marks Error lines.
                        MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                    } else {
                        StringBuilder msgDef = new StringBuilder("Error: ");
                        msgDef.append(MainApplication.getContext().getString(R.string.not_support_tcp)).append("(Control Box)");
                        // Error lines for the TCP flag use the same resource text as the Warning;
                        // only the prefix and the log id differ.
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                    // The HTTP flag is logged whether or not the TCP flag is also negative.
                    if (hByte < 0) {
                        // Mirrors the TCP branch with the HTTP message: -1 logs a Warning and any
                        // other negative value logs an Error.
                        if (hByte == -1) {
                            StringBuilder msgDef = new StringBuilder("Warning: ");
                            msgDef.append(MainApplication.getContext().getString(R.string.not_support_http)).append(" (Control Box)");
                            MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                        } else {
                            StringBuilder msgDef = new StringBuilder("Error: ");
                            msgDef.append(MainApplication.getContext().getString(R.string.not_support_http)).append("(Control Box)");
                            MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                        }
                    }
                // A -2 in either flag forces 0xFE. Example: tByte -2 with hByte 0 logs one Error
                // and makes the method return 0xFE.
                if (hByte == -2 || tByte == -2) returnCode = 0x00FE;
                // Two negative flags also force 0xFE, even when both are only -1. With tByte -1
                // and hByte -1, two Warnings are logged and 0xFE is returned; with tByte -1 and
                // hByte 0, one Warning is logged and the result stays 0.
                if (hByte < 0 && tByte < 0) returnCode = 0x00FE;
            }
        }
        // The caller receives 0xFE as the positive int 254, not as the signed byte value -2.
        return returnCode;
    }

    /**
     * Logs the project features the device does not support.
     *
     * @return -2 if any feature is an error, -1 if there are only warnings, otherwise 0
     */
    public int checkCMPTProject(CMPT_Info_Table appTable, String deviceProject) {
        // Both output objects start empty here and are filled in place by the native
        // getProjectCMPT call. Creating a new pair per call keeps values from an earlier call out
        // of this one.
        CMPT_Info_Project project = new CMPT_Info_Project();
        CMPT_Info_Fail_Range fMinMax = new CMPT_Info_Fail_Range();
        // Compares the app table's compatibility value with the device's project string. The
        // returned int is not read, so the outcome depends only on what the native code writes
        // into project and fMinMax.
        getProjectCMPT(appTable.getCmptValue(), deviceProject,project,fMinMax);
        // result holds the signed status: 0 means no gaps, (byte)0xFF is -1 for warnings only, and
        // (byte)0xFE is -2 once any error is found. It is widened to int on return.
        byte result = 0x00;
        // A negative begin means the native code reported no failing range, so the range loop is
        // skipped entirely.
        if(fMinMax.getBegin()>=0){
            // Both ends are inclusive and are used directly as indexes into the message list, so
            // they must lie inside it, or get throws IndexOutOfBoundsException. Example: begin 3
            // and end 5 log entries 3, 4 and 5 as Warnings.
            for(int idx=fMinMax.getBegin();idx<=fMinMax.getEnd();idx++){
                String msgTbl = appTable.getCmptList().get(idx);
                // A null message skips only the log line; the status below is still raised for
                // that index.
                if(msgTbl!=null) {
                    MainApplication.appendLogWithId("Warning: "+ msgTbl +" (App)", "00000008");
                }
                // Only lifts 0 to -1, so a warning from the range never overrides a status that is
                // already set.
                if(result==0) {
                    result = (byte) 0xFF;
                }
            }
        }
        // Any feature equal to 0x00FE turns this into the error case. In that case only Error
        // lines are logged, and the 0x00FF Warning branch below is skipped entirely, including for
        // features that would otherwise warn.
        if (project.getSupport_KNX() == 0x00FE ||
            project.getSupport_UDP() == 0x00FE ||
            project.getSupport_Color_Button() == 0x00FE ||
            project.getSupport_Group_Button() == 0x00FE ||
            project.getSupport_Long_Press_Button() == 0x00FE ||
            project.getSupport_Slider_Bar() == 0x00FE ||
            project.getSupport_receive_Time_Setting() == 0x00FE ||
            project.getSupport_vk108() == 0x00FE ||
            project.getSupport_Tcp_Flag_On_Comman() == 0x00FE ||
            project.getSupport_Scheduling() == 0x00FE ||
            project.getSupport_Controlassist() == 0x00FE ||
            project.getSupport_Wakeonlan() == 0x00FE ||
            project.getSupport_Https() == 0x00FE ||
            project.getSupport_New_Media_Component() == 0x00FE ||
            project.getSupport_Button_Dialog() == 0x00FE ||
            project.getSupport_Long_Length_Data() == 0x00FE ||
            project.getSupport_Btn_Password() == 0x00FE ||
            project.getSupport_new_var_sync() == 0x00FE ||
            project.getSupport_script_refactor() == 0x00FE ||
            project.getSupport_tcp_server() == 0x00FE ||
            project.getSupport_ip_based_option() == 0x00FE ||
            project.getSupport_serial_keepalive() == 0x00FE ||
            project.getSupport_vk258() == 0x00FE ||
            project.getSupport_change_btn_name() == 0x00FE ||
            project.getSupport_draw_shape() == 0x00FE ||
            project.getSupport_dial_kit() == 0x00FE ||
            project.getSupport_float() == 0x00FE ||
            project.getSupport_require() == 0x00FE ||
            project.getSupport_timer() == 0x00FE ||
            project.getSupport_seperate_monitor() == 0x00FE ||
            project.getSupport_seperate_schedule() == 0x00FE ||
            project.getSupport_rtsp() == 0x00FE ||
            project.getSupport_var_name_128() == 0x00FE ||
            project.getSupport_websocket() == 0x00FE ||
            project.getSupport_seperate_timer() == 0x00FE ||
            project.getSupport_subpage_all_component() == 0x00FE ||
            project.getSupport_ctrlpad_support_keypad() == 0x00FE ||
            project.getSupport_udp_listen() == 0x00FE ||
            project.getSupport_serial_modbus() == 0x00FE ||
            project.getSupport_pronto_code() == 0x00FE ||
            project.getSupport_serial_ext_adv_setting() == 0x00FE ||
            project.getSupport_link_option() == 0x00FE ||
            project.getSupport_variable_multi_lan() == 0x00FE ||
            project.getSupport_variable_512() == 0x00FE ||
            project.getSupport_domain_name() == 0x00FE ||
            project.getSupport_button_drag() == 0x00FE) {

                // Each feature has a fixed slot in the message list: UDP uses index 0 and KNX
                // index 1. The table's messages must be stored in this order for the log lines to
                // name the right feature.
                if (project.getSupport_UDP() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    // The message is fetched even when it may be null; a null entry only
                    // suppresses the log line.
                    String msgTbl = appTable.getCmptList().get(0);

                    if (msgTbl != null) {
                        // The Error line is the word Error, the table's message, and the suffix
                        // (App), which marks the app side as the source.
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_KNX() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(1);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                // Color button uses index 5, while group button, slider bar and long press use 2,
                // 3 and 4. The checks run in a different order than their indexes, which changes
                // only the order of the log lines.
                if (project.getSupport_Color_Button() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(5);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Group_Button() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(2);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Long_Press_Button() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(4);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Slider_Bar() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(3);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                // vk108 reads index 7 and receive time setting reads index 6, again out of index
                // order.
                if (project.getSupport_vk108() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(7);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_receive_Time_Setting() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(6);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                // From the TCP flag at index 8 onward, each feature takes the next index, up to
                // button dialog at 14.
                if (project.getSupport_Tcp_Flag_On_Comman() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(8);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Scheduling() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(9);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Controlassist() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(10);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Wakeonlan() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(11);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Https() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(12);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_New_Media_Component() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(13);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Button_Dialog() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(14);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                // getSupport_Variable maps to message index 16, and button password to 17.
                if (project.getSupport_Variable() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(16);
                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

                if (project.getSupport_Btn_Password() == 0x00FE) {
                    StringBuilder msgDef = new StringBuilder();
                    String msgTbl = appTable.getCmptList().get(17);

                    if (msgTbl != null) {
                        msgDef.append("Error: ").append(msgTbl).append(" (App)");
                        MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                    }
                }

            // From new variable sync at 18, indexes again rise by one per feature, through
            // getSupport_variable_multi_lan at 43.
            if (project.getSupport_new_var_sync() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(18);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_script_refactor() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(19);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_tcp_server() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(20);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_ip_based_option() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(21);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_serial_keepalive() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(22);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_vk258() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(23);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_change_btn_name() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(24);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_draw_shape() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(25);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_dial_kit() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(26);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            // Float support reads index 27 and require reads 28; as with every block here, a
            // missing message leaves the status unaffected.
            if (project.getSupport_float() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(27);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_require() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(28);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_timer() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(29);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_seperate_monitor() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(30);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_seperate_schedule() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(31);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            // rtsp reads index 32 and var_name_128 reads 33; both follow the one-per-feature
            // sequence.
            if (project.getSupport_rtsp() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(32);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_var_name_128() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(33);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }

            if (project.getSupport_websocket() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(34);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_seperate_timer() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(35);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_subpage_all_component() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(36);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_ctrlpad_support_keypad() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(37);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            // udp_listen reads index 38, serial_modbus 39 and pronto_code 40.
            if (project.getSupport_udp_listen() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(38);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_serial_modbus() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(39);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_pronto_code() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(40);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_serial_ext_adv_setting() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(41);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_link_option() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(42);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_variable_multi_lan() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(43);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            // After index 43 the mapping skips ahead: variable_512 uses 47, domain name 48 and
            // button drag 51. The list must therefore hold at least 52 entries whenever button
            // drag is flagged.
            if (project.getSupport_variable_512() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(47);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_domain_name() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(48);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            if (project.getSupport_button_drag() == 0x00FE) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(51);

                if (msgTbl != null) {
                    msgDef.append("Error: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000009");
                }
            }
            // Set after all Error lines. It replaces any -1 left by the failing-range loop with
            // -2, so errors always win over warnings.
            result = (byte) 0x00FE;
        } else {
            // Warning branch: each feature equal to 0x00FF logs a Warning under id 00000008, using
            // the same message index as its Error line.
            if (project.getSupport_KNX() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(1);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                // Only the first warning changes the status; later ones find it already at -1 and
                // leave it. The range loop may also have set it to -1 before this branch runs.
                if (result == 0x00) result = (byte) 0x00FF;
            }

            // UDP warns with message index 0, matching its Error line, just as KNX above uses 1 in
            // both branches.
            if (project.getSupport_UDP() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(0);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Color_Button() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(5);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Group_Button() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(2);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Long_Press_Button() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(4);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Slider_Bar() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(3);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_vk108() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(7);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_receive_Time_Setting() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(6);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            // Scheduling is checked before the TCP flag here, the reverse of the error branch;
            // this swaps only the order of their log lines.
            if (project.getSupport_Scheduling() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(9);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Tcp_Flag_On_Comman() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(8);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Controlassist() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(10);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Wakeonlan() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(11);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Https() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(12);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_New_Media_Component() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(13);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_Button_Dialog() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(14);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            // Long length data warns with message index 15.
            if (project.getSupport_Long_Length_Data() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(15);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            // Button password reads index 17 in this branch as well, so its Error and Warning
            // lines share one message.
            if (project.getSupport_Btn_Password() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(17);
                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_new_var_sync() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(18);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_script_refactor() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(19);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_tcp_server() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(20);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_ip_based_option() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(21);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_serial_keepalive() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(22);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_vk258() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(23);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_change_btn_name() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(24);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_draw_shape() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(25);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_dial_kit() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(26);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_float() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(27);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_require() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(28);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            // Link option reads index 42, the same slot its Error line uses.
            if (project.getSupport_link_option() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(42);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_variable_multi_lan() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(43);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            // variable_512 and domain name keep their shifted indexes 47 and 48 in this branch
            // too.
            if (project.getSupport_variable_512() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(47);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            if (project.getSupport_domain_name() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(48);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }

            // Button drag at index 51 is the highest fixed index this method reads, so it sets the
            // minimum list length for a device that warns on it.
            if (project.getSupport_button_drag() == 0x00FF) {
                StringBuilder msgDef = new StringBuilder();
                String msgTbl = appTable.getCmptList().get(51);

                if (msgTbl != null) {
                    msgDef.append("Warning: ").append(msgTbl).append(" (App)");
                    MainApplication.appendLogWithId(msgDef.toString(), "00000008");
                }
                if (result == 0x00) result = (byte) 0x00FF;
            }
        }
        // Returned as int through sign extension: -2, -1 or 0. Example: one 0x00FF feature plus a
        // failing range gives -1; adding one 0x00FE feature gives -2.
        return result;
    }
    /**
     * Compares the app table against each box's project compatibility string through the native
     * masked comparison. Each negative byte in the returned array is logged as a Warning naming
     * the box model. Returns 0 when nothing is logged; otherwise returns the most negative logged
     * byte, such as -2 when both -1 and -2 appear.
     */
    public int checkRawCMPT(Queue<String> deviceList, CMPT_Info_Table appTable) {
        // Starts at 0 and only moves down, so it ends as the smallest value among the logged
        // entries.
        byte result = 0;
        ControlBoxBook box = ControlBoxBook.getInstance();
        Iterator<String> it = deviceList.iterator();
        while (it.hasNext()) {
            String ip = it.next();
            // Same lookup as the other device checks; an address with no boxes adds nothing to the
            // log or the result.
            List<ControlBox> boxList = box.getBoxByIp(ip, 2);

            for (ControlBox cb : boxList) {
                // The static mask field goes to the native code together with the app value and
                // the box's project string. Each position of the returned array is then used as an
                // index into the app table's message list.
                byte[] cmptTable = getCMPTWithMask(appTable.getCmptValue(), cb.getCmptProject(), mask);

                // Every position is used as a message index, so the list must be at least as long
                // as the array, or get throws IndexOutOfBoundsException.
                for (int idx = 0; idx < cmptTable.length; idx++) {
                    byte b = cmptTable[idx];
                    // Only negative bytes are reported; zero and positive bytes count as
                    // compatible.
                    if (b < 0) {
                        String msgTbl = appTable.getCmptList().get(idx);

                        if (msgTbl != null) {
                            StringBuilder msgDef = new StringBuilder();
                            // The suffix carries the box's model name instead of (App), so lines
                            // from several boxes in one run can be told apart.
                            msgDef.append("Warning: ").append(msgTbl).append(" (").append(cb.getModelName()).append(") ");
                            MainApplication.appendLogWithId(msgDef.toString(), "00000008");

                            // Only entries with a message affect the result; a negative byte whose
                            // message is null is neither logged nor counted.
                            if (b < result)
                                result = b;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the bitwise AND of a hex feature mask and the fixed 13-digit mask as a lowercase hex
     * string without leading zeros, so a zero result comes back as 0. Input that is not valid hex
     * makes BigInteger throw NumberFormatException, and a null argument fails when length is read.
     */
    public String getCMPTWithViewerFuncMask(String viewerFuncMask) {
        // A positive len means the input is shorter than the 13-digit mask, and a negative len
        // means it is longer. Example: a 2-digit input gives len 11.
        int len = 13 - viewerFuncMask.length();
        // A local copy that shadows the static field, so the padding below never changes the mask
        // used by checkRawCMPT.
        String mask = "183FFFFFFFFFF";

        // pad the shorter hex string with leading zeros so both have equal length
        if (len > 0) {
            // Example: input 1A becomes eleven zeros followed by 1A, 13 digits in all.
            for (int idx = 0; idx < len; idx++) {
                viewerFuncMask = "0" + viewerFuncMask;
            }
        } else if (len < 0) {
            // Example: a 15-digit input gives len -2, so the local mask gains two leading zeros.
            for (int idx = 0; idx < Math.abs(len); idx++) {
                mask = "0" + mask;
            }
        }

        // Both strings are parsed as base 16. Leading zeros do not change the parsed values, so
        // the AND depends only on the significant digits.
        BigInteger bigIntegerMask = new BigInteger(mask, 16);
        BigInteger bigIntegerViewer = new BigInteger(viewerFuncMask, 16);
        // Bits outside the mask are cleared. Any input bits beyond the mask's 13 digits always
        // come out zero, because the padded positions of the mask are zero.
        BigInteger bigIntegerCMPT = bigIntegerViewer.and(bigIntegerMask);

        // toString(16) writes lowercase digits and drops leading zeros, so the returned string can
        // be shorter than 13 digits.
        return bigIntegerCMPT.toString(16);
    }

    /**
     * Implemented in JniLib; it takes a table string and a compatibility string and returns a byte
     * array, and unlike getCMPTWithMask it takes no mask argument.
     */
    public native byte[] getCMPT(String structTable, String cmpt);

    /**
     * Implemented in JniLib; checkRawCMPT treats each negative byte of the returned array as an
     * unsupported feature at that index.
     */
    public native byte[] getCMPTWithMask(String structTable, String cmpt, String mask);

    /**
     * Implemented in JniLib; it writes into the two caller-created objects. As checkCMPTProject
     * reads them, outProject receives per-feature flags and outFMinMax receives a begin and end
     * range, where a negative begin means no range.
     */
    public native int getProjectCMPT(String structTable, String deviceCmpt,CMPT_Info_Project outProject,CMPT_Info_Fail_Range outFMinMax);

    /**
     * Implemented in JniLib; it fills outNonProject with the box's non-project flags, such as RBS
     * and run-script-server support, which the callers here read as signed bytes.
     */
    public native int getProjectNonCMPT(String structTable, String deviceCmpt,CMPT_Info_NonProject outNonProject);
}
