/*
 * Derives an intercom entrance's blocked state from its button, call and video access flags, and
 * turns it into a status line, a colour, an icon and an alert banner. Construction runs
 * setDefaultComment, then getStatus, then getBlockResources, so accessInfo, colorId and iconId are
 * fixed once init finishes. buildBanner later reads accessInfo and defaultComment to choose the
 * banner's text and icon. The object round-trips as JSON through serialize and deserialize.
 */
package net.calmelor.intercom

import android.content.Context
import android.view.ViewGroup

import com.google.gson.Gson
import com.raltetix.materialbanner.Banner

import net.calmelor.intercom.commoncode.models.TdApi.AccessInfo
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.utils.Utils

class BlockInfo(val entrance: Entrances) {

    /**
     * Banner fallback text, set only when some part is blocked; the checks run button, call, video
     * and each later one overwrites, so video wins over call, and call over button.
     */
    var defaultComment: String? = null
        private set
    var colorId: Int = R.color.status_ok
        private set
    var iconId: Int = R.drawable.ic_eye
        private set
    var accessInfo: AccessInfo? = null
        private set

    init {
        setDefaultComment()
        // Replaces the AccessInfo that setDefaultComment stored with the summary built by
        // getStatus.
        accessInfo = getStatus()
        // Index 0 is the colour and index 1 the icon.
        val resources = getBlockResources(accessInfo!!)
        colorId = resources[0]
        iconId = resources[1]
    }

    /**
     * Checks in priority order: a blocked call first, then the open button, then video (flag off
     * or no RTSP streams). Example: call blocked for UNAVAILABLE with video open and two streams
     * gives CALL_BLOCKED and reason UNAVAILABLE, which getBlockResources maps to
     * status_unavailable and ic_eye.
     */
    private fun getStatus(): AccessInfo {
        var status = Utils.getString(R.string.player_default_status)
        var reason = REASON_PAYMENT
        var access = ACCESS_OK
        if (!entrance.CALL.ACCESS) {
            status = Utils.getString(R.string.player_calls_prefix)
            // Video counts as available only when access is granted and streams exist
            access = if (entrance.VIDEO.ACCESS && entrance.RTSP_LIST != null && entrance.RTSP_LIST!!.size != 0) {
                CALL_BLOCKED
            } else {
                status += " " + Utils.getString(R.string.and) + " " + Utils.getString(R.string.player_video_prefix)
                ALL_BLOCKED
            }
            // Damage on either call or video outranks payment; only when neither is damage or
            // payment does the call's own reason win.
            if (entrance.CALL.REASON == REASON_DAMAGE || entrance.VIDEO.REASON == REASON_DAMAGE) {
                status += " " + Utils.getString(R.string.player_plural_damage_status)
                reason = REASON_DAMAGE
            } else if (entrance.CALL.REASON == REASON_PAYMENT || entrance.VIDEO.REASON == REASON_PAYMENT) {
                status += " " + Utils.getString(R.string.player_plural_status)
            } else {
                status += " " + Utils.getString(R.string.player_plural_status)
                reason = entrance.CALL.REASON
            }
        } else if (!entrance.OPEN_BUTTON.ACCESS) {
            status = Utils.getString(R.string.banner_button_default_info)
            reason = entrance.OPEN_BUTTON.REASON
        } else if (!entrance.VIDEO.ACCESS || entrance.RTSP_LIST == null || entrance.RTSP_LIST!!.size == 0) {
            access = VIDEO_BLOCKED
            status = Utils.getString(R.string.player_video_prefix)
            reason = entrance.VIDEO.REASON
            if (entrance.VIDEO.REASON == REASON_DAMAGE) {
                status += " " + Utils.getString(R.string.player_singular_damage_status)
            } else {
                status += " " + Utils.getString(R.string.player_singular_status)
            }
        } else {
            // Nothing blocked: an empty reason sends buildBanner to its fallback branch.
            reason = ""
        }

        val sb = StringBuilder(status)
        // Capitalises the first character of whichever string starts the status.
        sb.setCharAt(0, Character.toUpperCase(sb[0]))

        val summary = AccessInfo()
        summary.COMMENT = sb.toString()
        summary.STRING_ACCESS = access
        summary.REASON = reason

        return summary
    }

    /**
     * Looks only at the access flags; unlike getStatus it does not treat an empty stream list as a
     * video block.
     */
    fun hasBlocks(): Boolean {
        return !entrance.OPEN_BUTTON.ACCESS || !entrance.CALL.ACCESS || !entrance.VIDEO.ACCESS
    }

    private fun setDefaultComment() {
        if (!entrance.OPEN_BUTTON.ACCESS) {
            defaultComment = Utils.getString(R.string.banner_button_default_info)
            accessInfo = entrance.OPEN_BUTTON
        }
        if (!entrance.CALL.ACCESS) {
            defaultComment = Utils.getString(R.string.banner_call_default_info)
            accessInfo = entrance.CALL
        }
        if (!entrance.VIDEO.ACCESS) {
            defaultComment = Utils.getString(R.string.banner_video_default_info)
            accessInfo = entrance.VIDEO
        }
    }

