/*
 * Turns image URIs from pickers and document providers into file-system paths, decodes a
 * downsampled Bitmap from such a path, and writes a Bitmap as a JPEG under external storage.
 * getPathFromUri chooses a lookup by URI kind. Where it needs the content resolver, it calls
 * getDataColumn to read the DATA column of the first row. When a path, bitmap or saved file cannot
 * be produced, these methods mostly return null rather than throw.
 */
package app.book;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageUtils {

    /**
     * 通过URI和selection来获取真实的图片路径
     * @param context 内容
     * @param uri uri
     * @param selection 指定条件
     * @param selectionArgs 参数
     * @return 真实的图片路径
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        String path = null;
        /**
         * 指定要查询的列名
         */
        String[] projection = new String[] { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // A missing cursor and a cursor with no rows both yield null, and the finally block
            // still closes a non-null cursor on these early returns.
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            // This throws IllegalArgumentException if the provider lacks the DATA column. Only the
            // first row is read, and its value may itself be null.
            int column_index = cursor.getColumnIndexOrThrow(projection[0]);
            path = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * 通过uri来获取图片的真实路径
     * @param context  内容
     * @param uri uri
     * @return 图片的真实路径
     */
    public static String getPathFromUri(
            final Context context,
            final Uri uri) {
        // DocumentsContract exists only from KitKat onward, so older devices skip straight to the
        // scheme checks.
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String path = null;
        // A null uri returns null without any lookup.
        if (uri != null) {
            // A document URI from an authority not listed below yields null, because it does not
            // fall through to the generic content branch.
            if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // 将返回的raw_uri进行分割
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Document ids here have the form type:relative-path. For example,
                    // "primary:Pictures/a.jpg" resolves to the external storage directory plus
                    // "/Pictures/a.jpg". Other volume types leave path null, and a "primary" id
                    // without ':' throws ArrayIndexOutOfBoundsException.
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    // 内部返回结果是制指定内容的sd目录
                    if ("primary".equalsIgnoreCase(type)) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // 获取下载内容提供者的目录
                    final String id = DocumentsContract.getDocumentId(uri);
                    // The downloads document id is used as a numeric row id. A non-numeric id
                    // makes Long.valueOf throw NumberFormatException, which is not caught here.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getDataColumn(context, contentUri, null, null);
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {

                    // 将返回的值进行分割
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    // 拿到格式
                    String type = split[0];
                    Uri contentUri = null;
                    // Any type other than image, video or audio leaves contentUri null when it
                    // reaches getDataColumn.
                    switch (type) {
                        // 获取的是图片
                        case "image":
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        // 获取的是视频
                        case "video":
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        // 获取的是音频
                        case "audio":
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                    }
                    // 皆为 "_id=?", id
                    String selection = MediaStore.Images.Media._ID + "=?";
                    // split[1] is the row id within the chosen media table, and it is matched
                    // against _ID.
                    String[] selectionArgs = new String[]{split[1]};
                    // 返回
                    path = getDataColumn(context, contentUri, selection, selectionArgs);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this authority the last path segment is returned as the path, without any
                // resolver query.
                if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                    path = uri.getLastPathSegment();
                } else {
                    path = getDataColumn(context, uri, null, null);
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }
        }
        return path;
    }


    /**
     * 从文件加载bitmap，按6倍缩小采样
     * @param fileName 文件路径
     * @return 加载的bitmap，失败时为null
     */
    public static Bitmap loadBitmap(final String fileName) {

        FileInputStream fis = null;
        Bitmap bmp = null;
        try {
            fis = new FileInputStream(fileName);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Setting this to false decodes the pixels, not just the image dimensions.
            options.inJustDecodeBounds = false;
            //缩小的倍数
            options.inSampleSize = 6;
            // decodeStream returns null when the data cannot be decoded, and this method passes
            // that null on.
            bmp = BitmapFactory.decodeStream(fis, null, options);


        } catch (Exception e) {
            // A missing or unreadable file is caught here, which leaves bmp null.
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * 将客户上传的照片进行保存
     * @param bitmap 需要保存的bitmap
     * @return 该bitmap对应的文件路径
     */
    public static String saveFeedbackBitmap( Bitmap bitmap )
    {

        String fileDir = Environment.getExternalStorageDirectory() + "/zalrilix/feedback/";

        // Each save takes a name that no earlier copy has.
        String fileName = "zalrilix_feedback_" + UUID.randomUUID() + ".jpeg";

        File file = new File(fileDir, fileName);
        File directory = new File(fileDir);
        // If mkdirs cannot create the directory, the FileOutputStream below throws and the method
        // returns null.
        if( !directory.exists() )
        {
            directory.mkdirs();
        }

        FileOutputStream fos = null;
        try
        {

            fos = new FileOutputStream(file);
            // The bitmap is written as a JPEG at quality 60 of 100. A null bitmap throws here and
            // is caught, leaving behind an empty file that the stream has already created.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            // The stream is closed here so the file is complete before the path is returned; the
            // second close in finally has no effect on a closed stream.
            fos.close();

            // Returns the full file path built from the directory and the generated name, and the
            // finally block still runs before the return completes.
            return fileDir + fileName;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
