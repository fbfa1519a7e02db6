package com.aldavo;

/**
 * One VPN location of VpnServerManager's list: its title shows the flag before the name, its ping
 * reads like "12 ms", and the address is where AldaVoService sends the tunnel's packets.
 */
public class VpnServer {

    public enum ServerStatus { ONLINE }

    private final String name;
    private final String flag;
    private final String address;
    private final int ping;

    public VpnServer(String id, String name, String countryCode, String flag, String address, int ping,
                     boolean premium, ServerStatus status) {
        this.name = name;
        this.flag = flag;
        this.address = address;
        this.ping = ping;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getFormattedTitle() {
        return flag + " " + name;
    }

    public String getFormattedPing() {
        return ping + " ms";
    }
}
