package com.alnovel.leapdrive.earthlink.Common;

/**
 * Operations on the implementer's current item.
 */
public interface DetailedController {
	public void renameCurrentItem();
	public void moveCurrentItem();
	public void shareCurrentItem();
	public void deleteCurrentItem();
	public void downloadCurrentItem();
	
	public void holdCurrentItem();

	/**
	 * Receives the new path that completes a rename.
	 */
	public void finishRenamingCurrentItem(String newPath);
}
