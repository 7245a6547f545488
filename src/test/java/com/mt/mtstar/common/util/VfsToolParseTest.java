package com.mt.mtstar.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mt.mtstar.common.constant.FtpTransModeEnum;
import com.mt.mtstar.domain.business.VirtualFileSystemBean;

import org.junit.jupiter.api.Test;

class VfsToolParseTest {

	@Test
	void parsesFtpFilePathWithPortAndCredentials() {
		VirtualFileSystemBean bean = VfsTool.parseVfsPath("ftp://localhost:2121/reports/demo.xlsx", "user", "secret");
		assertEquals("ftp", bean.getScheme());
		assertEquals("demo.xlsx", bean.getFileName());
		assertEquals("xlsx", bean.getExtension());
		assertEquals("/reports/demo.xlsx", bean.getFilePath());
		assertEquals("/reports", bean.getFolderPath());
		assertEquals("localhost", bean.getHost());
		assertEquals(2121, bean.getPort());
		assertEquals("user", bean.getLoginName());
		assertEquals(FtpTransModeEnum.PASSIVE.value(), bean.getRemoteTransMode());
		assertEquals("ftp://user:secret@localhost:2121", bean.getUri());
	}

	@Test
	void defaultsThePortByScheme() {
		VirtualFileSystemBean sftp = VfsTool.parseVfsPath("sftp://files.example.com/data/in", "user", "secret");
		assertEquals("files.example.com", sftp.getHost());
		assertEquals(22, sftp.getPort());
		assertEquals("/data/in", sftp.getFolderPath());
		assertEquals("sftp://user:secret@files.example.com:22", sftp.getUri());
		assertEquals("ftp://@files.example.com:21", VfsTool.parseVfsPath("ftp://files.example.com/a/b.csv").getUri());
	}

	@Test
	void unresolvablePathGivesNull() {
		assertNull(VfsTool.parseVfsPath("ftp://localhost:abc/reports/demo.xlsx"));
		assertNull(VfsTool.create("ftp://", "user", "secret", FtpTransModeEnum.PASSIVE.value()));
	}
}
