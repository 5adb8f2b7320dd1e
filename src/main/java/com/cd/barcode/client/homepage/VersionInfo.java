/*
 * Plain data holder for a version number, its notes and a link.
 */
package com.cd.barcode.client.homepage;

public class VersionInfo {
	public   String version_major ;
	public   String version_minor ;
	public   String  version_infos[] ;
	public   String   link ;
}
