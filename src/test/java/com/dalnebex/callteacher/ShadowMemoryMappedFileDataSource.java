package com.dalnebex.callteacher;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part (the device's memory-mapped reads of a package file). The framework's check of an APK
 * signature (scheme v2/v3, which PackageManager.getPackageArchiveInfo asks of a package that targets
 * API 30 or later) digests the file through MemoryMappedFileDataSource, which wraps the mapped
 * memory in libcore's public DirectByteBuffer; on the JVM that class is private to java.nio, and
 * the call fails with an IllegalAccessError. This shadow hands the digester the same bytes of the
 * file, mapped read-only by the JVM.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {

	@RealObject
	private Object real;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset,
			int size) throws Exception {
		FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
		long position = ReflectionHelpers.<Long>getField(real, "mFilePosition");
		// not closed: the descriptor stays the caller's
		ByteBuffer bytes = new FileInputStream(fd).getChannel().map(FileChannel.MapMode.READ_ONLY, position + offset, size);
		ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
	}
}
