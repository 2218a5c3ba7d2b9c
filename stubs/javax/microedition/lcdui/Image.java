// Stands in for the J2ME javax.microedition.lcdui.Image: holds a decoded android Bitmap.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;

public class Image {
	/** The decoded bitmap. */
	public final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Decodes an image from a stream; null when the stream holds no image. */
	public static Image createImage(InputStream in) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		return bitmap == null ? null : new Image(bitmap);
	}
}
