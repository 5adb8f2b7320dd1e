/*
 * Lists the visible subdirectories of one directory. getFileDirectory records the path and, except
 * for "/sdcard", its parent, then calls getFileList. getFileList adds the name of each
 * subdirectory not starting with "." to directoryName, and the number of entries it directly
 * holds, as a string, to childDirectoryContain at the same index. Plain files are skipped, and a
 * path that is not a readable directory leaves both lists empty.
 */
package com.cd.barcode.client.detail.save;

import java.io.File;
import java.util.ArrayList;

public class FileScan {

	private static final String TAG = "FileScan";
	boolean flag = true;

	public FileScan() {
	}

	/**
	 * 获取指定目录的父目录及其子目录信息
	 * 
	 * @param filePathString 目录路径
	 * @return 目录信息
	 */
	public DirectoryInfo getFileDirectory(String filePathString) {

		DirectoryInfo directoryInfo = new DirectoryInfo();

		directoryInfo.directoryName = new ArrayList<String>();// 子目录-表面名称
		directoryInfo.childDirectoryContain = new ArrayList<String>();// 每一个子目录中的内容数量
		directoryInfo.currentDirectory = filePathString;

		// 父目录的绝对路径。
		if (!directoryInfo.currentDirectory.equals("/sdcard")) {

			// /sdcard/cdbarcode/detail gives /sdcard/cdbarcode; for "/sdcard" itself,
			// fatherDirectory stays null.
			directoryInfo.fatherDirectory = new File(directoryInfo.currentDirectory).getParent();
		}

		// 通过获取指定目录，将子目录信息存储在DirInfo中.
		getFileList(new File(filePathString), directoryInfo);

		return directoryInfo;
	}

	private void getFileList(File currentFile, DirectoryInfo directoryInfo) {

		if (currentFile.isDirectory()) {

			File[] childDirectorys = currentFile.listFiles();
			if (childDirectorys != null) {
				for (int i = 0; i < childDirectorys.length; i++) {

					String childDirectory = childDirectorys[i].getAbsolutePath();
					String childDirectoryName = childDirectory.substring(childDirectory.lastIndexOf("/")+1);

					File childFile = new File(childDirectory);
					// listFiles returns null for a plain file or an unreadable directory, which is
					// counted as 0 below.
					File[] childChildfiles = childFile.listFiles();
					
					// 过滤隐藏目录
					if (!childDirectoryName.startsWith(".")) {
						
						if(childFile.isDirectory()){
							if(childFile!=null){
							directoryInfo.directoryName.add(childDirectoryName);
							directoryInfo.childDirectoryContain.add(""+(childChildfiles == null ? 0 : childChildfiles.length));
							}
						}
					}
				}
			}
		}
	}
}
