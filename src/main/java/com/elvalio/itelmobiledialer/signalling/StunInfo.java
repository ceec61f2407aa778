/*
 * Holds one operator's configuration and builds it from a string map of server fields. fromFields
 * starts from the defaults that reset sets and overwrites each value with its parsed field, so a
 * missing key keeps its default, except imageDownloadURL, which stays null. The
 * semicolon-separated signalling field becomes a list of ProtocolInfo entries. currentProtocol
 * picks one of them, and the switch address, its packed IPv4 int and the validity check all come
 * from the first address of that pick.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

// The operator's configuration as the switch serves it for an operator code
public class StunInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean VOIP, CALLTHROUGH, AUTO_PROVISION, IM, SMS, TOPUP, VAS, RATE;
    public boolean isVoucherEnabled, mandatoryAutoUpdate, enableCustomization;
    public ByteArray IVR_EXTENSION, VOICE_MAIL_EXTENSION, SUPPORT_EXTENSION;
    public ByteArray defaultAccessNumber, defaultLanguage, moneyTransferIP;
    public int DID_AUTHENTICATION_TYPE, moneyTransferPort;
    public ArrayList<String> country, language, accessNumbers, languageId;
    public ArrayList<String> operatorWebsite, signupNumbers, duSignallingDomain;
    public String imageDownloadURL;
    public long imageChecksum;
    public String operatorName, version;
    public ArrayList<ProtocolInfo> signalling;
    public int currentProtocol;
    public String smsServer;

    public StunInfo() {
        reset();
    }

    /**
     * Returns every field to its empty state: only VOIP is on, text fields are empty, lists and
     * byte arrays are new and empty, version is "0" and imageDownloadURL is null. The constructor
     * runs it, so a new instance never holds null lists or byte arrays.
     */
    public void reset() {
        VOIP = true;
        CALLTHROUGH = AUTO_PROVISION = IM = SMS = TOPUP = VAS = RATE = false;
        isVoucherEnabled = mandatoryAutoUpdate = enableCustomization = false;
        IVR_EXTENSION = new ByteArray(0);
        VOICE_MAIL_EXTENSION = new ByteArray(0);
        SUPPORT_EXTENSION = new ByteArray(0);
        defaultAccessNumber = new ByteArray(0);
        defaultLanguage = new ByteArray(0);
        moneyTransferIP = new ByteArray(0);
        DID_AUTHENTICATION_TYPE = moneyTransferPort = 0;
        country = new ArrayList<>();
        language = new ArrayList<>();
        accessNumbers = new ArrayList<>();
        languageId = new ArrayList<>();
        operatorWebsite = new ArrayList<>();
        signupNumbers = new ArrayList<>();
        duSignallingDomain = new ArrayList<>();
        imageDownloadURL = null;
        imageChecksum = 0;
        operatorName = "";
        version = "0";
        signalling = new ArrayList<>();
        currentProtocol = 0;
        smsServer = "";
    }

    public static StunInfo fromFields(Map<String, String> f) {
        StunInfo s = new StunInfo();
        s.VOIP = flag(f, "VOIP", true);
        s.CALLTHROUGH = flag(f, "CALLTHROUGH", false);
        s.AUTO_PROVISION = flag(f, "AUTO_PROVISION", false);
        s.IM = flag(f, "IM", false);
        s.SMS = flag(f, "SMS", false);
        s.TOPUP = flag(f, "TOPUP", false);
        s.VAS = flag(f, "VAS", false);
        s.RATE = flag(f, "RATE", false);
        s.isVoucherEnabled = flag(f, "isVoucherEnabled", false);
        s.mandatoryAutoUpdate = flag(f, "mandatoryAutoUpdate", false);
        s.enableCustomization = flag(f, "enableCustomization", false);
        s.IVR_EXTENSION = new ByteArray(text(f, "IVR_EXTENSION"));
        s.VOICE_MAIL_EXTENSION = new ByteArray(text(f, "VOICE_MAIL_EXTENSION"));
        s.SUPPORT_EXTENSION = new ByteArray(text(f, "SUPPORT_EXTENSION"));
        s.defaultAccessNumber = new ByteArray(text(f, "defaultAccessNumber"));
        s.defaultLanguage = new ByteArray(text(f, "defaultLanguage"));
        s.moneyTransferIP = new ByteArray(text(f, "moneyTransferIP"));
        s.DID_AUTHENTICATION_TYPE = number(f, "DID_AUTHENTICATION_TYPE");
        s.moneyTransferPort = number(f, "moneyTransferPort");
        s.country = list(f, "country");
        s.language = list(f, "language");
        s.accessNumbers = list(f, "accessNumbers");
        s.languageId = list(f, "languageId");
        s.operatorWebsite = list(f, "operatorWebsite");
        s.signupNumbers = list(f, "signupNumbers");
        s.duSignallingDomain = list(f, "duSignallingDomain");
        s.imageDownloadURL = f.get("imageDownloadURL");
        s.imageChecksum = number(f, "imageChecksum");
        s.operatorName = text(f, "operatorName");
        // Uses containsKey rather than text because an absent version must read as "0", not as an
        // empty string.
        s.version = f.containsKey("version") ? f.get("version") : "0";
        s.smsServer = text(f, "smsServer");
        // Only entries that hold a dash become protocols, so "a-1;b;c-2" yields two. An empty
        // field yields none, because its single empty piece has no dash.
        for (String protocol : text(f, "signalling").split(";")) {
            if (protocol.contains("-")) {
                s.signalling.add(new ProtocolInfo(protocol));
            }
        }
        return s;
    }

    public ProtocolInfo getCurrentSignalingProtocol() {
        if (signalling.isEmpty()) {
            return new ProtocolInfo();
        }
        // Clamps the index to the last entry: with two protocols and currentProtocol 5, index 1 is
        // used. An empty list gives a fresh default ProtocolInfo instead of throwing.
        return signalling.get(Math.min(currentProtocol, signalling.size() - 1));
    }

    public InetSocketAddress getSwitchAddress() {
        ArrayList<String> addresses = getCurrentSignalingProtocol().getAddressList();
        // Returns null when the current protocol has no addresses, so callers must check for it.
        return addresses.isEmpty() ? null : ProtocolInfo.getSocketAddress(addresses.get(0));
    }

    public int getSwitchIpInt() {
        InetSocketAddress address = getSwitchAddress();
        if (address == null || address.getAddress() == null) {
            return 0;
        }
        InetAddress ip = address.getAddress();
        byte[] b = ip.getAddress();
        return b.length != 4 ? 0 : ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        InetSocketAddress address = getSwitchAddress();
        // When the address is null, getSwitchIpInt returns 0, so the || stops before getPort is
        // called on it.
        return getSwitchIpInt() == 0 || address.getPort() <= 0;
    }

    public InetSocketAddress getSmsServerAddress() {
        InetSocketAddress address = smsServer.isEmpty() ? null : ProtocolInfo.getSocketAddress(smsServer);
        // Never returns null: an empty smsServer, or one that parses to null, becomes the wildcard
        // address with port 0.
        return address == null ? new InetSocketAddress(0) : address;
    }

    private static boolean flag(Map<String, String> f, String key, boolean fallback) {
        String value = f.get(key);
        // Only "true" in any letter case, or "1", counts as true, so "yes" is false; a missing key
        // gives the fallback.
        return value == null ? fallback : value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static String text(Map<String, String> f, String key) {
        String value = f.get(key);
        return value == null ? "" : value;
    }

    private static int number(Map<String, String> f, String key) {
        try {
            // Trims first, so " 42 " gives 42. Empty, non-numeric or out-of-int-range text gives
            // 0, which also limits imageChecksum to int values.
            return Integer.parseInt(text(f, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static ArrayList<String> list(Map<String, String> f, String key) {
        ArrayList<String> items = new ArrayList<>();
        for (String item : Arrays.asList(text(f, key).split(","))) {
            // Drops blank pieces and trims the rest: "a, ,b" gives [a, b], and an empty field
            // gives an empty list.
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
