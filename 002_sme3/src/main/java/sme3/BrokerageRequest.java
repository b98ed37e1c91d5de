/*
 * A mutable bean handed to the loader. The caller fills the broker, credentials, account, source
 * name and optional date range, and the loader fills in the portfolio and statement date. The
 * range defaults to a start at the epoch and no end.
 */
package sme3;

import java.util.Date;

/**
 * What to load and from where; the loader writes the portfolio and the statement date back.
 */
public class BrokerageRequest {
    private InstitutionData institutionData;
    private String username;
    /**
     * Held as a plain String for the life of the request.
     */
    private String password;
    private String accountNumber;
    private String sourceName;
    /**
     * Starts at the epoch, 1970-01-01 UTC, so a request without a range reaches back as far as a
     * Date can show.
     */
    private Date startDate = new Date(0);
    /**
     * Null until setDateRange is called.
     */
    private Date endDate;
    /**
     * Marks a range given by the caller apart from the defaults. Only setDateRange sets it, and
     * nothing clears it.
     */
    private boolean dateRangeSet;
    private Portfolio portfolio;
    private Date statementDate;

    public InstitutionData getInstitutionData() {
        return institutionData;
    }

    public void setInstitutionData(InstitutionData institutionData) {
        this.institutionData = institutionData;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isDateRangeSet() {
        return dateRangeSet;
    }

    /**
     * Both ends are set together and the flag turns on even if an end is null.
     */
    public void setDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateRangeSet = true;
    }

    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    public Date getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(Date statementDate) {
        this.statementDate = statementDate;
    }
}
