/*
 * Content provider that lets an external viewer open pdf files from the file system by content
 * uri. buildUri turns a file path into a uri under this provider's authority, and every other
 * method accepts a uri only when isPdfUri matches its scheme, authority and ".pdf" ending. Files
 * are handed out read-only, and the methods that change data do nothing.
 */
package at.solmelin.mft.libCoordiANE;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * This provider is used to open a pdf from the file system by an external viewer.
 * It serves content uris of the authority "at.solmelin.mft.provider".
 */
public class FileProvider extends ContentProvider {

    // the application "authorities" string
    private final static String PROVIDER = "at.solmelin.mft.provider";

    /**
     * Build a content uri from an absolute resource filename.
     *
     * @param filename  file path
     * @return a content uri
     */
    static public Uri buildUri(String filename)
    {
        // The file path becomes the uri path unchanged; the provider later opens whatever path the
        // uri carries.
        return Uri.parse(String.format(Locale.US, "content://%s/%s", PROVIDER, filename));
    }

    /**
     * Check if uri is used in application to open a pdf file
     * @param uri
     * @return true if uri can be applied
     */
    static private Boolean isPdfUri(Uri uri) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        // Null parts are tested first so that the equals and endsWith calls cannot throw; the
        // ".pdf" test is case-sensitive.
        return (
            (scheme != null) &&
            (authority != null) &&
            (path != null) &&
            scheme.equals(ContentResolver.SCHEME_CONTENT) &&
            authority.equals(PROVIDER) &&
            path.endsWith(".pdf")
        );
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports a successful start.
        return true;
    }

    /**
     * Open a pdf on the filesystem read only.
     *
     * @param uri
     * @param mode is ignored (only read only supported)
     * @return
     * @throws FileNotFoundException
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other uri, or a pdf path that does not exist, ends in FileNotFoundException.
        if (isPdfUri(uri)) {
            String path = uri.getPath();
            File file = (path != null ? new File(path) : null);
            if ((file != null) && file.exists()) {
                // The requested mode is ignored; the descriptor is always opened read-only.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return ClipDescription.compareMimeTypes(
            "application/pdf", mimeTypeFilter) &&
            isPdfUri(uri) ? new String[] { "application/pdf"
        } : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // not implemented
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Any uri that fails the pdf check has no type.
        return isPdfUri(uri) ? "application/pdf" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // not implemented (!)
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // not implemented (!)
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        // not implemented (!)
        return 0;
    }
}
