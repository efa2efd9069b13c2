/*
 * Holds the state that the application's windows share. The login form fills user, pass and the
 * connection flag. The download form fills version, localDirectory, downloadType, install and the
 * download flag, and main reads both flags to decide whether to open the next window. The size,
 * file, finish, cancel and time fields carry download progress, and getEstimatedTime derives a
 * remaining-time estimate from them.
 */
package es.altenor.utils;

public class ConnectionData {

	/**
	 * Multiplier that getEstimatedTime applies to the projected total time, so the estimate is
	 * larger than a plain proportional projection.
	 */
	private static final double TIME_ADJUST = 1.5d;
	
    private String user;
    private String pass;
    
    private boolean install;
    /**
     * Index into DOWNLOADS.TYPES, matched against FULL, STANDARD and MANUALS. It starts at
     * STANDARD, which is the entry the download form preselects.
     */
    private int downloadType;
    
    private String version;
    private String localDirectory;
    
    /**
     * Becomes true only when the login button is pressed. Closing the login window leaves it
     * false, and main then stops.
     */
    private boolean connection = false;
    private boolean download = false;
    
    private int totalSize = 0;
    private int partialSize = 0;
    private int fileSize = 0;
    private int partialFileSize = 0;
    private int totalFiles = 0;
    private int actualFile = 0;
    private String actualFileName = "";
    private boolean downloadFinish = false;    
    private boolean cancel = false;
    private long time = 0;

    public ConnectionData(){
    	user = "";
    	pass = "";
    	
    	install = false;
    	downloadType = DOWNLOADS.STANDARD;
    	
    	version = "";
    	localDirectory = "";
    	
    	connection = false;
    	download = false;
    	
    	totalSize = 0;
    	partialSize = 0;
    	fileSize = 0;
    	partialFileSize = 0;
    	totalFiles = 0;
    	actualFile = 0;
    	actualFileName = "";
    	downloadFinish = false;
    	cancel = false;
    }
    
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPass() {
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}
	public boolean getInstall() {
		return install;
	}
	public void setInstall(boolean install) {
		this.install = install;
	}
	public int getDownloadType() {
		return downloadType;
	}
	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getLocalDirectory() {
		return localDirectory;
	}
	public void setLocalDirectory(String localDirectory) {
		this.localDirectory = localDirectory;
	}
	public boolean getConnection() {
		return connection;
	}
	public void setConnection(boolean connection) {
		this.connection = connection;
	}
	public boolean getDownload() {
		return download;
	}
	public void setDownload(boolean download) {
		this.download = download;
	}
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	public int getPartialSize() {
		return partialSize;
	}
	public void setPartialSize(int partialSize) {
		this.partialSize = partialSize;
	}
	public int getFileSize() {
		return fileSize;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public int getPartialFileSize() {
		return partialFileSize;
	}
	public void setPartialFileSize(int partialFileSize) {
		this.partialFileSize = partialFileSize;
	}	
	public int getTotalFiles() {
		return totalFiles;
	}
	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
	public int getActualFile() {
		return actualFile;
	}
	public void setActualFile(int actualFile) {
		this.actualFile = actualFile;
	}
	public String getActualFileName() {
		return actualFileName;
	}
	public void setActualFileName(String actualFileName) {
		this.actualFileName = actualFileName;
	}
	public boolean getDownloadFinish() {
		return downloadFinish;
	}
	public void setDownloadFinish(boolean downloadFinish) {
		this.downloadFinish = downloadFinish;
	}
	public boolean getCancel() {
		return cancel;
	}
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	/**
	 * Scales elapsed time by totalSize/partialSize to project the full duration, inflates that by
	 * TIME_ADJUST, truncates to long and subtracts the time already spent. Example: time 10,
	 * totalSize 1000 and partialSize 250 give 1.5*10*1000/250 = 60, minus 10 = 50. It returns 0
	 * while partialSize is 0, which also avoids dividing by zero. Even when partialSize equals
	 * totalSize the result is 0.5*time, not 0.
	 */
	public long getEstimatedTime() {
		long etime = 0;
		if(partialSize != 0)
			etime = (long)(TIME_ADJUST * time * totalSize / partialSize) - time;
		return etime;
	}
    
}
