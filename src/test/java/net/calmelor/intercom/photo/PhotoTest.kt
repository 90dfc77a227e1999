/*
 * Tests cover PhotoActivity and the photo store in Utils. The first registers a SIP account and
 * receives a call whose snapshot is served as PushTest.PNG. It lets the call end unanswered and
 * follows the missed call notice into the photo screen, which must show the address, the call time
 * and the stored picture. The other two tests open the screen with no stored photo and check that
 * a failed save leaves nothing readable.
 */
package net.calmelor.intercom.photo

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.firebase.PushTest
import net.calmelor.intercom.utils.Utils
import net.calmelor.intercom.voip.VoipTest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.io.File
import java.util.Date
import java.util.Locale

class PhotoTest : VoipTest() {
    @Test
    fun theMissedCallNoticeOpensTheCallersPhotoAddressAndTime() {
        storeSipAccount()
        TestServer.handlers["GET /devices/A1:B2:C3:D4:E5:F6/snapshot/0/data"] = { MockResponse().setBody(Buffer().write(PushTest.PNG)) }
        register()
        val call = incomingCall("Front door")
        // Glide's thread may still be writing the file when it is read.
        waitFor { runCatching { Utils.getBitmapFromInternal(app) }.getOrNull() != null }
        // The expected time uses the screen's dd:MM:yyyy HH:mm format, precise to the minute.
        val time = SimpleDateFormat("dd:MM:yyyy HH:mm", Locale.US).format(Date())

        call.terminate()
        // The missed call notice is posted with id 2.
        waitFor { notification(2) != null }
        assertEquals(app.getString(R.string.voip_notification_missed_title), shadowOf(notification(2)).contentTitle)
        // Sending the content intent starts PhotoActivity, which Robolectric records on the app's
        // shadow.
        notification(2)!!.contentIntent.send()
        val photo = Robolectric.buildActivity(PhotoActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        assertEquals("Front door", photo.findViewById<TextView>(R.id.text_address).text.toString())
        assertEquals(time, photo.findViewById<TextView>(R.id.text_date).text.toString())
        // A width of 1 shows the picture is the served PNG that was stored and loaded back.
        assertEquals(1, (photo.findViewById<ImageView>(R.id.image_photo).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun theScreenOpensBeforeAnyPhotoIsStored() {
        // Removes any photo left by an earlier test, so the screen starts with none stored.
        File(app.getDir("imageDir", 0), "last_photo.jpg").delete()
        val photo = Robolectric.buildActivity(PhotoActivity::class.java,
            Intent(app, PhotoActivity::class.java).putExtra("address", "Front door")).setup().get()

        assertEquals("Front door", photo.findViewById<TextView>(R.id.text_address).text.toString())
        // The drawable may be null, hence the nullable cast; either way no bitmap must be shown.
        assertNull((photo.findViewById<ImageView>(R.id.image_photo).drawable as BitmapDrawable?)?.bitmap)
    }

    @Test
    fun aPhotoThatCannotBeWrittenLeavesNoneStored() {
        // A folder in the photo file's place: the file cannot be opened for writing.
        val file = File(app.getDir("imageDir", 0), "last_photo.jpg").apply { mkdir() }
        // Saving a null bitmap into a path that cannot be opened must leave the store empty, as
        // the read below checks.
        Utils.saveBitmapToInternal(app, null)

        assertNull(Utils.getBitmapFromInternal(app))
        // Removes the folder so later writes to the photo path can succeed.
        file.delete()
    }
}
