/*
 * Holds the saved settings of one system: its name, local IP and port, remote URL and port, a
 * security check flag with a variable id and value, flags for remembering the last page and for
 * auto-update, the last shown page, and last-use and last-sync times. It is a plain mutable holder
 * with a getter for every field. Every field except id also has a setter, so the id is fixed when
 * the object is built. One constructor fills defaults for a new slot, and the other restores all
 * fields from stored values.
 */
package app.vantage.model;

public class VantageSystem {
    private String systemName;

    private String localIP;
    private Integer localPort;

    private String remoteURL;
    private Integer remotePort;

    private Boolean securityCheck;
    private Integer variableId;
    private String variableValue;

    private Boolean rememberLastPage;
    private Boolean autoUpdate;
    /**
     * Primitive timestamps that stay 0 when the short constructor is used.
     */
    private long lastUse;
    private Integer id;
    /**
     * Stays null after the short constructor until setLastPageId is called.
     */
    private Integer lastPageId;
    private long lastSync;

    /**
     * Defaults for a new slot; the display name is one-based, so id 0 is named System 1 while the
     * id itself stays 0.
     */
    public VantageSystem(int _id) {
        id = _id;
        systemName = "System " + (_id + 1);
        localIP = "192.168.0.1";
        localPort = 3001;
        remoteURL = "";
        remotePort = 0;
        securityCheck = false;
        variableId = 1;
        variableValue = "1";
        // The chained assignment sets both flags to true.
        autoUpdate = rememberLastPage = true;
    }

    /**
     * Restores a system with every field supplied; the Integer and Boolean arguments are stored
     * exactly as given, null included.
     */
    public VantageSystem(Integer _id, String _systemName, String _localIP, Integer _localPort, String _remoteURL, Integer _remotePort, Boolean _securityCheck, Integer _variableId, String _variableValue, long _lastUse, Boolean _rememberLastPage, Integer _lastPageId, long _lastSync, Boolean _autoUpdate) {
        id = _id;
        systemName = _systemName;
        localIP = _localIP;
        localPort = _localPort;
        remoteURL = _remoteURL;
        remotePort = _remotePort;
        securityCheck = _securityCheck;
        variableId = _variableId;
        variableValue = _variableValue;
        lastUse = _lastUse;
        rememberLastPage = _rememberLastPage;
        lastPageId = _lastPageId;
        lastSync = _lastSync;
        autoUpdate = _autoUpdate;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    /**
     * This and the other boxed getters return null if the full constructor or a setter stored
     * null.
     */
    public Boolean getAutoUpdate() {
        return autoUpdate;
    }

    public Integer getId() {
        return id;
    }

    public Integer getLastPageId() {
        return lastPageId;
    }

    public long getLastSync() {
        return lastSync;
    }

    public long getLastUse() {
        return lastUse;
    }

    public String getLocalIP() {
        return localIP;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public Boolean getRememberLastPage() {
        return rememberLastPage;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public Boolean getSecurityCheck() {
        return securityCheck;
    }

    public String getSystemName() {
        return systemName;
    }

    public Integer getVariableId() {
        return variableId;
    }

    public String getVariableValue() {
        return variableValue;
    }


    public void setAutoUpdate(Boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * The parameter named id sets the last shown page, not the system id, which has no setter.
     */
    public void setLastPageId(Integer id) {
        this.lastPageId = id;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public void setLastUse(long lastUse) {
        this.lastUse = lastUse;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    @Override
    public String toString() {
        // Leaves out rememberLastPage, autoUpdate, lastPageId and lastSync, so two systems that
        // differ only in those fields print the same text.
        return "VantageSystem{" +
                "id=" + id +
                ", systemName='" + systemName + '\'' +
                ", localIP='" + localIP + '\'' +
                ", localPort=" + localPort +
                ", remoteURL='" + remoteURL + '\'' +
                ", remotePort=" + remotePort +
                ", securityCheck=" + securityCheck +
                ", variableId=" + variableId +
                ", variableValue='" + variableValue + '\'' +
                ", lastUse=" + lastUse +
                '}';
    }

    public void setRememberLastPage(Boolean rememberLastPage) {
        this.rememberLastPage = rememberLastPage;
    }

    public void setRemotePort(Integer remotePort) {
        this.remotePort = remotePort;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public void setSecurityCheck(Boolean securityCheck) {
        this.securityCheck = securityCheck;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setVariableId(Integer variableId) {
        this.variableId = variableId;
    }
}
