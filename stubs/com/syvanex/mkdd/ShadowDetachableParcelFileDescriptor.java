// Stand-in for ParcelFileDescriptor.detachFd under Robolectric, whose own detachFd dies in libcore:
// it hands out the open file's own descriptor number, as the platform does.
package com.syvanex.mkdd;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        // Only the number is read; unlike the platform, nothing detaches ownership of it.
        return getFd();
    }
}
