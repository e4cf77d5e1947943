/*
 * Maps a content Uri of the form /tag/path to a file below the root registered in roots under that
 * tag. It returns null when the tag has no root or canonicalisation fails, and throws
 * SecurityException when the canonical file leaves its root.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class ConfiguredRootResolver {

    public final String authority;
    public final HashMap<String, File> roots = new HashMap<String, File>();

    public ConfiguredRootResolver(String authority) {
        this.authority = authority;
    }

    public final File getFileForUri(Uri uri) {

        String path = uri.getEncodedPath();
        // The tag runs from after the leading slash to the next slash. For example,
        // /files/a%20b.txt gives tag files and file name a b.txt.
        int index = path.indexOf('/', 1);
        String tag = Uri.decode(path.substring(1, index));
        String fileName = Uri.decode(path.substring(index + 1));

        File root = this.roots.get(tag);
        if(root == null) {
            Logger.log("Unable to find configured root for ", uri);
            return null;
        }

        File file = new File(root, fileName);
        try {
            // Canonicalising resolves .. segments and links in both, so the root check below sees
            // the real target and root rather than their spellings.
            file = file.getCanonicalFile();
            root = root.getCanonicalFile();
        } catch (IOException e) {
            Logger.log("Failed to resolve canonical path for ", file);
            return null;
        }

        String rootPath = root.getPath();
        String filePath = file.getPath();

        // Prepare for checking result to be in correct root: a trailing slash is dropped
        if(rootPath.endsWith("/")) rootPath = rootPath.substring(0, rootPath.length() - 1);
        if(filePath.endsWith("/")) filePath = filePath.substring(0, filePath.length() - 1);

        // Check for correct root and return new result
        if(!filePath.equals(rootPath)) {
            rootPath = rootPath.concat("/");
            if(!filePath.startsWith(rootPath)) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
        }

        return file;
    }
}
