package com.dalsaza.holepunch;

public final class ServerConfig {

    public static String primaryServerIp = "203.0.113.10";
    public static String secondaryServerIp = "203.0.113.11";
    public static int    holePunchPort   = 23456;
    public static int    pingIntervalMs  = 2000;
    public static int    protocolVersion = 1;

    /**
     * Built once at class initialisation, so a later change to primaryServerIp does not update
     * this URL.
     */
    public static String pingUrl   = "http://" + primaryServerIp + "/html/pc_ping_webservice.php";
    public static String logoutUrl = "http://203.0.113.12/html/p2p_logout_service.php";
}
