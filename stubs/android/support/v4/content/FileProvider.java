// Stand-in for Android support-v4's FileProvider (not served): the content: uri of a file under the
// given authority.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority).path(file.getPath()).build();
	}
}
