package com.obrobex.serviceDownLoadFile;

/**
 * @desc : 下载进度回调接口
 **/
public interface DownloadProgressListener {
    /**
     * 下载进度
     */
    void onDownloadSize(int size);
}
