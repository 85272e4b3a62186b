/*
 * Wraps single platform calls in static methods that build an Android CloseGuard or java.nio.file
 * exceptions, or read a ClassValue. Each method passes its arguments on unchanged and returns the
 * result. There is no shared state, so the calls need no set order.
 */
package okio

import android.util.CloseGuard
import java.nio.file.FileSystemException
import java.nio.file.FileSystemLoopException
import java.nio.file.NoSuchFileException

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newCloseGuard(): CloseGuard {
        return CloseGuard()
    }

    @JvmStatic
    fun classValueGet(classValue: ClassValue<*>, cls: Class<*>): Any? {
        // ClassValue computes the value for cls on first request and returns that cached value on
        // later calls.
        return classValue.get(cls)
    }

    @JvmStatic
    fun newFileSystemException(file: String?): FileSystemException {
        return FileSystemException(file)
    }

    @JvmStatic
    fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
        // Arguments keep the constructor's order of file, then other, then reason, and each may be
        // null.
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newFileSystemLoopException(file: String?): FileSystemLoopException {
        return FileSystemLoopException(file)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, other, reason)
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    // Intentionally empty.
    @JvmStatic
    fun doNothing() {
    }

    // Intentionally empty.
    @JvmStatic
    fun ignore() {
    }
}
