/*
 * Groups a Posts item with a DonutProgress, a LinearLayout and an ImageView supplied by the
 * caller, and hands them back through getters.
 */
package com.valrano.videosengracados;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class TagDownload {
    String url;
    Posts post;
    LinearLayout layoutVideoSize;
    ImageView imageViewIconPlay;
    DonutProgress circleProgress;

    /**
     * Fields are set only here; the class has no setters.
     */
    public TagDownload(Posts setPost, DonutProgress setCircleProgress, LinearLayout setLayoutVideoSize, ImageView setImageViewIconPlay) {
        post = setPost;
        circleProgress = setCircleProgress;
        layoutVideoSize = setLayoutVideoSize;
        imageViewIconPlay = setImageViewIconPlay;
    }

    public String getUrl(){
        return this.url;
    }

    public Posts getPost() {
        return this.post;
    }

    public DonutProgress getCircleProgress(){
        return this.circleProgress;
    }

    public LinearLayout getLayoutVideoSize(){
        return this.layoutVideoSize;
    }

    public ImageView getImageViewIconPlay(){
        return this.imageViewIconPlay;
    }

}