    /**
     * The reason picks the icon and the message template, with the address filled in for payment,
     * damage and unavailable; any other reason, including the empty one for no block, gets the
     * fire icon and the unknown-error text.
     */
    fun buildBanner(context: Context, parent: ViewGroup, address: String) {
        val accessInfo = this.accessInfo
        val banner = this.getDefaultBanner(context, parent)

        var icon = R.drawable.ic_credit_card
        val message: String
        when (accessInfo!!.REASON) {
            REASON_PAYMENT -> {
                message = MainApplication.instance.getString(R.string.banner_payment_error, address)
            }
            REASON_DAMAGE -> {
                icon = R.drawable.ic_flash
                message = MainApplication.instance.getString(R.string.banner_damage_error, address)
            }
            REASON_UNAVAILABLE -> {
                message = MainApplication.instance.getString(R.string.banner_unavailable_error, address)
            }
            else -> {
                icon = R.drawable.ic_fire
                message = MainApplication.instance.getString(R.string.banner_unknown_error)
            }
        }

        var commentary = message

        // The comment built by getStatus is appended; defaultComment is used only when that
        // comment is empty.
        if (accessInfo.COMMENT != "")
            commentary += " " + accessInfo.COMMENT
        else
            commentary += " " + defaultComment!!

        banner.setIcon(icon)
        banner.setMessage(commentary)
        banner.show()
    }

    /**
     * The eye icon becomes the error eye when video is blocked, alone or together with calls; the
     * colour follows the reason only when access is one of the three blocked states.
     */
    private fun getBlockResources(accessInfo: AccessInfo): IntArray {
        var icon = R.drawable.ic_eye
        if (getVideoBlockStatus(accessInfo)) {
            icon = R.drawable.ic_eye_error
        }
        val colorId: Int
        if (isSomethingBlocked(accessInfo)) {
            if (accessInfo.REASON == REASON_PAYMENT) {
                colorId = R.color.status_payment
            } else if (accessInfo.REASON == REASON_DAMAGE) {
                colorId = R.color.status_damage
            } else {
                colorId = R.color.status_unavailable
            }
        } else {
            colorId = R.color.status_ok
        }

        return intArrayOf(colorId, icon)
    }

    private fun getVideoBlockStatus(accessInfo: AccessInfo): Boolean {
        // Compares by reference with the constant strings, not by content.
        return accessInfo.STRING_ACCESS === VIDEO_BLOCKED || accessInfo.STRING_ACCESS === ALL_BLOCKED
    }

    /**
     * True only for a button blocked for payment; other reasons give false.
     */
    fun isBtnBlocked(): Boolean {
        return !entrance.OPEN_BUTTON.ACCESS && entrance.OPEN_BUTTON.REASON == REASON_PAYMENT
    }

    /**
     * Same rule for video: blocked, and for payment.
     */
    fun isVideoBlocked(): Boolean {
        return !entrance.VIDEO.ACCESS && entrance.VIDEO.REASON == REASON_PAYMENT
    }

    private fun isSomethingBlocked(accessInfo: AccessInfo): Boolean {
        return accessInfo.STRING_ACCESS === VIDEO_BLOCKED ||
                accessInfo.STRING_ACCESS === CALL_BLOCKED ||
                accessInfo.STRING_ACCESS === ALL_BLOCKED
    }

    /**
     * Gson writes the entrance together with the computed fields and accessInfo.
     */
    fun serialize(): String {
        return Gson().toJson(this)
    }

    /**
     * Each call builds a new Banner with a hide button whose listener comes from Utils.
     */
    private fun getDefaultBanner(context: Context, parent: ViewGroup?): Banner {
        val banner = Banner.Builder(context)
                .setParent(parent)
                .setRightButton(R.string.banner_hide, Utils.getBannerDismissListener())
                .create()
        banner.setButtonsTextColor(R.color.app_accent)
        banner.setMessageTextColor(R.color.gray_silver)
        return banner
    }

    companion object {

        /**
         * Values matched against the REASON field of each AccessInfo.
         */
        const val REASON_PAYMENT = "PAYMENT"
        const val REASON_DAMAGE = "DAMAGE"
        const val REASON_UNAVAILABLE = "UNAVAILABLE"

        /**
         * Values that getStatus stores in STRING_ACCESS.
         */
        const val ACCESS_OK = "OK"
        const val BUTTON_BLOCKED = "BUTTON_BLOCKED"
        const val VIDEO_BLOCKED = "VIDEO_BLOCKED"
        const val CALL_BLOCKED = "CALL_BLOCKED"
        const val ALL_BLOCKED = "ALL_BLOCKED"


        fun deserialize(str: String): BlockInfo {
            return Gson().fromJson(str, BlockInfo::class.java)
        }
    }

}
