/*
 * Groups one day's calls: date picks the section header, and list holds the rows.
 */
package net.calmelor.intercom.callArchive.list

import java.util.Calendar
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo

class Section {
	var date: Calendar? = null
	var list: ArrayList<CallInfo>? = ArrayList<CallInfo>()
}
