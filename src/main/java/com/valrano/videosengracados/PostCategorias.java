/*
 * Holds a category id and its name, both set once in the constructor.
 */
package com.valrano.videosengracados;

public class PostCategorias {
    private int mId;
    private String mNome;

    public PostCategorias(int id, String nome) {
        this.mId = id;
        this.mNome = nome;
    }

    public int getId() {
        return mId;
    }

    public String getNome() {
        return mNome;
    }
}
