package com.mt.mtstar.common.util;

import com.mt.mtstar.common.constant.FtpTransModeEnum;
import com.mt.mtstar.common.constant.VirtualFileSystemEnum;
import com.mt.mtstar.domain.business.VirtualFileSystemBean;

import java.io.File;
import java.util.Date;

import org.apache.commons.vfs2.FileFilter;
import org.apache.commons.vfs2.FileFilterSelector;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileType;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class VfsTool {

	private static final Logger logger = LoggerFactory.getLogger(VfsTool.class);
	
	/**
	 * Serves as both the FTP connect timeout and the SFTP timeout, in milliseconds.
	 */
	public static final  Integer MAX_TIMEOUT =  5000;
	
	/**
	 * Characters that would end or split the user info of the connection URI; "%" is always encoded.
	 */
	private static final char[] USER_INFO_RESERVED = {':', '@', '/', '?'};
	
	private VirtualFileSystemBean vfsBean;
	
	private StandardFileSystemManager manager;
	
	public VirtualFileSystemBean getVfsBean() {
		return vfsBean;
	}
	
	/**
	 * Returns null when VFS cannot resolve the path. If the root URI has no colon, the bean is
	 * returned without host, port, credentials or connection URI.
	 */
	public static VirtualFileSystemBean parseVfsPath(String vfsPath, String user, String pwd, Integer ftpRemoteTransMode) {
		VirtualFileSystemBean vfsBean = new VirtualFileSystemBean(vfsPath);
		try {
			FileSystemManager mgr = VFS.getManager();
			FileName fn = mgr.resolveURI(vfsPath);
			vfsBean.setScheme(fn.getScheme());
			vfsBean.setFileName(fn.getBaseName());
			vfsBean.setExtension(fn.getExtension());
			vfsBean.setFilePath(fn.getPath());
			int colonIndex = fn.getRootURI().indexOf(":");
			int lastPathSlash = fn.getPath().lastIndexOf("/");
			
			// A dot anywhere in the path marks it as a file path. "/data/in/a.csv" gives the
			// folder "/data/in", while "/data/in" is kept whole as the folder.
			if (lastPathSlash != -1) {
				int dotIndex = fn.getPath().indexOf(".");
				if (dotIndex != -1) {
					vfsBean.setFolderPath(fn.getPath().substring(0, lastPathSlash));
				}
				else {
					vfsBean.setFolderPath(fn.getPath());
				}
				
			}
			
			if (-1 != colonIndex) {
				// host
				String hostAndPort = fn.getRootURI().substring(colonIndex + 1,fn.getRootURI().length());
				int firstSlashIndex = hostAndPort.indexOf("/");
				int lastSlashIndex = hostAndPort.lastIndexOf("/");
				int lastColonIndex = hostAndPort.lastIndexOf(":");
				// port
				if (-1 != lastColonIndex) {
					String match = hostAndPort.substring(lastColonIndex, hostAndPort.length());
					// A colon counts as a port only when digits and the closing slash follow it.
					// ":2121/" yields port 2121 and host "host".
					if (match.matches("^\\:[0-9]+\\/$")){
						String port = match.substring(1, match.length() - 1);
						vfsBean.setHost(hostAndPort.substring(firstSlashIndex + 2, lastColonIndex));
						vfsBean.setPort(Integer.parseInt(port));
					}
					else{ // colon without a port number, e.g. user@host:/
						vfsBean.setHost(hostAndPort.substring(firstSlashIndex + 2, lastSlashIndex));
					}
				}
				//normal.
				else{
					vfsBean.setHost(hostAndPort.substring(firstSlashIndex + 2, lastSlashIndex));
				}
				//default port if not specify
				if (vfsBean.getPort() == null) {
					if (VirtualFileSystemEnum.FTP.value().equals(fn.getScheme())) {
						vfsBean.setPort(21);
					}
					else if (VirtualFileSystemEnum.SFTP.value().equals(fn.getScheme())) {
						vfsBean.setPort(22);
					}
				}
				//login parameter
				vfsBean.setLoginName(user);
				vfsBean.setLoginPwd(pwd);
				vfsBean.setRemoteTransMode(ftpRemoteTransMode);
				// connect uri
				vfsBean.setUri(createVfsUri(vfsBean));
			}
			return vfsBean;
		}  catch (FileSystemException e) {
			logger.error("Exception while parse virtual file system uri.", e);
			return null;
		}
	}
	
	public static VirtualFileSystemBean parseVfsPath(String vfsPath, String user, String pwd) {
		return parseVfsPath(vfsPath, user,pwd, FtpTransModeEnum.PASSIVE.value());
	}
	
	public static VirtualFileSystemBean parseVfsPath(String vfsPath) {
		return parseVfsPath(vfsPath, null, null);
	}
	
	private static String createVfsUri(VirtualFileSystemBean bean) {
		StringBuilder sb = new StringBuilder();
		sb.append(bean.getScheme());
		sb.append(":");
		sb.append("//");
		if (!StringUtils.isEmpty(bean.getLoginName())) {
			sb.append(UriParser.encode(bean.getLoginName(), USER_INFO_RESERVED));
			 if (!StringUtils.isEmpty(bean.getLoginPwd())) {
				 sb.append(":");
				 sb.append(UriParser.encode(bean.getLoginPwd(), USER_INFO_RESERVED));
			 }
		}
		sb.append("@");
		sb.append(bean.getHost());
		sb.append(":");
		sb.append(bean.getPort());
		return sb.toString();
	}
	
	public static VfsTool create(String vfsPath, String user, String pwd, Integer ftpRemoteTransMode) {
		VirtualFileSystemBean vfsBean = parseVfsPath(vfsPath, user, pwd, ftpRemoteTransMode);
		if (vfsBean == null) {
			return null;
		}
		return new VfsTool(vfsBean);
	}
	
	public VfsTool(VirtualFileSystemBean vfsBean) {
		this.vfsBean = vfsBean;
		// Created here but left uninitialised until connect runs.
		manager = new StandardFileSystemManager();
	}
	
    private FileSystemOptions createDefaultOptions() throws FileSystemException {  
        FileSystemOptions opts = new FileSystemOptions();  
        if (VirtualFileSystemEnum.FTP.value().equals(vfsBean.getScheme())) {
    		// Passive mode
        	if (FtpTransModeEnum.PASSIVE.value().equals(vfsBean.getRemoteTransMode())) {
        		// Passive mode is used only when the bean's mode equals PASSIVE; any other value,
        		// including null, selects active mode.
        		FtpFileSystemConfigBuilder.getInstance().setPassiveMode(opts, true);
        	} else {
        		FtpFileSystemConfigBuilder.getInstance().setPassiveMode(opts, false);
        	}
    		// Set max timeout
    		FtpFileSystemConfigBuilder.getInstance().setConnectTimeout(opts, MAX_TIMEOUT);
    		// set binary file type
    		FtpFileSystemConfigBuilder.getInstance().setFileType(opts, FtpFileType.BINARY);
    		// FTP paths are taken from the server root, whereas the SFTP branch below treats the
    		// login directory as root.
    		FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, false);
    		FtpFileSystemConfigBuilder.getInstance().setControlEncoding(opts, "utf-8");
        }
        else if (VirtualFileSystemEnum.SFTP.value().equals(vfsBean.getScheme())) {
    		// With "yes", the SFTP connection is refused unless the server's host key is already
    		// known.
    		SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes"); 
    		SftpFileSystemConfigBuilder.getInstance().setPreferredAuthentications(opts, "password"); 
    		SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true); 
    		SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, MAX_TIMEOUT); 
        }
        return opts;
    }  
    
    public boolean tryConnect() {
    	try {
	    	return connect();
    	}
    	catch(Exception e) {
    		logger.error("Exception while connecting vfs : " + vfsBean, e);
    		return false;
    	}
    }
	
	public boolean connect() throws FileSystemException {
		String connectUri = vfsBean.getUri();
    	// Must come before any resolveFile on this manager, once until disconnect closes it. The
    	// return value tells whether the server root exists.
    	if (manager.getSchemes().length == 0) {
    		manager.init();
    	}
    	FileObject fileObj = manager.resolveFile(connectUri, createDefaultOptions());
    	return fileObj.exists();
	}
	
	public void disconnect() {
		if (manager != null) {
			manager.close();
		}
	}
	
	public boolean upload(String localFilePath, String remoteFilePath) {
		File f = new File(localFilePath);
		
		if (!f.exists()) {
			logger.error("Error. Local file not found");
			return false;
		}
		
		try {
			// The remote path is appended directly to the connection URI, so it needs a leading
			// "/".
			String remoteUri= vfsBean.getUri() + remoteFilePath;
			FileObject localFile = manager.resolveFile(f.getAbsolutePath());
			FileObject remoteFile = manager.resolveFile(remoteUri, createDefaultOptions());  
			// SELECT_SELF copies only this single file, not any descendants.
			remoteFile.copyFrom(localFile, Selectors.SELECT_SELF);
			return true;
		}
		catch(Exception e) {
			logger.error("Exception while uploading. vfs :" + vfsBean, e);
			return false;
		}	    	
	}
	
	public boolean upload(String localFilePath){
		return upload(localFilePath, vfsBean.getFilePath());
	}
	
	public boolean download(String remoteFilePath, String localFilePath) {
		if (StringUtils.isEmpty(localFilePath) || StringUtils.isEmpty(remoteFilePath)) {
			return false;
		}		
		
		try {
			String remoteUri= vfsBean.getUri() + remoteFilePath;
			FileObject localFile = manager.resolveFile(localFilePath);
			FileObject remoteFile = manager.resolveFile(remoteUri, createDefaultOptions());
			// Only the remote file's parent folder is checked before copying.
			if (!remoteFile.getParent().exists())
				return false;
			localFile.copyFrom(remoteFile, Selectors.SELECT_SELF);
			return true;
		}
		catch(Exception e) {
			logger.error("Exception while download. vfs :" + vfsBean, e);
			return false;
		}	    	
	}
	
	public boolean download(String localFilePath) {
		return download(vfsBean.getFilePath(), localFilePath);
	}
	
	/**
	 * Copies an already resolved remote object, such as one returned by findFiles, without
	 * building a URI.
	 */
	public boolean download(FileObject remoteFile, String downloadFilePath) {
		if (remoteFile == null || StringUtils.isEmpty(downloadFilePath)) {
			return false;
		}		
		
		try {
			FileObject localFile = manager.resolveFile(downloadFilePath);
			localFile.copyFrom(remoteFile, Selectors.SELECT_SELF);
			return true;
		}
		catch(Exception e) {
			logger.error("Exception while download. vfs :" + vfsBean, e);
			return false;
		}
	}

	public boolean delete(String deleteFolderPath, String fileName) {
		if (StringUtils.isEmpty(deleteFolderPath) || StringUtils.isEmpty(fileName)) {
			return false;
		}
		
		try {
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(FileSelectInfo fileInfo) {
					// WildcardMatcher compares each candidate's base name with fileName, so
					// fileName can be a pattern rather than an exact name.
					return WildcardMatcher.match(fileInfo.getFile().getName().getBaseName(), fileName);
				}
			};
	
			String deleteUri = vfsBean.getUri() + deleteFolderPath;
			FileObject deleteFolder = manager.resolveFile(deleteUri, createDefaultOptions()); 
			// The count of deleted files; zero matches is reported as false.
			int deleteNum = deleteFolder.delete(new FileFilterSelector(fileFilter));
			if (deleteNum <= 0)
				return false;
			else
				return true;
		}
		catch(Exception e) {
			logger.error("Exception while delete. vfs :" + vfsBean , e);
			return false;
		}
	}
	
	public boolean delete() {
		// Uses the folder and base name that were parsed from the original path.
		return delete(vfsBean.getFolderPath(), vfsBean.getFileName());
	}

	public Date getFileTimestamp(String remoteFilepath) {
		if (StringUtils.isEmpty(remoteFilepath) || manager == null) {
			return null;
		}
		
		try {
			String remoteUri= vfsBean.getUri() + remoteFilepath;
			FileObject remoteFile = manager.resolveFile(remoteUri, createDefaultOptions());
			if (!remoteFile.exists())
				return null;
			// Last-modified time in epoch milliseconds, as reported through VFS.
			long time = remoteFile.getContent().getLastModifiedTime();
			return new Date(time);
		}
		catch(Exception e) {
			logger.error("Exception while getting file modification time. vfs : " + vfsBean, e);
			return null;
		}	    
	}
	
	public Date getFileTimestamp() {
		return getFileTimestamp(vfsBean.getFilePath());
	}
	
	public FileObject findFile(String remoteFilePath) {
		try {
			String fileUri = vfsBean.getUri() + remoteFilePath;
			// resolveFile does not check existence, so the returned object may name a missing
			// file; callers should check exists().
			return manager.resolveFile(fileUri, createDefaultOptions());
		}
		catch(Exception e) {
			logger.error("Exception while find file. vfs : " + vfsBean, e);
			return null;
		}	    	
	}
	
	public FileObject findFile() {
		return findFile(vfsBean.getFilePath());
	}
	
	public FileObject[] findFiles(String remoteFolderPath, String filterFileName) {
		try{
			String fileUri = vfsBean.getUri() + remoteFolderPath;
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(FileSelectInfo fileInfo) {
					return WildcardMatcher.match(fileInfo.getFile().getName().getBaseName(), filterFileName);
				}
			};
			
			// Searches the folder's direct children with the base-name filter. A null return means
			// an error, which is different from an empty result.
			return manager.resolveFile(fileUri, createDefaultOptions()).findFiles(new FileFilterSelector(fileFilter));
		}
		catch(Exception e) {
			logger.error("Exception while find files. vfs : " + vfsBean, e);
			return null;
		}	    	
		
	}
	
	public FileObject[] findFiles(){
		// Uses the folder and file name parsed from the original path, so that name can act as a
		// filter pattern.
		return findFiles(vfsBean.getFolderPath(), vfsBean.getFileName());
	}
}
