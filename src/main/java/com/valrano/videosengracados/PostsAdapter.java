/*
 * Binds a list of Posts to list_item rows in a RecyclerView. The adapter keeps the caller's list
 * object itself, so the caller adds items and sends the notify calls. Each bind fills the texts,
 * loads the cover with Picasso and sets the taps: the cover hands the post to a new DownloadFile,
 * and two icons pass it to Utils.share with different target strings. A file check through Utils
 * then decides whether the size box or the play icon shows.
 */
package com.valrano.videosengracados;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.MyViewHolder> {
    private Context context;
    private static final String TAG = "PostsAdapter";
    private ArrayList<Posts> itens;
    /**
     * Static, so one listener is shared by every adapter instance, and the last
     * setOnItemClickListener call wins.
     */
    private static OnItemClickListener listener;

    /**
     * Looks up the row views once per inflated row; every later bind reuses them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView textViewComp;
        public ImageView imageView;
        public ImageView imageViewWhatsapp;
        public ImageView imageViewShare;
        public TextView textViewDuracao;
        public AdView adView;
        public TextView textViewVideoSize;
        public LinearLayout layoutVideoSize;
        public ImageView imageViewIconPlay;
        public DonutProgress circleProgress;


        public MyViewHolder(View view) {
            super(view);
            adView = (AdView) view.findViewById(R.id.itemAdView);
            textView = (TextView) view.findViewById(R.id.descricao_text_view);
            textViewDuracao = (TextView) view.findViewById(R.id.duracao);
            textViewVideoSize = (TextView) view.findViewById(R.id.video_size);
            layoutVideoSize = (LinearLayout) view.findViewById(R.id.layout_video_size);
            imageViewIconPlay = (ImageView) view.findViewById(R.id.icon_play);
            circleProgress = (DonutProgress) view.findViewById(R.id.circle_progress);
            textViewComp = (TextView) view.findViewById(R.id.comp_text_view);
            imageView = (ImageView) view.findViewById(R.id.imageViewVideo);
            imageViewWhatsapp = (ImageView) view.findViewById(R.id.icon_whatsapp);
            imageViewShare = (ImageView) view.findViewById(R.id.icon_share);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener is read at tap time, so one set after the row was made
                        // still applies; a null listener makes taps do nothing.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }

    public PostsAdapter(Context mContext, ArrayList<Posts> list) {
        this.context = mContext;
        this.itens = list;
    }

    @Override
    public PostsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // position must be within itens, whose size getItemCount reports.
        Posts currentPosts = itens.get(position);
        // Loaded once per bind and shared by both share icons of the row.
        final Animation animBlink = AnimationUtils.loadAnimation(context, R.anim.blink);

        holder.textView.setText(currentPosts.getDescricao());
        holder.textViewDuracao.setText(currentPosts.getArquivoDuracao());
        holder.textViewVideoSize.setText(currentPosts.getArquivoTamanho());
        // All three state views are hidden first because recycled rows keep the visibility from
        // their previous post. The check at the end shows either the size box or the play icon
        // again, while the progress circle stays hidden.
        holder.layoutVideoSize.setVisibility(View.GONE);
        holder.imageViewIconPlay.setVisibility(View.GONE);
        holder.circleProgress.setVisibility(View.GONE);

        Resources resources = context.getResources();
        // The count shows only above 1; for example, 5 fills the shares string with "5", while 0
        // and 1 hide the label.
        if (currentPosts.getCompartilhamentos() > 1) {
            holder.textViewComp.setVisibility(View.VISIBLE);
            holder.textViewComp.setText(resources.getString(R.string.shares, ""+currentPosts.getCompartilhamentos()));
        } else {
            holder.textViewComp.setVisibility(View.GONE);
        }
            // The cover URL gets "&h=300" appended; a placeholder shows while loading and the
            // dialog alert icon shows on failure.
            Picasso.with(context)
                    .load(currentPosts.getCapaUrl("&h=300"))
                    .placeholder(R.drawable.load_video)
                    .error(android.R.drawable.ic_dialog_alert)
                    .into(holder.imageView);

            // The post and the row's state views go into the view's tag, so the click handler
            // reads the latest bind rather than values captured at an earlier one.
            TagDownload myDownload = new TagDownload(currentPosts, holder.circleProgress, holder.layoutVideoSize, holder.imageViewIconPlay);
            holder.imageView.setTag(myDownload);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TagDownload tagDownload = (TagDownload) v.getTag();
                    DownloadFile mDown = new DownloadFile();

                    String url_arquivo = tagDownload.getPost().getArquivoUrl();
                    String file_name = Utils.onlyFileName(url_arquivo);

                    // Each tap creates a new DownloadFile and passes it the post, the name from
                    // Utils.onlyFileName and the row's three state views.
                    mDown.iniciar(context, tagDownload.getPost(), file_name, tagDownload.getCircleProgress(), tagDownload.getLayoutVideoSize(), tagDownload.getImageViewIconPlay());
                }
            });

            // Both share icons keep the post in their tag, blink when tapped, and call
            // Utils.share; this one passes "whatsapp" as the target.
            holder.imageViewWhatsapp.setTag(currentPosts);
            holder.imageViewWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Posts tagPosts = (Posts) v.getTag();
                    v.startAnimation(animBlink);

                    Utils.share(context, tagPosts, "whatsapp");
                }
            });

            // ImageViewShare
            holder.imageViewShare.setTag(currentPosts);
            holder.imageViewShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Posts tagPosts = (Posts) v.getTag();
                    v.startAnimation(animBlink);

                    // Same as the icon above, but with an empty target string.
                    Utils.share(context, tagPosts, "");
                }
            });

        // If Utils.fileInDevicethroughUrl returns false for the post's URL, the size box shows;
        // otherwise the play icon shows.
        if (!Utils.fileInDevicethroughUrl(context, currentPosts.getArquivoUrl())) {
            holder.layoutVideoSize.setVisibility(View.VISIBLE);
        }
        else {
            holder.imageViewIconPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The list is the caller's own, so the count changes as soon as the caller adds items.
        return itens.size();
    }

    /**
     * Writes the static field, so this changes the listener for all adapters, not only this one.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        PostsAdapter.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
