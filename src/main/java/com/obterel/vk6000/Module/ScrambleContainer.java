/*
 * Holds scramble parameters in a string-keyed map under fixed names: key and data offsets and
 * lengths, scramble version and AP version. getParameterMap returns the live map, which
 * ScrambleWrapper extends with the file bytes under dataByte before passing the container to
 * native code.
 */
package com.obterel.vk6000.Module;

import java.util.HashMap;
import java.util.Map;

public class ScrambleContainer {

    private String hello;
    private Map<String, Object> parameterMap = new HashMap<>();

    ScrambleContainer( Integer keyOffset,
                       Integer keyLen,
                       Integer dataOffset,
                       Integer dataLen,
                       Integer scrambleVersion,
                       String strAPVersion) {

        parameterMap.clear();

        parameterMap.put("keyOffset",keyOffset);
        parameterMap.put("keyLength",keyLen);
        parameterMap.put("dataOffset",dataOffset);
        parameterMap.put("dataLength",dataLen);
        parameterMap.put("scrambleVersion",scrambleVersion);
        parameterMap.put("APVersion",strAPVersion);
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }
}
