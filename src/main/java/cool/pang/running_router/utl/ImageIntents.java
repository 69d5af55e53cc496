/*
 * Builds the intents for taking, picking and cropping a photo, and keeps the camera and crop
 * output files in static fields. A caller starts cameraIntent or cropIntent and, after the result,
 * reads the image from cameraFile() or cropFile(). Each new intent replaces the stored file, and
 * release clears both. getPathFromUri turns a picked image URI into a file path.
 */
package cool.pang.running_router.utl;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照、选图、裁剪用的 Intent。拍照和裁剪的输出文件记在这里，结果从这两个文件读取。
 * 文件经 FileProvider 以 content URI 交给其他应用。
 */
public class ImageIntents {

    private static File cameraFile;
    private static File cropFile;

    public static Intent cameraIntent(Activity activity, String outputPath, String authority) {
        cameraFile = new File(outputPath);
        // outputPath must include a directory, because getParentFile is dereferenced. The folder
        // is created before the camera app writes into it.
        cameraFile.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // FileProvider.getUriForFile throws IllegalArgumentException unless authority names a
        // provider that covers this file's folder.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, authority, cameraFile));
        // These flags let the receiving camera app read and write the output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The picker is limited to images in external media storage.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    // 源图是 file: URI（拍照所得）时先换成 content URI；裁剪结果写到 outputPath
    public static Intent cropIntent(Activity activity, Uri source, String authority, String outputPath) {
        cropFile = new File(outputPath);
        cropFile.getParentFile().mkdirs();
        if (ContentResolver.SCHEME_FILE.equals(source.getScheme())) {
            // The converted file is shared through the same provider, so its path must also lie in
            // a folder that the provider covers.
            source = FileProvider.getUriForFile(activity, authority, new File(source.getPath()));
        }
        Uri output = FileProvider.getUriForFile(activity, authority, cropFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        // The crop extras are read by the crop activity. return-data false asks for the result in
        // the output file rather than in the reply intent.
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // 授权只作用于 data 和 ClipData，输出文件也放进 ClipData
        intent.setClipData(ClipData.newRawUri("output", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static boolean isContentUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    // 媒体库的 URI 取 _data 列；没有该列时把内容复制到缓存目录，返回副本路径（失败为 null）
    public static String getPathFromUri(Activity activity, Uri uri) {
        ContentResolver resolver = activity.getContentResolver();
        // If the cursor is null, lacks the _data column, has no row or holds null, the code falls
        // through to the copy below.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) {
                    return cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
        }
        // The copy gets a .jpg name from the current time in milliseconds, whatever the source
        // format.
        File copy = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = resolver.openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            // A read of 0 or -1 ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return copy.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null until cameraIntent runs, and null again after release.
     */
    public static File cameraFile() {
        return cameraFile;
    }

    public static File cropFile() {
        return cropFile;
    }

    public static void release(Activity activity) {
        cameraFile = null;
        cropFile = null;
    }
}
