/*
 * Describes one VPN server: its id, name, country, address, icon, slot counts and bandwidth
 * figures. There are no serialization annotations, so any reflective mapping uses the field names
 * themselves as keys. Absent values stay at Java defaults: null for the strings and 0 for the
 * counts.
 */
package com.sylavan.vpn.model;

public class VpnServerList {
	private String id;
	private String vpnSrvName;
	private String country;
	private String vpnSrvIp;
	private String vpnSrvIcon;
	/**
	 * Slot counts are plain ints and default to 0 when never set, so a missing value cannot be
	 * told apart from a real zero.
	 */
	private int slotsAvail;
	private int slotsBusy;
	/**
	 * Bandwidth figures are longs, so values above Integer.MAX_VALUE fit. This class sets no unit
	 * for them.
	 */
	private long bandwidthCapacity;
	private long bandwidthUtilized;

	/**
	 * Prints every field under the SerVerListData label, in a fixed order with the icon before the
	 * address. Null strings print as "null".
	 */
	@Override
	public String toString() {
		return "SerVerListData [id=" + id + ", vpnSrvName=" + vpnSrvName + ", country=" + country + ", vpnSrvIcon=" + vpnSrvIcon
				+ ", vpnSrvIp=" + vpnSrvIp + ", slotsAvail=" + slotsAvail + ", slotsBusy=" + slotsBusy + ", bandwidthCapacity="
				+ bandwidthCapacity + ", bandwidthUtilized=" + bandwidthUtilized + "]";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVpnSrvName() {
		return vpnSrvName;
	}

	public void setVpnSrvName(String vpnSrvName) {
		this.vpnSrvName = vpnSrvName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getVpnSrvIp() {
		return vpnSrvIp;
	}

	public void setVpnSrvIp(String vpnSrvIp) {
		this.vpnSrvIp = vpnSrvIp;
	}

	public String getVpnSrvIcon() {
		return vpnSrvIcon;
	}

	public void setVpnSrvIcon(String vpnSrvIcon) {
		this.vpnSrvIcon = vpnSrvIcon;
	}

	public int getSlotsAvail() {
		return slotsAvail;
	}

	public void setSlotsAvail(int slotsAvail) {
		this.slotsAvail = slotsAvail;
	}

	public int getSlotsBusy() {
		return slotsBusy;
	}

	public void setSlotsBusy(int slotsBusy) {
		this.slotsBusy = slotsBusy;
	}

	public long getBandwidthCapacity() {
		return bandwidthCapacity;
	}

	public void setBandwidthCapacity(long bandwidthCapacity) {
		this.bandwidthCapacity = bandwidthCapacity;
	}

	public long getBandwidthUtilized() {
		return bandwidthUtilized;
	}

	public void setBandwidthUtilized(long bandwidthUtilized) {
		this.bandwidthUtilized = bandwidthUtilized;
	}
}
