/*
 * Holds a session's token, buyer and user ids, access begin and end strings, and login and
 * password, each under an upper-case JSON key. serialize and deserialize turn the whole object
 * into JSON text and back with a default Gson.
 */
package net.calmelor.intercom.commoncode.models.TdApi;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Auth implements Serializable {


    @SerializedName("TOKEN")
    @Expose()
    public String TOKEN;

    @SerializedName("BUYER_ID")
    @Expose()
    public Number BUYER_ID;

    @SerializedName("USER_ID")
    @Expose()
    public int USER_ID;

    @SerializedName("ACCESS_END")
    @Expose()
    public String ACCESS_END;

    @SerializedName("ACCESS_BEGIN")
    @Expose()
    public String ACCESS_BEGIN;

    @SerializedName("PASS")
    @Expose()
    public String PASS;

    @SerializedName("LOGIN")
    @Expose()
    public String LOGIN;

    public String serialize()
    {
        Gson gson = new Gson();

        return gson.toJson(this);
    }
    public static Auth deserialize(String s)
    {
        Gson gson = new Gson();

        return gson.fromJson(s, Auth.class);
    }

}
