package com.mt.mtstar.common.constant;

/**
 * FTP data transfer mode kept in VirtualFileSystemBean.remoteTransMode.
 */
public enum FtpTransModeEnum {
	ACTIVE(0),
	PASSIVE(1);
	
	private final Integer value;
	
	FtpTransModeEnum(Integer value) {
		this.value = value;
	}
	
	public Integer value() {
		return value;
	}
}
