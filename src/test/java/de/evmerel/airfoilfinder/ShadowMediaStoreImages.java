package de.evmerel.airfoilfinder;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's image decoding: Robolectric's own MediaStore.Images.Media.getBitmap
 * returns a blank bitmap, so this one decodes the picked or shared JPEG itself.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreImages {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		try (InputStream input = cr.openInputStream(url)) {
			return BitmapFactory.decodeStream(input);
		}
	}
}
