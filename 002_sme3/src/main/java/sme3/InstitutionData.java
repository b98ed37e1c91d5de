package sme3;

import net.sf.ofx4j.client.impl.BaseFinancialInstitutionData;

/**
 * A broker's OFX data, with the application id and version and the OFX header version that the
 * loader sends.
 */
public class InstitutionData extends BaseFinancialInstitutionData {
    private String appId;
    private String appVersion;
    private String headerVersion;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getHeaderVersion() {
        return headerVersion;
    }

    public void setHeaderVersion(String headerVersion) {
        this.headerVersion = headerVersion;
    }
}
