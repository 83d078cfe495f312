package com.zalvitro.bf;

public class BFConfig {
    /**
     * host:port of the game's push server; the stand-in, stubs/server/PushServer.java, listens
     * here on loopback.
     */
    public static final String SERVER_IP = "127.0.0.1:18080";
    public static final String GET_GAME_PUSH = "/game/push";
    public static final int NOTIFCATION_ID = 1;
}
