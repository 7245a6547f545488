package com.mt.mtstar.common.util;

import com.mt.mtstar.common.constant.FtpTransModeEnum;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.vfs2.FileObject;

/**
 * Example: dumps a few rows to a workbook, uploads it and lists the folder's workbooks.
 * Arguments: remote file path (such as ftp://localhost:2121/reports/demo.xlsx), user, password.
 */
public class VfsExample {

	public static void main(String[] args) throws Exception {
		File local = File.createTempFile("demo", ".xlsx");
		SimpleExcelDump dump = new SimpleExcelDump(Arrays.<Object>asList("id", "name", "amount"));
		dump.appendRow(Arrays.<Object>asList(1, "apple", 3.5));
		dump.appendRow(Arrays.<Object>asList(2, "pear", null));
		dump.appendRow(Arrays.<Object>asList(3, "plum", 12));
		dump.export(local);

		VfsTool tool = VfsTool.create(args[0], args[1], args[2], FtpTransModeEnum.PASSIVE.value());
		if (tool == null || !tool.tryConnect()) {
			System.err.println("Cannot connect to " + args[0]);
			System.exit(1);
		}
		try {
			if (!tool.upload(local.getAbsolutePath())) {
				System.err.println("Upload failed: " + args[0]);
				System.exit(1);
			}
			System.out.println("Uploaded " + tool.getVfsBean().getFilePath() + ", modified " + tool.getFileTimestamp());
			for (FileObject f : tool.findFiles(tool.getVfsBean().getFolderPath(), "*.xlsx")) {
				System.out.println("Found " + f.getName().getPath());
			}
		}
		finally {
			tool.disconnect();
			local.delete();
		}
	}
}
