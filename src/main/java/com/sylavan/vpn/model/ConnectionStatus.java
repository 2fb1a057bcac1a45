/*
 * Carries a connection flag and two server identifiers read by Gson from the status, vpnSrvId and
 * vpnSrvName keys. Both identifiers are ints, so both keys must hold numbers for Gson to read
 * them.
 */
package com.sylavan.vpn.model;

import com.google.gson.annotations.SerializedName;

public class ConnectionStatus {

	@SerializedName("status")
	private boolean status;
	@SerializedName("vpnSrvId")
	private int vpnServerId;
	@SerializedName("vpnSrvName")
	private int vpnServerName;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public int getVpnServerId() {
		return vpnServerId;
	}

	public void setVpnServerId(int vpnServerId) {
		this.vpnServerId = vpnServerId;
	}

	public int getVpnServerName() {
		return vpnServerName;
	}

	public void setVpnServerName(int vpnServerName) {
		this.vpnServerName = vpnServerName;
	}
}
