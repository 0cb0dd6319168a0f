/*
 * Adds an int controller ID and extender ID to MappingData, each with a getter and setter and
 * defaulting to zero.
 */
package com.obterel.vk6000.Model.IpMapping;

public class ExtenderMappingData extends MappingData{
	private int controllerId;
	private int extenderId;
	
	public int getControllerId() {
		return controllerId;
	}
	public void setControllerId(int contrllerId) {
		this.controllerId = contrllerId;
	}
	public int getExtenderId() {
		return extenderId;
	}
	public void setExtenderId(int extenderId) {
		this.extenderId = extenderId;
	}
}
