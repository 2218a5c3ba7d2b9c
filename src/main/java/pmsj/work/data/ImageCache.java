package pmsj.work.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/** Images decoded from assets, cached by path. */
public final class ImageCache {
	private static final Hashtable images = new Hashtable();

	/** The image at the asset path, decoded once; null when the file is missing or no image. */
	public static Image load(String path) {
		Image image = (Image)images.get(path);
		if (image == null) {
			image = decode(path);
			if (image != null) {
				images.put(path, image);
			}
		}
		return image;
	}

	/** The image at the asset path, decoded anew; null when the file is missing or no image. */
	public static Image decode(String path) {
		InputStream in = Assets.open(path);
		if (in == null) {
			return null;
		}
		try {
			return Image.createImage(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
