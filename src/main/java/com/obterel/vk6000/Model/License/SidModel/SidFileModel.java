/*
 * Holds two package-private strings, both initialised empty, with no accessors.
 */
package com.obterel.vk6000.Model.License.SidModel;

public class SidFileModel {
    String uuId = "";
    String model = "";
}
