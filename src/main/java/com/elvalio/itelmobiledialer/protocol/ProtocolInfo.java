package com.elvalio.itelmobiledialer.protocol;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ProtocolInfo implements Serializable {

	public static final String EXTENSION_DEFAULT = "0";
	public static final String EXTENSION_FIXED_HEADER_UDP = "100";
	public static final String EXTENSION_STUN_UDP = "101";
	public static final String EXTENSION_STUN_HEADER = "102";
	public static final String EXTENSION_TEAM_VIEWER_HEADER = "103";
	public static final String EXTENSION_SSDP_HEADER = "104";
	public static final String EXTENSION_SKYPE_HEADER = "105";
	public static final String EXTENSION_DNS_HEADER = "106";
	public static final String EXTENSION_FIXED_HEADER_WITH_LENGTH = "107";

	public static final String EXTENSION_DNS_UPLOAD_DOWNLOAD = "110";
	public static final String EXTENSION_DNS_DOWNLOAD_DU_FREE = "111";
	public static final String EXTENSION_DHCP_PROTOCOL = "112";
	public static final String EXTENSION_DHCP_PROTOCOL_FIXED_PORT = "113";
	public static final String EXTENSION_QUICK_PROTOCOL = "114";
	public static final String EXTENSION_STUN_PROTOCOL = "115";
	public static final String EXTENSION_SDNS_PROTOCOL = "116";
	public static final String EXTENSION_NFS_PROTOCOL = "117";
	public static final String EXTENSION_SNMP_PROTOCOL = "118";
	public static final String EXTENSION_UFTP_PROTOCOL = "119";
	public static final String EXTENSION_CLDAP_PROTOCOL = "120";
	public static final String EXTENSION_BFD_PROTOCOL = "121";
	public static final String EXTENSION_WSP_PROTOCOL = "122";
	public static final String EXTENSION_ICMP_PROTOCOL = "123";
	public static final String EXTENSION_XTACACS_PROTOCOL = "124";
	public static final String EXTENSION_TFTP2_PROTOCOL = "125";
	public static final String EXTENSION_BVLC_PROTOCOL = "126";
	public static final String EXTENSION_SLIMP3_PROTOCOL = "127";

	public static final String EXTENSION_PTLS = "501";
	public static final String EXTENSION_RTMP = "502";
	public static final String EXTENSION_SSL = "503";
	public static final String EXTENSION_HTTP = "504";
	public static final String EXTENSION_SSH = "505";
	// 506 SNI OVER SSL
	public static final String EXTENSION_SNI_SSL = "506";
	public static final String EXTENSION_MQTT = "507";
	// 508 BASE64 over TCP
	public static final String EXTENSION_BASE64_TCP = "508";
	public static final String EXTENSION_TCP = "500";


	private String protocolName;
	private ArrayList<String> addressList;

	public String toString() {
		return "Extension: " + this.protocolName + ", Addresses: " + this.addressList;
	}

	public ProtocolInfo() {
		setProtocolName(EXTENSION_DEFAULT);
		this.addressList = new ArrayList<>();
	}

	public ProtocolInfo(String message) {
		String[] tokens = message.split("-");
		setProtocolName(tokens[0].trim());
		String[] addresses = tokens[1].split(",");
		for (String address : addresses) {
			addAddress(address.trim());
		}
	}

	public static InetSocketAddress getSocketAddress(String availableAddress) {
		InetSocketAddress socketAddress = null;
		try {
			String[] addressWithPort = availableAddress.split(":");
			socketAddress = new InetSocketAddress(addressWithPort[0].trim(), Integer.parseInt(addressWithPort[1].trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socketAddress;
	}

	public static InetSocketAddress getSocketAddress(String availableAddress, int portGroup) {
		InetSocketAddress socketAddress = null;
		try {
			String[] addressWithPort = availableAddress.split(":");
			socketAddress = new InetSocketAddress(addressWithPort[0].trim(), portGroup + Integer.parseInt(addressWithPort[1].trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socketAddress;
	}

	public static boolean shouldUseRandomPort(StunInfo stunInfo) {
		String extension = stunInfo.getCurrentSignalingProtocol().getProtocolName();
		return extension.equalsIgnoreCase(EXTENSION_FIXED_HEADER_UDP) || extension.equalsIgnoreCase(EXTENSION_STUN_UDP)
				|| extension.equalsIgnoreCase(EXTENSION_STUN_HEADER) || extension.equalsIgnoreCase(EXTENSION_TEAM_VIEWER_HEADER)
				|| extension.equalsIgnoreCase(EXTENSION_SSDP_HEADER) || extension.equalsIgnoreCase(EXTENSION_SKYPE_HEADER)
				|| extension.equalsIgnoreCase(EXTENSION_DNS_HEADER) || extension.equalsIgnoreCase(EXTENSION_FIXED_HEADER_WITH_LENGTH)
				|| extension.equalsIgnoreCase(EXTENSION_DNS_DOWNLOAD_DU_FREE) || extension.equalsIgnoreCase(EXTENSION_DHCP_PROTOCOL)
				|| extension.equalsIgnoreCase(EXTENSION_DHCP_PROTOCOL_FIXED_PORT);
	}

	public void addAddress(String address) {
		if (addressList == null) {
			addressList = new ArrayList<>();
		}
		addressList.add(address);
	}

	public ArrayList<String> getAddressList() {
		return addressList;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public void setAddressList(ArrayList<String> addressList) {
		this.addressList = addressList;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName.toUpperCase();
	}

	public ProtocolInfo(String protocolName, ArrayList<String> addressList) {
		setProtocolName(protocolName);
		this.addressList = addressList;
	}
}
