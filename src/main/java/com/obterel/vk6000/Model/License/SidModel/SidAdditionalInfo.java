/*
 * Holds three package-private strings, each initialised empty, with no accessors.
 */
package com.obterel.vk6000.Model.License.SidModel;

public class SidAdditionalInfo {

    String company = "";
    String email = "";
    String note = "";
}
