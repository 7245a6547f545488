package com.mt.mtstar.common.constant;

/**
 * Virtual file system schemes, as Commons VFS names them.
 */
public enum VirtualFileSystemEnum {
	FTP("ftp"),
	SFTP("sftp");
	
	private final String value;
	
	VirtualFileSystemEnum(String value) {
		this.value = value;
	}
	
	public String value() {
		return value;
	}
}
