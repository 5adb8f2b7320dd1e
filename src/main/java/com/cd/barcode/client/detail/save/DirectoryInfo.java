/*
 * A result holder filled by FileScan, in which directoryName and childDirectoryContain are
 * parallel lists.
 */
package com.cd.barcode.client.detail.save;

import java.util.ArrayList;

public class DirectoryInfo {

	//子目录的名称
	public ArrayList<String> directoryName;
	//当前路径
	public String currentDirectory;
	//父目录
	public String fatherDirectory;
	
	//内部的内容
	public ArrayList<String> childDirectoryContain;
}
