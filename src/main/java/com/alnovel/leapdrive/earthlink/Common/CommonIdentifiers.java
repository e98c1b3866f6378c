/*
 * Holds public static constants: string keys, notification names and directory names, plus enums
 * that each pair a constant with a fixed int returned by value(). The class is final and has no
 * instance state, so code that uses these names compares on the literal strings or on the value()
 * numbers, and those numbers, not the field names or declaration order, are what must stay fixed.
 * Several enums number their constants from 1 in declaration order.
 */
package com.alnovel.leapdrive.earthlink.Common;

public final class CommonIdentifiers {
	
	public static final int    SEARCH_START_COUNT           =  500;	
	/**
	 * CacheManager declares its own private 30-second delay and reads that one, so changing this
	 * value alone does not change its cleanup window.
	 */
	public static final int    CACHE_CLEANUP_DELAY			=  30; // in seconds
	
	public static final String CIEncriptString            	= "NCGeBoG09nV+4byPlJhkKg==";
	public static final String CIAES256KEY                 	= "YOUR_AES256_KEY";
	
	public static final String CIDirectoriesSearch          ="Directories";
	public static final String CIFilesSearch                 ="Files";
	
	public static final String CIHideNotificationNotification           ="CIHideNotificationNotification";
	public static final String CIShowNotificationNotification           ="CIShowNotificationNotification";
	public static final String CIImage                                   ="CIImage";
	public static final String CISettingType                       		="CISettingType";
	public static final String CIIncomingDirectory                      ="/*Incoming";
	public static final String CIOldVersionsDirectory                   ="/*Old Vesions";
	/**
	 * The literal is "CIMEdiaType"; string comparison is case-sensitive, so a key written
	 * "CIMediaType" won't match.
	 */
	public static final String CIMediaType                              ="CIMEdiaType";
	
	public static final String CIConnectionStatus                       ="CIConnectionStatus";
	public static final String CINumberOfElements                       ="CINumberOfElements";
	public static final String CIUpdatedItemsCount                       ="CIUpdatedItemsCount";
	public static final String CIUploadedSize                       ="CIUploadedSize";
	public static final String CISize                       ="CISize";
	public static final String CISizeString                       ="CISizeString";
	public static final String CIIsPartAlbum               			="CIIsPartAlbum";
	public static final String CIIsPubliclyShared               		="CIIsPubliclyShared";
	public static final String CIName                           	="CIName";
	public static final String CIParameters                           	="CIParameters";
	public static final String CINewlyCreated                       ="CINewlyCreated";
	public static final String CINames                      ="CINames";
	public static final String CIPath                 =   "CIPath";
	public static final String CIDirecotriesPaths                    ="CIDirecotriesPaths";
	public static final String CIIsUploading           ="CIIsUploading";
	public static final String CIMimeType           ="CIMimeType";
	public static final String CIURL                    ="CIURL";
	public static final String CIIsShared               ="CIIsShared";
	public static final String CICreationDate           ="CICreationDate";
	/**
	 * The key string is "isPreviewPresent", not the field name, so data stored under this key
	 * carries that name.
	 */
	public static final String CINOPreview           ="isPreviewPresent";
	public static final String CICheckMark           ="CICheckMark";
	public static final String CIFileType               ="CIFileType";
	public static final String CIFiles                  ="CIFiles";
	public static final String CISourcePath             ="CISourcePath";
	public static final String CIDestionationPath       ="CIDestionationPath";
	public static final String CIExceptPath             ="CIExceptPath";
	public static final String CIErrorType             ="CIErrorType";
	public static final String CIMessageType             ="CIMessageType";
	public static final String CIDownloadResult          ="CIDownloadResult";
	public static final String CIElementName                     ="CIElementName";
	
	public static final String CIUpdateSettingsView = "CIUpdateSettingsView";
	
	public static final String CIRootDirectory = "/";
	public static final String CIBackupsDirectory = "/*My Backup";
	
	public static final String CIPreview = "CIPreview";

