package com.mt.mtstar.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mt.mtstar.common.constant.FtpTransModeEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.vfs2.FileObject;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs VfsTool against an Apache FtpServer started on a free localhost port. */
class VfsToolFtpTest {

	@TempDir
	static Path home;

	@TempDir
	Path local;

	/** Characters that a URI reserves, which the connection URI must carry encoded. */
	private static final String USER = "me@corp";
	private static final String PASSWORD = "se:cr@t/%1?";
	private static FtpServer server;
	private static int port;
	/** The commands that the server received, to tell active mode (PORT) from passive (PASV). */
	private static final Set<String> commands = ConcurrentHashMap.newKeySet();
	private VfsTool tool;

	@BeforeAll
	static void startServer() throws Exception {
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(0);
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		factory.addListener("default", listener.createListener());
		factory.getFtplets().put("commands", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				commands.add(request.getCommand());
				return FtpletResult.DEFAULT;
			}
		});
		server = factory.createServer();
		server.start();
		port = factory.getListener("default").getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@AfterEach
	void disconnect() {
		if (tool != null) {
			tool.disconnect();
		}
	}

	private VfsTool connect(String path, FtpTransModeEnum mode) throws Exception {
		tool = VfsTool.create("ftp://localhost:" + port + path, USER, PASSWORD, mode.value());
		assertTrue(tool.connect());
		return tool;
	}

	private Path remote(String path, String content) throws Exception {
		Path file = home.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.write(file, content.getBytes("UTF-8"));
	}

	@Test
	void transfersInTheChosenMode() throws Exception {
		remote("mode/m.txt", "mode");
		Path target = local.resolve("m.txt");
		commands.clear();
		assertTrue(connect("/mode/m.txt", FtpTransModeEnum.ACTIVE).download(target.toString()));
		assertEquals("mode", new String(Files.readAllBytes(target), "UTF-8"));
		assertTrue(commands.contains("PORT") && !commands.contains("PASV"));
		tool.disconnect();

		commands.clear();
		assertTrue(connect("/mode/m.txt", FtpTransModeEnum.PASSIVE).download(target.toString()));
		assertTrue(commands.contains("PASV") && !commands.contains("PORT"));
	}

	@Test
	void uploadsToTheParsedPathMakingFolders() throws Exception {
		Path source = Files.write(local.resolve("up.bin"), new byte[] {1, 2, 3});
		assertTrue(connect("/up/deep/up.bin", FtpTransModeEnum.PASSIVE).upload(source.toString()));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(home.resolve("up/deep/up.bin")));
	}

	@Test
	void downloadsByPathAndByFileObject() throws Exception {
		remote("down/d.txt", "payload");
		connect("/down/d.txt", FtpTransModeEnum.PASSIVE);
		Path byPath = local.resolve("by-path.txt");
		Path byObject = local.resolve("by-object.txt");
		assertTrue(tool.download("/down/d.txt", byPath.toString()));
		assertTrue(tool.download(tool.findFile(), byObject.toString()));
		assertEquals("payload", new String(Files.readAllBytes(byPath), "UTF-8"));
		assertEquals("payload", new String(Files.readAllBytes(byObject), "UTF-8"));
	}

	@Test
	void findsAFileAndTheFolderChildrenMatchingThePattern() throws Exception {
		remote("find/a.csv", "a");
		remote("find/b.csv", "b");
		remote("find/c.txt", "c");
		remote("find/sub/d.csv", "d");
		connect("/find/*.csv", FtpTransModeEnum.PASSIVE);
		Set<String> names = new TreeSet<>();
		for (FileObject f : tool.findFiles()) {
			names.add(f.getName().getBaseName());
		}
		assertEquals(new TreeSet<>(Arrays.asList("a.csv", "b.csv")), names);
		assertTrue(tool.findFile("/find/c.txt").exists());
		assertFalse(tool.findFile("/find/none.txt").exists());
	}

	@Test
	void readsTheRemoteTimestamp() throws Exception {
		long minute = (System.currentTimeMillis() - 3600000L) / 60000L * 60000L;
		Files.setLastModifiedTime(remote("stamp/s.txt", "s"), FileTime.fromMillis(minute));
		assertEquals(new Date(minute), connect("/stamp/s.txt", FtpTransModeEnum.PASSIVE).getFileTimestamp());
	}

	@Test
	void deletesTheFolderFilesMatchingThePattern() throws Exception {
		remote("del/x.tmp", "x");
		remote("del/y.tmp", "y");
		remote("del/keep.txt", "k");
		assertTrue(connect("/del/*.tmp", FtpTransModeEnum.PASSIVE).delete());
		assertFalse(Files.exists(home.resolve("del/x.tmp")));
		assertFalse(Files.exists(home.resolve("del/y.tmp")));
		assertTrue(Files.exists(home.resolve("del/keep.txt")));
	}

	@Test
	void reportsFailuresAsFalseOrNull() throws Exception {
		remote("err/keep.txt", "k");
		tool = VfsTool.create("ftp://localhost:" + port + "/err", USER, "wrong", FtpTransModeEnum.PASSIVE.value());
		assertFalse(tool.tryConnect());
		tool.disconnect();

		connect("/err/keep.txt", FtpTransModeEnum.PASSIVE);
		assertTrue(tool.tryConnect());
		assertFalse(tool.upload(local.resolve("missing.txt").toString()));
		assertFalse(tool.delete("/err", "*.none"));
		assertNull(tool.getFileTimestamp("/err/missing.txt"));
		assertFalse(tool.download("", local.resolve("x.txt").toString()));
		assertFalse(tool.download("/nofolder/keep.txt", local.resolve("x.txt").toString()));
	}
}
