/*
 * Makes random stream ids and turns a MemoryFile into a parcelable descriptor that can be sent to
 * another process.
 */
package com.bytedance.vemsgchannel.utils;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.UUID;

public class FileDescriptorUtils {
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static ParcelFileDescriptor getParcelFileDesc(MemoryFile memoryFile) {
        try {
            // Reaches MemoryFile's descriptor through reflection; any failure returns null, which
            // callers must check.
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fd = (FileDescriptor) method.invoke(memoryFile);
            // dup gives a separate descriptor for the same shared memory.
            return ParcelFileDescriptor.dup(fd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
