/*
 * Builds a snapshot that maps configured app objects to devices reported by the manager and gives
 * each one an On, Off or NoImage state. create matches each config to a device by the numeric
 * suffix of the device name. It then collects transmitters that match no config as additional
 * entries, and marks a receiver On when its connection targets an On transmitter. Query methods
 * give the session ids for previews, full state maps and diffs between two snapshots.
 */
package com.obterel.vk6000.NetworkModule.KE9970Client;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class KE9970SessionState {

    private static String TAG = KE9970SessionState.class.getSimpleName();

    /**
     * An empty internalId means no managed device matched this config.
     */
    public static class TxInfo {

        String internalId = "";
        String appObjectId = "";

        AppObjectState appObjectState = AppObjectState.Off;
    }

    /**
     * internalTxId stays empty unless the receiver is connected to a transmitter that is On.
     */
    public static class RxInfo {

        String internalId = "";
        String appObjectId = "";

        String internalTxId = "";

        AppObjectState appObjectState = AppObjectState.Off;
    }

    // app objects
    List<TxInfo> txInfos = new ArrayList<>();
    List<RxInfo> rxInfos = new ArrayList<>();
    /**
     * These have an empty appObjectId. They count as connection targets for receivers but are
     * never listed by getAppObjectIds or getAppObjectStates.
     */
    List<TxInfo> additionalTxInfos = new ArrayList<>();

    static KE9970SessionState create(
            List<KE9970Config> keConfigs,
            KE9970API.ManagedDevices managedDevices,
            List<KE9970API.Connection> connections
    ) {

        List<TxInfo> txInfos = new ArrayList<>();
        List<RxInfo> rxInfos = new ArrayList<>();
        List<TxInfo> additionalTxInfos = new ArrayList<>();

        // create tx, rx
        for (KE9970Config config : keConfigs) {

            // Config types other than Transmitter and Receiver add nothing.
            switch (config.type) {
                case Transmitter:

                    TxInfo tx = new TxInfo();

                    tx.appObjectId = config.appObjectId;
                    tx.appObjectState = AppObjectState.Off;

                    txInfos.add(tx);

                    for (KE9970API.TX dev : managedDevices.TXs) {

                        // The first matching device wins. For example, a device named "Cam_12"
                        // yields "12", which matches userDefinedId "12". Any non-zero status makes
                        // the transmitter On.
                        if (extractUserDefinedId(dev.name).equals(config.userDefinedId)) {

                            tx.internalId = dev.id;
                            if (dev.status != 0) {

                                tx.appObjectState = AppObjectState.On;
                            }

                            break;
                        }
                    }

                    break;
                case Receiver:

                    RxInfo rx = new RxInfo();

                    rx.appObjectId = config.appObjectId;
                    rx.appObjectState = AppObjectState.Off;

                    rxInfos.add(rx);

                    for (KE9970API.RX dev : managedDevices.RXs) {

                        if (extractUserDefinedId(dev.name).equals(config.userDefinedId)) {

                            rx.internalId = dev.id;
                            if (dev.status != 0) {

                                // A reachable receiver starts as NoImage and becomes On only in
                                // the connection pass below.
                                rx.appObjectState = AppObjectState.NoImage;
                            }

                            break;
                        }
                    }

                    break;
                default:

                    break;
            }
        }

        // create additional tx
        for(KE9970API.TX dev : managedDevices.TXs) {

            boolean found = false;
            for(TxInfo existingTx : txInfos) {

                if (dev.id.equals(existingTx.internalId)) {

                    found = true;
                    break;
                }
            }

            if (!found) {

                TxInfo tx = new TxInfo();

                tx.internalId = dev.id;
                tx.appObjectState = AppObjectState.Off;

                if (dev.status != 0) {

                    tx.appObjectState = AppObjectState.On;
                }

                additionalTxInfos.add(tx);
            }
        }

        // calculate rx active state
        for(RxInfo rx : rxInfos) {

            // Only the first connection whose rxId matches is used. Example: connection r1→t5 with
            // t5 On gives that receiver internalTxId "t5" and state On; if t5 is Off, the receiver
            // keeps its earlier state.
            for(KE9970API.Connection connection : connections) {

                if (connection.rxId.equals(rx.internalId)) {

                    List<TxInfo> allTxInfos = Stream.concat(txInfos.stream(), additionalTxInfos.stream()).collect(Collectors.toList());
                    for(TxInfo tx : allTxInfos) {

                        if (connection.targetId.equals(tx.internalId) && tx.appObjectState == AppObjectState.On) {

                            rx.internalTxId = connection.targetId;
                            rx.appObjectState = AppObjectState.On;

                            break;
                        }
                    }

                    break;
                }
            }
        }

        KE9970SessionState result = new KE9970SessionState();

        result.txInfos = txInfos;
        result.rxInfos = rxInfos;
        result.additionalTxInfos = additionalTxInfos;

        return result;
    }

    /**
     * Returns the digits after the last underscore only when the name ends in them; otherwise the
     * name is returned unchanged. "a_1_23" gives "23", while "a_b" and "_12" stay as they are,
     * because at least one character must come before the underscore.
     */
    static String extractUserDefinedId(String name) {

        Pattern pattern = Pattern.compile("^.+?_(\\d+)$");
        Matcher match = pattern.matcher(name);
        if (match.find()) {

            name = match.group(1);
        }

        return name;
    }

    /**
     * Gives every object that shows this transmitter's image: transmitters with this internal id
     * and receivers connected to it.
     */
    List<String> getAppObjectIds(String internalTxId) {

        List<String> result = new ArrayList<>();

        for (TxInfo tx : txInfos) {

            if (tx.internalId.equals(internalTxId)) {

                result.add(tx.appObjectId);
            }
        }

        for (RxInfo rx : rxInfos) {

            if (rx.internalTxId.equals(internalTxId)) {

                result.add(rx.appObjectId);
            }
        }

        return result;
    }

    /**
     * Ids are de-duplicated, and their order is not defined. An On receiver can add the id of an
     * additional transmitter, so previews may run for devices with no config.
     */
    List<String> getActiveTxIds() {

        HashSet<String> ids = new HashSet<>();
        // tx ids
        for (TxInfo tx : txInfos) {

            if (!tx.internalId.isEmpty() && tx.appObjectState == AppObjectState.On) {

                ids.add(tx.internalId);
            }
        }

        // rx ids
        for (RxInfo rx : rxInfos) {

            if (!rx.internalTxId.isEmpty() && rx.appObjectState == AppObjectState.On) {

                ids.add(rx.internalTxId);
            }
        }

        return new ArrayList<>(ids);
    }

    /**
     * If two entries share an appObjectId, the later one wins, so a receiver's state replaces a
     * transmitter's.
     */
    Map<String, AppObjectState> getAppObjectStates() {

        Map<String, AppObjectState> result = new HashMap<>();

        for (TxInfo tx : txInfos) {

            result.put(tx.appObjectId, tx.appObjectState);
        }

        for (RxInfo rx : rxInfos) {

            result.put(rx.appObjectId, rx.appObjectState);
        }

        return result;
    }

    /**
     * Reports only keys in both snapshots whose state differs, with the new value. This
     * {A:Off,B:On} against {A:On,B:On,C:On} gives {A:On}; C is not reported because it is absent
     * from this snapshot.
     */
    Map<String, AppObjectState> compare(KE9970SessionState sessionState) {

        Map<String, AppObjectState> result = new HashMap<>();

        Map<String, AppObjectState> mapA = getAppObjectStates();
        Map<String, AppObjectState> mapB = sessionState.getAppObjectStates();

        for (String objectId : mapB.keySet()) {

            AppObjectState a = mapA.get(objectId);
            AppObjectState b = mapB.get(objectId);

            if (a != null && a != b) {

                result.put(objectId, b);
            }

        }

        return result;
    }
}
