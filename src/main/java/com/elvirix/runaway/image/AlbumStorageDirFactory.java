/*
 * Abstract hook that returns the directory for a named album; subclasses choose the storage root.
 */
package com.elvirix.runaway.image;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
