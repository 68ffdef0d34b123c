/*
 * Plain holder for a player's id, level, name, signature and ts string.
 */
package com.kwai.opensdk.allin.internal.server;

public class UserInfo {

    public String playerId;
    public int playerLevel;
    public String playerName;
    public String playerSign;
    public String ts;

}
