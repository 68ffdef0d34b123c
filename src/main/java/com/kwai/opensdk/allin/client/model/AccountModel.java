/*
 * Mutable holder for a game id, game token, union id and account type; copy overwrites all four
 * from another model and clear resets them.
 */
package com.kwai.opensdk.allin.client.model;

import com.kwai.opensdk.allin.client.enums.KwaiGameAccountType;

/**
 * 账号实体: the game account of the current login.
 */
public class AccountModel {
    private String gameId;
    private String gameToken;
    private String unionId;
    private KwaiGameAccountType accountType;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public KwaiGameAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(KwaiGameAccountType accountType) {
        this.accountType = accountType;
    }

    /**
     * Copies field references, not contents, and the argument must be non-null; a later setter on
     * either model does not change the other.
     */
    public void copy(AccountModel model) {
        gameId = model.gameId;
        gameToken = model.gameToken;
        unionId = model.unionId;
        accountType = model.accountType;
    }

    public void clear() {
        // A fresh model has all four fields null, so copying it nulls every field in place and
        // keeps this object's identity for whoever holds it.
        copy(new AccountModel());
    }
}
