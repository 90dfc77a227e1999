/*
 * Stores SIP login, password, domain and port, builds a sip: URI from the login and domain, and
 * converts itself to and from JSON with a default Gson.
 */
package net.calmelor.intercom.commoncode.models.TdApi;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LegacySipAccount implements Serializable {


    @SerializedName("LOGIN")
    @Expose()
    public String LOGIN;

    @SerializedName("PASSWORD")
    @Expose()
    public String PASSWORD;

    @SerializedName("DOMAIN")
    @Expose()
    public String DOMAIN;

    @SerializedName("PORT")
    @Expose()
    public String PORT;


    /**
     * PORT and PASSWORD are not part of the URI; for example LOGIN 100 and DOMAIN host give
     * sip:100@host.
     */
    public String getUri()
    {
        return "sip:"+LOGIN+"@"+DOMAIN;

    }
    public String serialize()
    {
        Gson gson = new Gson();

        return gson.toJson(this);
    }
    public static LegacySipAccount deserialize(String s)
    {
        Gson gson = new Gson();

        return gson.fromJson(s, LegacySipAccount.class);
    }

}
