/*
 * Static helpers that move files two ways: peer to peer over XMPP through Smack's
 * FileTransferManager on the connection held by an IMConnection, and over HTTP through
 * HttpFileUpload and HttpDownloader. The XMPP methods need that connection, and getConnection
 * opens one if none exists yet; the HTTP methods do not touch XMPP.
 */
package com.calvovel.im.common;

import android.util.Log;

import com.calvovel.im.common.utils.GlobalConfig;
import com.calvovel.im.common.utils.fileutil.FileUtils;
import com.calvovel.im.common.utils.fileutil.FormFile;
import com.calvovel.im.common.utils.fileutil.HttpDownloader;
import com.calvovel.im.common.utils.fileutil.HttpFileUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * 
 * @Description:文件的发送和接收功能
 */
public class FileManager {
	/**
	 * 发送文件
	 * 
	 * @param file
	 * @param imConnection
	 * @throws XMPPException
	 */
	public static void sendFile(File file, IMConnection imConnection, String jid) throws XMPPException {
		// getConnection may connect first, so an XMPPException can come from here before any
		// transfer starts.
		Connection conn = imConnection.getConnection();
		FileTransferManager ftm = new FileTransferManager(conn);
		OutgoingFileTransfer transfer = ftm.createOutgoingFileTransfer(jid);
		// The transfer is created even for a missing or null file; in that case nothing is sent
		// and no error is raised.
		if (file != null && file.exists()) {
			transfer.sendFile(file, "sending...");
		}
	}

	/**
	 * 接收文件
	 * 
	 * @param receiveFilepath
	 * @param imConnection
	 * @param request 文件传输请求
	 * @throws XMPPException
	 */
	public static File reveiceFile(String receiveFilepath, IMConnection imConnection, FileTransferRequest request)
			throws XMPPException {
		// accept answers the sender's request; the file is written at receiveFilepath, and the
		// returned File only names that path.
		IncomingFileTransfer transfer = request.accept();
		File file = new File(receiveFilepath);
		transfer.recieveFile(file);
		return file;
	}
	
	public static boolean uploadFile(File file, String filePath){
        boolean flag = false;
        
        Map<String, String> params = new HashMap<String, String>();
		// The saveDir form field tells the upload server which directory to store the file in.
		params.put("saveDir", filePath);
	    File files = file;
        List<FormFile> list = new ArrayList<FormFile>();
        // The file goes in a form part named "file", with its type taken from
        // FileUtils.getFileType.
        FormFile ff = new FormFile(files.getName(), files, "file", FileUtils.getFileType(file));
        list.add(ff);
        
        Log.e("===>file upload==>", filePath + "," + files.getName());
        try { 
        	// Success means only that post returned non-null; any exception is logged and leaves
        	// the result false.
        	flag = HttpFileUpload.post(GlobalConfig.getFileUploadServer(), params, list) != null;
        } catch (Exception e) {
        	Log.e("===>file upload==>", "upload failed: " + filePath + "," + files.getName(), e);
        } 
		return flag;
	}
	
	/**
	 * 文件下载
	 * 
	 * @param filePath 服务器上的文件路径
	 * @param savedPath 下载文件存放路径
	 * @param fileName 保存的文件名
	 * @return
	 */
	public static int downloadFile(String filePath, String savedPath, String fileName){
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>into down method>>>>>>>>>>>>>>"
				+ "filePath" + filePath 
				+ "," + "savedPath:" + savedPath
				+ "fileName:" + fileName);
		
		// Returns HttpDownloader's int result unchanged.
		return HttpDownloader.downFile(filePath,savedPath,fileName);
	}
	
}
