/*
 * Keeps only the keepCount most recently modified entries of one directory and deletes the rest.
 * The directory and count are fixed in the constructor, and trimOldFiles can be called repeatedly;
 * each call lists, sorts newest first and deletes everything past the limit.
 */
package com.valretix.lib.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @描述: 文件夹清理工具类
 */
public final class FileCleaner {

    private String directory;
    private int keepCount;

    /**
     * 构造函数
     *
     * @param directory 要清理的目录
     * @param keep      保留的最新文件数量
     */
    public FileCleaner(String directory, int keep) {
        this.directory = directory;
        this.keepCount = keep;
    }

    /**
     * 基于修改时间，删除较旧的文件
     */
    public final void trimOldFiles() {
        File f = new File(directory);
        // A missing directory, a path that is not a directory, or an unreadable listing gives null
        // and ends the call without deleting anything.
        File[] files = f.exists() ? f.listFiles() : null;
        if (files == null) {
            return;
        }
        // 文件数量不超过限制
        if (files.length <= keepCount) {
            return;
        }
        List<File> fileList = new ArrayList<>();
        for (File file : files) {
            fileList.add(file);
        }
        // 按修改时间降序排序，最新的放到前面
        try {
            // Newest first; equal times compare as 0 and keep listing order, since
            // Collections.sort is stable. With keepCount 2 and times 5, 9, 7 the order is 9, 7, 5
            // and only the file stamped 5 is deleted.
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs.lastModified() == rhs.lastModified()) {
                        return 0;
                    } else if (lhs.lastModified() > rhs.lastModified()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        } catch (Exception e) {
            // Unsorted, the list could put the newest files past keepCount: nothing is deleted.
            e.printStackTrace();
            return;
        }
        // 删掉旧的文件
        int fileSize = fileList.size();
        // keepCount 0 deletes every entry, and a negative count does the same. Subdirectories are
        // included, and delete on a non-empty one returns false, which is ignored.
        for (int i = 0; i < fileSize; i++) {
            if (i >= keepCount) {
                fileList.get(i).delete();
            }
        }
    }
}
