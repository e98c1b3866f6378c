/*
 * Search-type bit flags that callers can combine with bitwise OR.
 */
package com.alnovel.leapdrive.earthlink;

public class CISearchType {
	public static final int CISearchTypeAlbumsFiles = 1;
	public static final int CISearchTypeAlbums = 2;
	/**
	 * The All values are unions of two flags, so 1 | 2 gives 3.
	 */
	public static final int CISearchTypeAlbumsAll = CISearchTypeAlbumsFiles | CISearchTypeAlbums;
	public static final int CISearchTypeDirectoriesFiles = 4;
	public static final int CISearchTypeDirectories = 8;
	public static final int CISearchTypeDirectriesAll = CISearchTypeDirectoriesFiles | CISearchTypeDirectories;
}
