// Stand-in for Android support-v4's FileProvider (not served): a ContentProvider that serves the files under
// the roots named in the xml of its android.support.FILE_PROVIDER_PATHS meta-data (external-path, cache-path)
// as content://<authority>/<root name>/<path under the root>, and answers only for a declared authority.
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
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			String path = file.getCanonicalPath();
			for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
				String rootPath = root.getValue().getPath() + File.separator;
				if (path.startsWith(rootPath)) {
					return new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey())
							.appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/")).build();
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException("No root of " + authority + " holds " + file);
	}

	/** Root name -> directory, from the provider that the manifest declares for the authority. */
	private static Map<String, File> roots(Context context, String authority) throws IOException {
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new IllegalArgumentException("No provider is declared for " + authority);
		}
		Map<String, File> roots = new HashMap<String, File>();
		XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
		if (xml == null) {
			throw new IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS for " + authority);
		}
		try {
			for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
				File base = null;
				if (type == XmlPullParser.START_TAG && xml.getName().equals("external-path")) {
					base = Environment.getExternalStorageDirectory();
				} else if (type == XmlPullParser.START_TAG && xml.getName().equals("cache-path")) {
					base = context.getCacheDir();
				}
				if (base != null) {
					roots.put(xml.getAttributeValue(null, "name"), new File(base, xml.getAttributeValue(null, "path")).getCanonicalFile());
				}
			}
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException(e);
		} finally {
			xml.close();
		}
		return roots;
	}

	private File getFile(Uri uri) throws IOException {
		List<String> segments = uri.getPathSegments();
		File root = roots(getContext(), uri.getAuthority()).get(segments.get(0));
		File file = root == null ? null : new File(root, TextUtils.join("/", segments.subList(1, segments.size()))).getCanonicalFile();
		if (file == null || !file.getPath().startsWith(root.getPath() + File.separator)) {
			throw new FileNotFoundException("Not under a root: " + uri);
		}
		return file;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}
}
