// Stand-in for Android support-v4's FileProvider (not served): the ContentProvider that the manifest declares,
// and content://<authority>/<root name>/<path under the root> for a file under a root named in the xml of the
// declared provider's android.support.FILE_PROVIDER_PATHS meta-data (external-path, cache-path).
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {

	/**
	 * Only external-path and cache-path roots are matched here; the library's FileProvider also
	 * maps files-path and other root kinds, so a file under those throws here.
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		XmlResourceParser xml = info == null ? null : info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
		if (xml == null) {
			throw new IllegalArgumentException("No provider with paths is declared for " + authority);
		}
		try {
			String path = file.getCanonicalPath();
			for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
				File base = null;
				if (type == XmlPullParser.START_TAG && xml.getName().equals("external-path")) {
					base = Environment.getExternalStorageDirectory();
				} else if (type == XmlPullParser.START_TAG && xml.getName().equals("cache-path")) {
					base = context.getCacheDir();
				}
				String root = base == null ? null : new File(base, xml.getAttributeValue(null, "path")).getCanonicalPath() + File.separator;
				if (root != null && path.startsWith(root)) {
					return new Uri.Builder().scheme("content").authority(authority).appendPath(xml.getAttributeValue(null, "name"))
							.appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException(e);
		} finally {
			xml.close();
		}
		throw new IllegalArgumentException("No root of " + authority + " holds " + file);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Gives null here, while the library answers with a cursor of the file's name and size.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Throws here, while the library deletes the file.
		throw new UnsupportedOperationException("No deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}
}
