/*
 * Holds the seven fields of one post as read from a posts JSON object in
 * MaisCompartilhadosFragment.load. All fields are set once in the constructor, and duration and
 * size stay as the strings the server sent.
 */
package com.valrano.videosengracados;

public class Posts {
    private int mId;
    private String mDescricao;
    private String mArquivoDuracao;
    private String mArquivoUrl;
    private String mArquivoTamanho;
    private String mCapaUrl;
    private int mCompartilhamentos;

    public Posts(int id, String descricao, String arquivo_duracao, String arquivo_url, String arquivo_tamanho, String capa_url, int compartilhamentos) {
        this.mId = id;
        this.mDescricao = descricao;
        this.mArquivoDuracao = arquivo_duracao;
        this.mArquivoUrl = arquivo_url;
        this.mArquivoTamanho = arquivo_tamanho;
        this.mCapaUrl = capa_url;
        this.mCompartilhamentos = compartilhamentos;
    }

    public int getId() {
        return mId;
    }

    public String getDescricao() {
        return mDescricao;
    }

    public String getArquivoDuracao() {
        return mArquivoDuracao;
    }

    public String getArquivoUrl() {
        return mArquivoUrl;
    }

    public String getArquivoTamanho() {
        return mArquivoTamanho;
    }

    public String getCapaUrl() {
        return mCapaUrl;
    }

    /**
     * Plain concatenation with no separator: a cover URL u and "&h=300" give u followed by &h=300,
     * so the caller supplies any separator.
     */
    public String getCapaUrl(String resolutionImage) {
        return mCapaUrl + resolutionImage;
    }

    public int getCompartilhamentos() {
        return mCompartilhamentos;
    }
}
