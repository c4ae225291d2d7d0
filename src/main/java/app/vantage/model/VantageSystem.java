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

    private Boolean connected;
    private Boolean enabled;
    private long lastUse;
    private Integer id;
    private Integer syncId;
    private long lastSync;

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
        enabled = connected = true;
    }

    public VantageSystem(Integer _id, String _systemName, String _localIP, Integer _localPort, String _remoteURL, Integer _remotePort, Boolean _securityCheck, Integer _variableId, String _variableValue, long _lastUse, Boolean _connected, Integer _syncId, long _lastSync, Boolean _enabled) {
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
        connected = _connected;
        syncId = _syncId;
        lastSync = _lastSync;
        enabled = _enabled;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Integer getId() {
        return id;
    }

    public Integer getSyncId() {
        return syncId;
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

    public Boolean getConnected() {
        return connected;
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


    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setSyncId(Integer id) {
        this.syncId = id;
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

    public void setConnected(Boolean connected) {
        this.connected = connected;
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
