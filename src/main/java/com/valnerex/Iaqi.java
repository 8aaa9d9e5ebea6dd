/*
 * Gson model of the iaqi object, with one nested reading each for pm25, pm10, o3, no2 and so2. A
 * getter returns null when the reply lacks that key, so check it before calling getValue.
 */
package com.valnerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Iaqi {

    @Expose
    @SerializedName("pm25")
    private Pm25 pm25;
    @Expose
    @SerializedName("pm10")
    private Pm10 pm10;
    @Expose
    @SerializedName("o3")
    private O3 o3;
    @Expose
    @SerializedName("no2")
    private No2 no2;
    @Expose
    @SerializedName("so2")
    private So2 so2;

    public No2 getNo2(){ return no2; }
    public O3 getO3() {return o3; }
    public Pm10 getPm10(){ return pm10; }
    public Pm25 getPm25(){ return pm25; }
    public So2 getSo2(){ return so2; }

}
