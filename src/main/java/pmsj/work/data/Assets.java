package pmsj.work.data;

import game.work.main.MyMidlet;
import java.io.IOException;
import java.io.InputStream;

/** Opens files shipped in the Android assets folder. */
public final class Assets {
	/** The asset at path (relative to the assets folder), or null when it is missing or no activity runs yet. */
	public static InputStream open(String path) {
		if (MyMidlet.instance == null) {
			return null;
		}
		try {
			return MyMidlet.instance.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}
}
