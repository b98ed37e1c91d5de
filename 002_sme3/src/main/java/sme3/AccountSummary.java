/*
 * A plain bean whose String fields stay null until set. ImportExample reads a null US account type
 * as a bank account and skips its download; toString joins every field.
 */
package sme3;

/**
 * One account found at a broker. The three type fields stay null for a bank account.
 */
public class AccountSummary {
    private String activationStatus;
    /**
     * ImportExample treats null here as a bank account.
     */
    private String usAccountType;
    private String investmentAccountType;
    /**
     * Printed by toString as "key=".
     */
    private String accountKey;
    private String accountNumber;
    private String brokerId;

    public String getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(String activationStatus) {
        this.activationStatus = activationStatus;
    }

    public String getUsAccountType() {
        return usAccountType;
    }

    public void setUsAccountType(String usAccountType) {
        this.usAccountType = usAccountType;
    }

    public String getInvestmentAccountType() {
        return investmentAccountType;
    }

    public void setInvestmentAccountType(String investmentAccountType) {
        this.investmentAccountType = investmentAccountType;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    @Override
    public String toString() {
        // Unset fields print as "null".
        return "AccountSummary[" + accountNumber + "@" + brokerId + ", key=" + accountKey + ", status=" +
            activationStatus + ", usType=" + usAccountType + ", type=" + investmentAccountType + "]";
    }
}
