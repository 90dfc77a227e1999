/*
 * Carries one entrance UID under the JSON key ENTRANCE_UID.
 */
package net.calmelor.intercom.commoncode.models.TdApi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EntranceOpen {



    @SerializedName("ENTRANCE_UID")
    @Expose()
    public Number ENTRANCE_UID;


}
