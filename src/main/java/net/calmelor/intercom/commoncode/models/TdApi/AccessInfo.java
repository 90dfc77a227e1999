/*
 * Holds an access flag with its reason and comment, mapped to JSON keys by Gson annotations;
 * getComment returns COMMENT, or the caller's comment when COMMENT is empty.
 */
package net.calmelor.intercom.commoncode.models.TdApi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessInfo {

    @SerializedName("access")
    @Expose()
    public boolean ACCESS;

    @SerializedName("reason")
    @Expose()
    public String REASON;

    @SerializedName("comment")
    @Expose()
    public String COMMENT;


    public String STRING_ACCESS;


    public int id;

    public String getComment(String common_comment) {

        if (!COMMENT.equals(""))
            return COMMENT;


        return common_comment;
    }

}