    /**
     * The codes combine in pairs: AlbumsAll is 3 = 1 | 2 and DirectriesAll is 12 = 4 | 8, so a
     * bitwise test such as 12 & 8 != 0 holds, while 3 & 4 is 0.
     */
    public enum CISearchType {
    	CISearchTypeAlbumsFiles (1),
    	CISearchTypeAlbums (2),
    	CISearchTypeAlbumsAll (3),
    	CISearchTypeDirectoriesFiles (4),
    	CISearchTypeDirectories (8),
    	CISearchTypeDirectriesAll (12);
    	
    	/**
    	 * Unlike the other enums here, this field is public, so callers can read it directly as
    	 * well as through value().
    	 */
    	public int value;
    	CISearchType(int val) {
    		this.value = val;
    	}
    	
    	public int value() {
    		return value;
    	}
      }
	
	public static final String CIDirectoryContentsUpdateFinishedNotification    ="CIDirectoryContentsUpdateFinishedNotification";
	public static final String CIAlbumsContentsUpdateFinishedNotification        ="CIAlbumsContentsUpdateFinishedNotification";
	public static final String CIConnectionStatusChangedNotification             ="CIConnectionStatusChangedNotification";
	
	/**
	 * The literal is "AddedFileToAlbumNotification", not the field name, so receivers must listen
	 * on that string.
	 */
	public static final String CIAddFileFinishNotification              =        "AddedFileToAlbumNotification";
	public static final String CIFileUploadNotification                    ="CIFileUploadNotification";
	public static final String CIBytesUploadedNotification                    ="CIBytesUploadedNotification";
	
	public static final String CIUpdateSettingsNotification      ="CIUpdateSettingsNotification";
	
	public static final String CIUpdatePreviewForFilesNotification  ="CIUpdatePreviewForFilesNotification";
	public static final String CIDownloadStatusNotification                       ="CIDownloadStatusNotification";
	
	public static final String CISharingEndNotification ="CISharingEndNotification";
	public static final String CIFileRemovedFromContextMenu ="CIFileRemovedFromContextMenu";
	/**
	 * Its literal "ItemRenamedInContextMenu" has no "CI" prefix, unlike most neighbours.
	 */
	public static final String CIItemRenamedInContextMenu = "ItemRenamedInContextMenu";
	public static final String CIUpdateDirectoriesNotification      ="CIUpdateDirectoriesNotification";
	public static final String CIUpdateDirectoriesContentsIfNeccessaryNotification   ="CIUpdateDirectoriesContentsIfNeccessaryNotification";
	public static final String CISearchFinishedNotification      ="CISearchFinishedNotification";
	

	
	
	/**
	 * Codes run 1 to 15 in declaration order, so value() equals ordinal() + 1, e.g.
	 * RenameAlbumFailed has ordinal 14 and value 15; no method maps an int back to a constant, so
	 * that needs a search over values().
	 */
	public enum CIServerErrorType {
    	CIServerErrorTypeCreateDirectoryFailed (1),
    	CIServerErrorTypeRemoveDirectoryFailed (2),
    	CIServerErrorTypeRemoveFileFailed (3),
    	CIServerErrorTypeMoveFileFailed (4),
    	CIServerErrorTypeRenameFileFailed (5),
    	CIServerErrorTypeMoveDirectoryFailed (6),
    	CIServerErrorTypeRenameDirectoryFailed (7),
    	CIServerErrorTypeShareItemFailed (8),
    	CIServerErrorTypeCreateFileColelctionFailed (9),
    	CIServerErrorTypeDeleteAlbumFailed (10),
    	CIServerErrorTypeAddFileToAlbumFailed (11),
    	CIServerErrorTypeRemoveFileFromAlbumFailed (12),
    	CIServerErrorTypeShareAlbumsFailed (13),
    	CIServerErrorTypeFileUploadFailed (14),
    	CIServerErrorTypeRenameAlbumFailed (15);
    	
    	
    	
    	/**
    	 * Set once by the constructor and read only through value().
    	 */
    	private int value;
    	CIServerErrorType(int value) {
    		this.value = value;
    	}
    	
