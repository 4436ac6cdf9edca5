// Stand-in for the download site's APK files: a manifest-only APK of the asked package and version, made with aapt.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Apk {
	private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
	private static final Map<String, byte[]> made = new HashMap<String, byte[]>();
	private static File dir;

	/** The bytes of <pkg>_<versionCode>.apk, made once per name; null if aapt fails. */
	public static synchronized byte[] get(String pkg, int versionCode, String versionName, String label) {
		String name = pkg + "_" + versionCode;
		byte[] b = made.get(name);
		if (b != null) {
			return b;
		}
		try {
			if (dir == null) {
				dir = Files.createTempDirectory("standin-apk").toFile();
				dir.deleteOnExit();
			}
			File sub = new File(dir, name);
			sub.mkdirs();
			File manifest = new File(sub, "AndroidManifest.xml");
			Writer w = new OutputStreamWriter(new FileOutputStream(manifest), "UTF-8");
			w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
					+ "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">\n"
					+ "<uses-sdk android:minSdkVersion=\"8\" android:targetSdkVersion=\"19\"/>\n"
					+ "<application android:label=\"" + label.replace("\"", "") + "\"/>\n</manifest>\n");
			w.close();
			File out = new File(dir, name + ".apk");
			// Only a compiled manifest is packaged, and nothing signs the result. The file
			// therefore holds no code and Android's installer would refuse it, unlike a published
			// APK; it only carries the package name, version and label.
			Process pr = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F",
					out.getPath()).redirectErrorStream(true).start();
			InputStream in = pr.getInputStream();
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				log.write(buf, 0, n);
			}
			if (pr.waitFor() != 0 || !out.exists()) {
				System.err.println("aapt failed: " + log.toString("UTF-8"));
				return null;
			}
			b = Files.readAllBytes(out.toPath());
			manifest.delete();
			out.delete();
			sub.delete();
			made.put(name, b);
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
