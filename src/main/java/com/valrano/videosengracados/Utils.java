/*
 * Static helpers for playing, sharing and registering the app's downloaded videos. Videos are
 * stored under an app-specific external "videos" folder and found by the last segment of their
 * remote URL. Playback is staged in static fields by preparePlayVideo and started by playVideoNow,
 * either at once or after an interstitial ad. Sharing checks that the file is fully downloaded,
 * reports the share to the server and then hands the file to an ACTION_SEND intent. All Volley
 * requests go through a single lazily created queue.
 */
package com.valrano.videosengracados;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    //autenticacao da api
    public static final String username = "demo-user";
    public static final String password = "API_PASSWORD_PLACEHOLDER";

    //endereco das paginas
    public static String urlApiPosts = "http://videos.example/dev/videos-engracados/api/posts/listar.json?ativo=1&formato=video";
    public static String urlApiPostsPorComp = "http://videos.example/dev/videos-engracados/api/posts/listar.json?ativo=1&formato=video&ordenar_por=compartilhamentos";
    public static String urlApiPostCategorias = "http://videos.example/dev/videos-engracados/api/post-categorias/listar.json?";
    public static String urlApiContabilizarPost = "http://videos.example/dev/videos-engracados/api/post/compartilhamento/contabilizar.json?";
    public static String urlApiToken = "http://videos.example/dev/videos-engracados/api/autenticar/token.json";
    public static String urlApiUserRegister = "http://videos.example/dev/videos-engracados/api/gcm-usuarios/atualizar.json?";
    /**
     * Empty means no token has been obtained, and contaSharePost then sends its request without a
     * token parameter.
     */
    public static String token = "";

    //fila unica de requisicoes do app, criada no primeiro uso
    private static RequestQueue requestQueue;

    //variavel utilizada para prepara a informacao do video que sera aberto apos aparecer o anuncio intersticial
    public static Context preparePlayContext;
    /**
     * These three fields are shared between preparePlayVideo and playVideoNow, so they must be set
     * before playVideoNow runs; the empty file path makes an early call do nothing.
     */
    public static Posts preparePlayVideo;
    public static String preparePlayFile = "";



    /**
     * The queue is built from the application context, so it does not keep a reference to
     * whichever Activity first asked for it.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    //verifica se o dispositivo esta conectado a internet
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, so isOnline returns false instead of throwing.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Keeps the text after the last slash, so "a/b/clip.mp4" gives "clip.mp4"; a string without
     * slashes is returned whole.
     */
    public static String onlyFileName(String filePath){
        String[] arquivoPart = filePath.split("/");
        return arquivoPart[arquivoPart.length-1];
    }

    public static boolean fileExist(String fileInDevice){
        File file = new File(fileInDevice);
        return file.exists();
    }

    /**
     * App-specific external storage under the "videos" subfolder; share and fileInDevicethroughUrl
     * both build local paths from this folder.
     */
    public static File getEnvoirment(Context context){
        return context.getExternalFilesDir("videos");
    }

    public static void preparePlayVideo(Context context, Posts post, String fileEnvironmentPath){
        preparePlayVideo = post;
        preparePlayContext = context;
        preparePlayFile =fileEnvironmentPath;

        // If an interstitial is shown, nothing starts here, and playback depends on playVideoNow
        // being called later while the staged fields are still set.
        boolean displayInterticial = Ads.showInterstitial();
        if(!displayInterticial){
            playVideoNow();
        }
    }

    public static void playVideoNow(){
        // Guards against a call made before any video was staged, when preparePlayFile still holds
        // its initial empty value.
        if(!preparePlayFile.isEmpty()) {
            Intent i = new Intent(preparePlayContext, VideoActivity.class);
            i.putExtra("id", preparePlayVideo.getId());
            i.putExtra("capa", preparePlayVideo.getCapaUrl());
            i.putExtra("video", preparePlayFile);
            preparePlayContext.startActivity(i);
        }
    }

    /**
     * The local path is derived the same way as in fileInDevicethroughUrl, so a post can be shared
     * only once its file sits in the videos folder under the URL's file name.
     */
    public static void share (Context context, Posts post, String social){
        String filename = Utils.onlyFileName(post.getArquivoUrl());

        File environment = Utils.getEnvoirment(context);
        String fileUrlInDevice = environment + "/" + filename;
        Uri uri = Uri.fromFile(new File(fileUrlInDevice));

        // A file whose name matches the one currently being downloaded may exist only in part, so
        // sharing is refused with a notice until that download moves on.
        if(!DownloadFile.onDownloadFileName.equals(filename)) {
            if (Utils.fileExist(fileUrlInDevice)) {
                // The share is counted on the server and in analytics before the intent is
                // launched, so it is recorded even if the user cancels or the launch fails.
                contaSharePost(context, post.getId());
                Analytics.eventShare(post.getId());

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, post.getDescricao());
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("video/*");

                // Only "whatsapp" targets a specific app; any other value, including null, opens
                // the system chooser.
                if("whatsapp".equals(social)){
                    try {
                        // Pinning the package makes startActivity throw when that app is not
                        // installed, which the catch turns into a toast.
                        sendIntent.setPackage("com.whatsapp");
                        context.startActivity(sendIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocorreu um erro durante o compartilhamento do vídeo pelo Whatsapp", Toast.LENGTH_LONG).show();
                    }
                }else {
                    try {
                        context.startActivity(Intent.createChooser(sendIntent, "Compartilhar"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocorreu um erro durante o compartilhamento do vídeo", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast toast = Toast.makeText(context, "Para compartilhar você precisa carregar esse vídeo", Toast.LENGTH_LONG);
                // Places the notice near the top of the screen, 120 pixels down, as in the other
                // toasts here.
                toast.setGravity(Gravity.TOP, 0, 120);
                toast.show();
            }
        }else{
            Toast toast = Toast.makeText(context, "Vídeo está sendo baixado", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    /**
     * Returns true only when the file named by the URL's last path segment already exists in the
     * videos folder.
     */
    public static boolean fileInDevicethroughUrl(Context context, String fileUrl){
        String filename = Utils.onlyFileName(fileUrl);
        File environment = Utils.getEnvoirment(context);
        String fileUrlInDevice = environment + "/" + filename;
        return Utils.fileExist(fileUrlInDevice);
    }

    public static void contaSharePost(final Context context, final int post_id){

        String urlApi = urlApiContabilizarPost;
        // The base URL ends in "?", so a token "abc" produces "...contabilizar.json?&token=abc".
        if(!"".equals(token)){
            urlApi += "&token="+token;
        }

        // When offline the count is dropped without any retry or message to the user.
        if (isOnline(context)) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, urlApi,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // resposta ignorada
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    // The post id is sent as a form field, so 42 is posted as post=42; the
                    // server's reply is ignored and errors are only printed.
                    Map<String, String>  params = new HashMap();
                    params.put("post", post_id+"");

                    return params;
                }
            };

            RequestQueue queue = getRequestQueue(context);
            queue.add(postRequest);
        }
    }

    /**
     * Sends the device's push registration id with a fixed app id; unlike contaSharePost it never
     * adds the token.
     */
    public static void requestUserRegister(final Context context, final String deviceToken){

        String urlApi = urlApiUserRegister;
        if (isOnline(context)) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, urlApi,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // resposta ignorada
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap();
                    params.put("gcm_regid", deviceToken);
                    params.put("app_id", "2");

                    return params;
                }
            };

            RequestQueue queue = getRequestQueue(context);
            queue.add(postRequest);
        }else{
            // Unlike the share counter, this call tells the user when there is no connection.
            Toast toast = Toast.makeText(context, "Precisa ter acesso a internet para carregar os vídeos", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    /**
     * The rating dialog appears only after at least 3 days since install and 4 launches, with 4
     * days between reminders, and without a "later" button.
     */
    public static void verifyAppRate(Activity activity){

        AppRate.with(activity)
                .setInstallDays(3)
                .setLaunchTimes(4)
                .setRemindInterval(4)
                .setShowLaterButton(false)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        // Forwards the index of the dialog button the user pressed to analytics.
                        Analytics.eventRateApp(which);
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(activity);
    }

}
