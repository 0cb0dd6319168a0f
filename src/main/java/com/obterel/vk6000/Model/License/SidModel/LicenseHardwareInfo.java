/*
 * Declares a class with no fields or methods, so it carries no data.
 */
package com.obterel.vk6000.Model.License.SidModel;

public class LicenseHardwareInfo {
}
