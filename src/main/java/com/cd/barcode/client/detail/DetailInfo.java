/*
 * A plain holder of public arrays and strings for one detail page, with no behaviour of its own.
 */
package com.cd.barcode.client.detail;

public class DetailInfo {
	public String[] picUrl ;
	public String[] picPath2load ;
	public String[] videoUrl ;
	public String[] videoPath2load ;
	public String[] txtInfo ;
	public String barCode ;// 条形码
	public String adName ;// 广告名
}
