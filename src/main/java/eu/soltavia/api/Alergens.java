/*
 * Gson model of allergen values: fourteen nullable integers, each read from its own JSON key and
 * exposed through a getter and setter. Boxed Integer lets a key that is missing from the reply
 * stay null instead of becoming zero.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The same class models both the alergens and the times objects of APIAlergensResponse2, so these
 * keys must match in both JSON objects.
 */
public class Alergens {
    /**
     * Each field name equals its JSON key. Renaming a field is safe only while its SerializedName
     * string is kept. Expose has no effect with the default Gson built by
     * GsonConverterFactory.create(), which reads every field regardless.
     */
    @SerializedName("trawa")
    @Expose
    private Integer trawa;
    @SerializedName("brzoza")
    @Expose
    private Integer brzoza;
    @SerializedName("olsza")
    @Expose
    private Integer olsza;
    @SerializedName("leszczyna")
    @Expose
    private Integer leszczyna;
    @SerializedName("topola")
    @Expose
    private Integer topola;
    @SerializedName("dab")
    @Expose
    private Integer dab;
    @SerializedName("komosa")
    @Expose
    private Integer komosa;
    @SerializedName("szczaw")
    @Expose
    private Integer szczaw;
    @SerializedName("pokrzywa")
    @Expose
    private Integer pokrzywa;
    @SerializedName("babka")
    @Expose
    private Integer babka;
    @SerializedName("ambrozja")
    @Expose
    private Integer ambrozja;
    @SerializedName("bylica")
    @Expose
    private Integer bylica;
    @SerializedName("alternaria")
    @Expose
    private Integer alternaria;
    @SerializedName("cladosporium")
    @Expose
    private Integer cladosporium;

    /**
     * Unboxing a null return throws NullPointerException. For example, int t = getTrawa() fails
     * when the reply lacked "trawa", so check for null before using a value as a primitive.
     */
    public Integer getTrawa() {
        return trawa;
    }

    public void setTrawa(Integer trawa) {
        this.trawa = trawa;
    }

    public Integer getBrzoza() {
        return brzoza;
    }

    public void setBrzoza(Integer brzoza) {
        this.brzoza = brzoza;
    }

    public Integer getOlsza() {
        return olsza;
    }

    public void setOlsza(Integer olsza) {
        this.olsza = olsza;
    }

    public Integer getLeszczyna() {
        return leszczyna;
    }

    public void setLeszczyna(Integer leszczyna) {
        this.leszczyna = leszczyna;
    }

    public Integer getTopola() {
        return topola;
    }

    public void setTopola(Integer topola) {
        this.topola = topola;
    }

    public Integer getDab() {
        return dab;
    }

    public void setDab(Integer dab) {
        this.dab = dab;
    }

    public Integer getKomosa() {
        return komosa;
    }

    public void setKomosa(Integer komosa) {
        this.komosa = komosa;
    }

    public Integer getSzczaw() {
        return szczaw;
    }

    public void setSzczaw(Integer szczaw) {
        this.szczaw = szczaw;
    }

    public Integer getPokrzywa() {
        return pokrzywa;
    }

    public void setPokrzywa(Integer pokrzywa) {
        this.pokrzywa = pokrzywa;
    }

    public Integer getBabka() {
        return babka;
    }

    public void setBabka(Integer babka) {
        this.babka = babka;
    }

    public Integer getAmbrozja() {
        return ambrozja;
    }

    public void setAmbrozja(Integer ambrozja) {
        this.ambrozja = ambrozja;
    }

    public Integer getBylica() {
        return bylica;
    }

    public void setBylica(Integer bylica) {
        this.bylica = bylica;
    }

    public Integer getAlternaria() {
        return alternaria;
    }

    public void setAlternaria(Integer alternaria) {
        this.alternaria = alternaria;
    }

    /**
     * As with every getter here, null means the key was absent or null in the JSON, not a zero
     * value.
     */
    public Integer getCladosporium() {
        return cladosporium;
    }

    public void setCladosporium(Integer cladosporium) {
        this.cladosporium = cladosporium;
    }
}
