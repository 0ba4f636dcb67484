/*
 * A plain holder with a getter and setter for each field and no checks. Every field is null until
 * it is set.
 */
package com.zalsaro.entity;

/** What the Heepay payment app needs for one bill: token id, agent id and bill number. */
public class HeepayModel {
    private String tokenId;
    private String agentId;
    private String billNo;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