    	public int value() {
    		
    		return value;
    	}
    }
	
    public enum CIUploadStateType {
    	CIUploadStarted (1),
    	CIUploadFinished (2);
    	
    	private int value;
    	CIUploadStateType(int value) {
    		this.value = value;
    	}
    	
    	public int value() {
    		return value;
    	}
    }

	/**
	 * Codes run 1 to 9 in order, e.g. DataSyncWith3G has ordinal 8 and value 9.
	 */
	public enum CISettingTypes {
    	CISettingTypeAutoAdjustCompressRate (1),
    	CISettingTypeImageCompressRate (2),
    	CISettingTypeVideoCompressRate (3),
    	CISettingTypeCacheSize (4),
    	CISettingTypeAutoAdjustSpeed (5),
    	CISettingTypeDownloadingSpeed (6),
    	CISettingTypeUploadingSpeed (7),
    	CISettingTypeRememberMe (8),
    	CISettingTypeDataSyncWith3G (9);
    	
    	private int value;
    	CISettingTypes(int value) {
    		this.value = value;
    	}
    	
    	public int value() {
    		return value;
    	}
    }
	
	//NSFileAttributeType = NSFileTypeAlbum / NSFileTypeRegular / NSFileTypeDirectory
	
	public enum CIFileTypes {
		/**
		 * Each constant's number is fixed by its constructor argument, so reordering the
		 * declarations changes ordinal() but not value().
		 */
		NSFileTypeDirectory (1),
		NSFileTypeRegular (2),
		NSFileTypeAlbum (3);
    	
    	
    	
    	private int value;
		CIFileTypes(int value) {
    		this.value = value;
    	}
    	
    	public int value() {
    		
    		return value;
    	}
    }                                                    
	
    /**
     * A separate enum from CIFileTypes; both use 1 to 3 for different meanings, so value() 2 is
     * Regular in one and Video in the other, and a bare int does not say which enum it came from.
     */
    public enum CIFilesTypes  {
    	CIFileTypeImage (1),
    	CIFileTypeVideo (2),
    	CIFileTypeAudio (3),
    	CIFileTypeText (4),
    	CIFileTypeArchive (5);
    	
    	private int value;
    	CIFilesTypes(int value) {
    		this.value = value;
    	}
    	
    	public int value() {
    		
    		return value;
    	}
    }
    
    /**
     * Neither code is 0, so an int left at Java's default of 0 matches neither result.
     */
    public enum CIDownloadResultType{
    	CIDownloadSuccessful (1),
    	CIDownloadFailed (2);
    	
    	private int value;
    	CIDownloadResultType(int value) {
    		this.value = value;
    	}
    	
    	public int value() {
    		
    		return value;
    	}
    }
    
    /**
     * Values rise from small to large, so comparing value() numbers orders the preview sizes.
     */
    public enum DBPreviewType{
    	DBPreviewTypeSmall (1),
    	DBPreviewTypeMedium (2),
    	DBPreviewTypeLarge (3);
		
		private int value;
		DBPreviewType(int value) {
    		this.value = value;
    	}
		
    	public int value() {
    		
    		return value;
    	}
    }
	
    /**
     * Codes run 1 to 11 in declaration order, e.g. SHARING_STATE has ordinal 10 and value 11.
     */
    public enum CINotificationTypes {
    	UPDATE_FILE_STATE (1),
    	CONNECTION_STATE (2),
    	SPACE_STATE (3),
    	COPIED_FILE_STATE (4),
    	UPLOAD_SPEED_STATE (5),
    	DELETE_INFO (6),
    	SYNCHRONIZATION_VIA_3G_IS_OFF (7),
    	UPDATE_ALBUM_STATE (8),
    	SERVER_ERROR_HAS_OCCURED (9),
    	FILE_UPLOAD_STATE (10),
    	SHARING_STATE (11);
		
		private int value;
		CINotificationTypes (int value) {
    		this.value = value;
    	}
		
    	public int value() {
    		return value;
    	}
	
    }

}
