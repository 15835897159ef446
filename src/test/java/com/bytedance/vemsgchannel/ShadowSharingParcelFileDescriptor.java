package com.bytedance.vemsgchannel;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Test helper: Robolectric's dup(FileDescriptor) copies the file into a new one, so a reader would
 * never see the writer's frames. This duplicate reopens the same file, as a device's dup shares it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowSharingParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        int fd = ReflectionHelpers.getField(orig, "fd");
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd),
                ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
