/*
 * Records which configured transmitters and receivers are active on the device, built from the app
 * configs plus the device's video extensions and video connections. create turns each config into
 * a TxInfo or RxInfo set to Off, then raises it to On or NoImage from the API data. Tx extensions
 * that no config names go into potentialTxInfos, so receivers fed by unconfigured sources can
 * still be linked. The session compares successive snapshots to report changes, and both the
 * session and VE8962WebSocketConfig use it to map device tx ids to app object ids.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import com.obterel.vk6000.NetworkModule.common.AppObjectState;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VE8962SessionState {
    interface CompareListener {
        void onTxChanged(TxInfo info);
        void onRxChanged(RxInfo info);
    }
    static class TxInfo {
        String ip;
        int veId;
        String appObjectId;
        AppObjectState appObjectState;

        /**
         * Stays "" unless a matching "tx" extension is found.
         */
        String internalTxId = "";
    }
    static class RxInfo {
        String ip;
        int veId;
        String appObjectId;
        AppObjectState appObjectState;

        String internalRxId = "";
        /**
         * veId of the tx feeding this receiver. It keeps the int default of 0 until create links
         * the receiver.
         */
        int txVEId;
    }

    List<TxInfo> txInfos = new ArrayList<>();
    List<RxInfo> rxInfos = new ArrayList<>();
    /**
     * Tx extensions with no matching config. Their ip and appObjectId stay null, and they only
     * serve to link receivers.
     */
    List<TxInfo> potentialTxInfos = new ArrayList<>();

    /**
     * Collects each On tx whose internalTxId matches, plus each On rx whose linked tx has that id.
     * For example, if an On tx with veId 3 has id "a" and an On rx has txVEId 3, both app object
     * ids are returned for "a".
     */
    List<String> getAppObjectIds(String internalTxId) {
        List<String> appObjectIds = new ArrayList<>();
        for(TxInfo info : txInfos) {
            if(info.internalTxId.equals(internalTxId)) {
                if(info.appObjectState == AppObjectState.On) {
                    appObjectIds.add(info.appObjectId);
                }
            }
        }
        for(RxInfo info : rxInfos) {
            if(info.appObjectState == AppObjectState.On) {
                TxInfo txInfo = getTxInfo(info);
                if(txInfo != null) {
                    if(txInfo.internalTxId.equals(internalTxId)) {
                        appObjectIds.add(info.appObjectId);
                    }
                }
            }
        }
        return appObjectIds;
    }

    /**
     * Returns the first tx, configured before potential, whose veId equals the receiver's txVEId,
     * or null if none matches.
     */
    TxInfo getTxInfo(RxInfo rxInfo) {
        for(TxInfo info : Stream.concat(txInfos.stream(), potentialTxInfos.stream())
                .collect(Collectors.toList())) {
            if(rxInfo.txVEId == info.veId) {
                return info;
            }
        }
        return null;
    }

    static VE8962SessionState create(
            List<VE8962Config> configs,
            List<VE8962API.VideoExt> videoExts,
            List<VE8962API.VideoConnection> videoConnectionList) {
        // 產生基本資料
        List<TxInfo> txInfos = new ArrayList<>();
        List<RxInfo> rxInfos = new ArrayList<>();
        List<TxInfo> potentialTxInfos = new ArrayList<>();
        // Types other than Transmitter and Receiver are skipped.
        for(VE8962Config config: configs) {
            switch(config.type) {
                case Transmitter:
                    TxInfo txInfo = new TxInfo();
                    txInfo.ip = config.ip;
                    txInfo.veId = config.veId;
                    txInfo.appObjectId = config.appObjectId;
                    txInfo.appObjectState = AppObjectState.Off;
                    txInfos.add(txInfo);
                    break;
                case Receiver:
                    RxInfo rxInfo = new RxInfo();
                    rxInfo.ip = config.ip;
                    rxInfo.veId = config.veId;
                    rxInfo.appObjectId = config.appObjectId;
                    rxInfo.appObjectState = AppObjectState.Off;
                    rxInfos.add(rxInfo);
                    break;
            }
        }

        // 判斷哪些 tx 正在工作
        for(TxInfo txInfo: txInfos) {
            for(VE8962API.VideoExt ext: videoExts) {
                if(ext.type.equals("tx")) {
                    if(ext.idx == txInfo.veId) {
                        txInfo.internalTxId = ext.id;
                        txInfo.appObjectState = AppObjectState.On;
                        break;
                    }
                }
            }
        }

        // A "tx" extension that matches no configured veId becomes a potential tx that is already
        // On.
        for(VE8962API.VideoExt ext: videoExts) {
            if(ext.type.equals("tx")) {
                boolean added = false;
                for(TxInfo info: txInfos) {
                    if(ext.idx == info.veId) {
                        added = true;
                        break;
                    }
                }
                if(!added) {
                    TxInfo info = new TxInfo();
                    info.veId = ext.idx;
                    info.internalTxId = ext.id;
                    info.appObjectState = AppObjectState.On;
                    potentialTxInfos.add(info);
                }
            }
        }

        // 判斷哪些 rx 正在工作 (正確連結 tx)
        for(RxInfo rxInfo: rxInfos) {
            // 首先先判斷它的 video out 是否有效 (是否連接)
            for(VE8962API.VideoExt ext: videoExts) {
                // This matches by idx and skips "tx" extensions. It moves the rx from
                // Off to NoImage, and to On only if a video connection routes this rx output from
                // a known tx.
                if(!ext.type.equals("tx") && ext.idx == rxInfo.veId) {
                    // Only the first non-"tx" extension with a matching idx is used, because of
                    // the break after this block. Finding it alone gives NoImage.
                    rxInfo.internalRxId = ext.id;
                    rxInfo.appObjectState = AppObjectState.NoImage;

                    // 判斷它所連結的 video connection 是否為 tx 裝置
                    boolean checked = false;
                    // Looks for a connection that lists this receiver's id among its outputs and
                    // whose id equals a known tx's internalTxId. For example, if the rx extension
                    // has id "o2", connection "t1" outputs ["o2"] and the tx with internalTxId
                    // "t1" has veId 1, the rx becomes On with txVEId 1.
                    for(VE8962API.VideoConnection connection: videoConnectionList) {
                        for(String videoOutput: connection.videoOutputs) {
                            if(videoOutput.equals(rxInfo.internalRxId)) {
                                for(TxInfo txInfo: Stream.concat(txInfos.stream(), potentialTxInfos.stream())
                                        .collect(Collectors.toList())) {
                                    if(txInfo.internalTxId.equals(connection.id)) {
                                        rxInfo.appObjectState = AppObjectState.On;
                                        rxInfo.txVEId = txInfo.veId;
                                        checked = true;
                                        break;
                                    }
                                }
                            }
                            if(checked) {
                                break;
                            }
                        }
                        if(checked) {
                            break;
                        }
                    }
                    break;
                }
            }
        }

        VE8962SessionState state = new VE8962SessionState();
        state.txInfos = txInfos;
        state.rxInfos = rxInfos;
        state.potentialTxInfos = potentialTxInfos;
        return state;
    }

    /**
     * Entries are paired by veId, and the new entry is reported when its state differs, or for a
     * receiver also when its linked tx changes. An entry found in only one snapshot triggers no
     * callback, and potential transmitters are never compared.
     */
    void compare(VE8962SessionState state, CompareListener listener) {
        for(TxInfo info : txInfos) {
            for(TxInfo newInfo : state.txInfos) {
                if(info.veId == newInfo.veId && info.appObjectState != newInfo.appObjectState) {
                    listener.onTxChanged(newInfo);
                }
            }
        }

        for(RxInfo info : rxInfos) {
            for(RxInfo newInfo : state.rxInfos) {
                if(info.veId == newInfo.veId && (info.appObjectState != newInfo.appObjectState || info.txVEId != newInfo.txVEId)) {
                    listener.onRxChanged(newInfo);
                }
            }
        }
    }

    /**
     * Transmitters are searched before receivers, and the first matching appObjectId wins. Null
     * means the id is in neither list.
     */
    AppObjectState getObjectState(String appObjectId) {
        for(TxInfo info : txInfos) {
            if(info.appObjectId.equals(appObjectId)) {
                return info.appObjectState;
            }
        }
        for(RxInfo info : rxInfos) {
            if(info.appObjectId.equals(appObjectId)) {
                return info.appObjectState;
            }
        }
        return null;
    }
}
