/*
 * Holds the hole-punch server addresses, ports and service URLs as mutable static fields whose
 * defaults can be overridden by system properties read at class initialisation. PingTask reads
 * primaryServerIp and holePunchPort again on each run.
 */
package com.dalsaza.holepunch;

public final class ServerConfig {

    public static String primaryServerIp = System.getProperty("airstream.primaryServerIp", "203.0.113.10");
    public static String secondaryServerIp = System.getProperty("airstream.secondaryServerIp", "203.0.113.11");
    /**
     * Integer.getInteger falls back to 23456 when the property is missing or is not a valid
     * integer.
     */
    public static int    holePunchPort   = Integer.getInteger("airstream.holePunchPort", 23456);
    public static int    preRelayPort    = Integer.getInteger("airstream.preRelayPort", 23457);
    public static int    pingIntervalMs  = 2000;
    public static int    protocolVersion = 1;

    /**
     * Built once at class initialisation, so a later change to primaryServerIp does not update
     * this URL.
     */
    public static String pingUrl   = System.getProperty("airstream.pingUrl", "http://" + primaryServerIp + "/html/pc_ping_webservice.php");
    public static String logoutUrl = System.getProperty("airstream.logoutUrl", "http://203.0.113.12/html/p2p_logout_service.php");
}
