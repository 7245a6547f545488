package com.mt.mtstar.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.mtstar.common.constant.FtpTransModeEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs VfsTool against an Apache MINA SSHD server on a free localhost port. Its host key is written to the
 * known_hosts in the folder that vfs.sftp.sshdir names, as strict host-key checking needs.
 */
class VfsToolSftpTest {

	@TempDir
	static Path root;

	@TempDir
	static Path sshDir;

	@TempDir
	Path local;

	private static SshServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(0);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(sshDir.resolve("host.key"));
		server.setKeyPairProvider(hostKey);
		server.setPasswordAuthenticator((user, pwd, session) -> "user".equals(user) && "secret".equals(pwd));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Commons VFS runs "id -u" over an exec channel on connect.
		server.setCommandFactory(new ProcessShellCommandFactory());
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();

		String key = PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic());
		Files.write(sshDir.resolve("known_hosts"), ("[localhost]:" + server.getPort() + " " + key + "\n").getBytes("UTF-8"));
		System.setProperty("vfs.sftp.sshdir", sshDir.toString());
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void uploadsAndDownloadsOverAKnownHost() throws Exception {
		Path source = Files.write(local.resolve("up.bin"), new byte[] {4, 5, 6});
		Path target = local.resolve("down.bin");
		VfsTool tool = VfsTool.create("sftp://localhost:" + server.getPort() + "/box/up.bin", "user", "secret",
				FtpTransModeEnum.PASSIVE.value());
		try {
			assertTrue(tool.connect());
			assertTrue(tool.upload(source.toString()));
			assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(root.resolve("box/up.bin")));
			assertTrue(tool.download(target.toString()));
			assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(target));
		}
		finally {
			tool.disconnect();
		}
	}

	@Test
	void refusesAHostWhoseKeyIsNotKnown() {
		VfsTool tool = VfsTool.create("sftp://127.0.0.1:" + server.getPort() + "/box", "user", "secret",
				FtpTransModeEnum.PASSIVE.value());
		assertFalse(tool.tryConnect());
		tool.disconnect();
	}
}
