package net.calmelor.voiplib.linphone

import android.content.Context

import java.io.File

private const val bufferSize = 8048

fun copyIfNotExist(context: Context, resourceId: Int, target: String) {
    // The existence check uses the full target path, but the copy uses only its file name. The
    // check therefore matches only when target lies in the app's files directory.
    val lFileToCopy = File(target).takeIf { !it.exists() }
    lFileToCopy?.let { copyFromPackage(context, resourceId, it.name) }
}

fun copyFromPackage(context: Context, resourceId: Int, target: String) {
    // Mode 0 is Context.MODE_PRIVATE, which overwrites any existing file. use closes both streams,
    // also when a read or write fails.
    context.openFileOutput(target, 0).use { out ->
        context.resources.openRawResource(resourceId).use { `in` ->
            val buff = ByteArray(bufferSize)
            var read = `in`.read(buff)
            while (read != -1) {
                out.write(buff, 0, read)
                read = `in`.read(buff)
            }
            out.flush()
        }
    }
}
