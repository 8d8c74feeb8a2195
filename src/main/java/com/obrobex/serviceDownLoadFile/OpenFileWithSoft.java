/*
 * Opens a local file in another app through a chooser, typing the view intent by the MIME type of
 * the file's extension.
 */
package com.obrobex.serviceDownLoadFile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.obrobex.news.R;

import java.io.File;

/**
 * @desc : 用手机上的软件打开文件
 **/
public class OpenFileWithSoft {
    /**
     * 按扩展名的MIME类型选择打开文件的软件
     */
    public void openFile(Context context, File file) {
        String name = file.getName();
        // Without a dot, lastIndexOf gives -1, so the whole name is used as the extension; an
        // unknown extension leaves the type null.
        String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.chooser_title)));
    }
}
