/*
 * Pairs the idioma and texto strings. The two-argument constructor sets both and the getters only
 * read them, while the empty constructor leaves both null.
 */
package me.tordatix.speakon.structures;

public class Translations {

    String idioma;
    String texto;

    public Translations() {
    }

    public Translations(String idioma, String texto) {
        this.idioma = idioma;
        this.texto = texto;
    }

    public String getIdioma() {
        return idioma;
    }

    public String getTexto() {
        return texto;
    }
}
