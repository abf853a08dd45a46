/*
 * Mutable holder for one process's settings: its name, type, version, parent name and upload or
 * download method. ProcessNameToIdConvertor reads the name, type and parent name from it to build
 * the server lookup URL.
 */
package ucd.pacc.main;

class ProcessMetaData {
    private UploadProcessCommand.UploadMethod uploadMethod;

    private String processName;

    private ProcessType processType;

    /**
     * Stays 0 until set.
     */
    private int processVersion;

    /**
     * Starts as an empty string rather than null, so callers can run replaceAll on it even when no
     * parent was given.
     */
    private String parentName = "";

    private DownloadProcessCommand.DownloadMethod downloadMethod;

    public DownloadProcessCommand.DownloadMethod getDownloadMethod() {
        return downloadMethod;
    }

    public String getParentName() {
        return parentName;
    }

    /**
     * The parent must not be null for component, template or application types, since
     * ProcessNameToIdConvertor calls replaceAll on it to build their URLs.
     */
    public void setParentName(String parentName) {
        this.parentName = parentName;
    }


    public UploadProcessCommand.UploadMethod getUploadMethod() {
        return uploadMethod;
    }

    public void setUploadMethod(UploadProcessCommand.UploadMethod uploadMethod) {
        this.uploadMethod = uploadMethod;
    }
    public void setDownloadMethod(DownloadProcessCommand.DownloadMethod downloadMethod) {
        this.downloadMethod = downloadMethod;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public ProcessType getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessType processType) {
        this.processType = processType;
    }

    public int getProcessVersion() {
        return processVersion;
    }

    public void setProcessVersion(int processVersion) {
        this.processVersion = processVersion;
    }
}
