/*
 * Shows an endlessly scrolling, swipe-to-refresh list of posts that it fetches page by page from a
 * JSON API. The list is filtered by category when the hosting MainActivity has one selected.
 * Startup and refresh first make sure the shared Utils.token is set through requestToken, then
 * init builds a fresh list and requests page 1. Scrolling then asks for later pages through
 * preLoad, which lets showInterstitial put a full-screen ad first on every fourth request. The
 * onLoadMore flag is closed by load, and reopened by its response, error and early-return
 * branches.
 */
package com.valrano.videosengracados;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Inflated in onCreateView; init looks up the RecyclerView inside it, so onCreateView must
     * have run before init.
     */
    public View rootView;
    private static final String TAG = "RecentesFragment";

    private RecyclerView recyclerView;
    public PostsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;

    public JSONObject pagination;

    public ArrayList<Posts> postsList;
    public JSONArray postsArray;

    private SwipeRefreshLayout swipeRefreshLayout;
    public int totalCountPosts = 0;

    public ListView listView;

    /**
     * Copied from MainActivity in onCreateView. Above 0, it adds a categoria_id filter to every
     * page request; 0 or below loads all categories.
     */
    public int mCategoriaId;

    /**
     * Counts preLoad calls for showInterstitial. It is never reset, so the every-fourth rhythm
     * carries across refreshes.
     */
    private int countRequestAds;
    private InterstitialAd mInterstitialAd;

    /**
     * Page most recently asked for by preLoad, kept so onAdClosed can load the page that a shown
     * ad held back.
     */
    private int mCurrentPage = 1;
    /**
     * Gate for the scroll listener: false while a page request is in flight, so the same page is
     * not asked for twice.
     */
    private boolean onLoadMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment would not receive the refresh action in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // The cast ties this fragment to MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        mCategoriaId = activity.porCategoriaId;

        // The title is only replaced when a category is selected; otherwise the activity keeps its
        // own title.
        if(activity.porCategoriaId > 0) {
            activity.setTitle(activity.porCategoriaNome);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted to the layout's queue, so the token check and the first load run after
        // onCreateView has returned.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // An empty shared token means none has been fetched yet; requestToken calls init
                // itself once one arrives.
                if (Utils.token.equals("")) {
                    requestToken();
                } else {
                    init();
                }
            }
        });

        // Starts loading the first ad now, so one can be ready by the fourth page request.
        prepareInterstitialAd();

        return rootView;
    }

    /**
     * Discards the current list and adapter, attaches a new scroll listener, then requests page 1.
     */
    public void init (){
        // A page still loading belongs to the list that is replaced here.
        Utils.getRequestQueue(getActivity()).cancelAll(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        postsList = new ArrayList<Posts>();
        mAdapter = new PostsAdapter(getActivity(), postsList);
        recyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // The listener asks for the next page number; calls arriving while the gate is closed are
        // dropped rather than queued.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if(onLoadMore) {
                    preLoad(page);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // first run
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Page 1 goes through the same gated path as scrolling, so it also counts toward
                // the ad rhythm.
                scrollListener.onLoadMore(1, 0, recyclerView);
            }
        });

        // Item Click
        mAdapter.setOnItemClickListener(new PostsAdapter.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {

            }
        });
    }

    @Override
    public void onRefresh() {
        // Reopens the gate first, so page 1 of the rebuilt list is not dropped if an earlier page
        // request never answered.
        onLoadMore = true;
        // Offline: keeps the current list and only stops the spinner the user pulled.
        if (!Utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (Utils.token.equals("")) {
                requestToken();
            } else {
                init();
            }
        }
    }

    /**
     * POSTs form credentials and stores the returned token in the shared Utils.token, then builds
     * the list. On a parse or network error the token is left as it was, no list is built, and
     * nothing retries; a network error also stops the spinner.
     */
    public void requestToken() {

        if(Utils.isOnline(getActivity())) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlApiToken,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                // The token goes into the shared Utils field, so other screens
                                // reuse it instead of asking again.
                                Utils.token = jsonResponse.getString("token");

                                init();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", "api-user");
                    params.put("password", "YOUR_API_PASSWORD");

                    return params;
                }
            };
            // This request carries no tag, so cancelAll(this) in init does not cancel it.
            Utils.getRequestQueue(getActivity()).add(postRequest);
        } else {
            // Offline here shows only a toast; the spinner is not touched.
            Toast toast = Toast.makeText(getActivity(), "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    /**
     * Fetches one page and appends its posts to postsList. For category 5 and page 2, it appends
     * "&ativo=1&imagem=0&categoria_id=5&pagina=2&token=" plus the token to Utils.urlApiPosts.
     */
    public void load(final int nextPage) {
        onLoadMore = false;
        swipeRefreshLayout.setRefreshing(true);

        String urlApi = Utils.urlApiPosts + "&ativo=1&imagem=0";

        // Page 0 or below sends no request; it just stops the spinner and reopens the gate.
        if(nextPage > 0) {

            if (Utils.isOnline(getActivity())) {

                if (mCategoriaId > 0) {
                    urlApi += "&categoria_id=" + mCategoriaId;
                }

                urlApi = urlApi + "&pagina=" + nextPage + "&token=" + Utils.token;

                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlApi, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        // Posts are collected one by one, so a JSONException partway through still
                        // keeps the ones parsed before it.
                        ArrayList<Posts> newItems = new ArrayList<Posts>();
                        try {
                            JSONArray postsArray = jsonResponse.getJSONArray("posts");
                            // A response without a pagination object throws here, before the loop,
                            // so none of its posts are added.
                            JSONObject pagination = jsonResponse.getJSONObject("pagination");

                            for (int i = 0; i < postsArray.length(); i++) {
                                JSONObject post = postsArray.getJSONObject(i);
                                newItems.add(new Posts(
                                        post.getInt("id"),
                                        post.getString("descricao"),
                                        post.getString("arquivo_duracao"),
                                        post.getString("arquivo_url"),
                                        post.getString("arquivo_tamanho"),
                                        post.getString("capa_url"),
                                        post.getInt("compartilhamentos")
                                ));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // New rows go after the current ones: with 10 shown and 10 received, rows
                        // 10 to 19 are announced as inserted.
                        int curSize = mAdapter.getItemCount();
                        postsList.addAll(newItems);
                        mAdapter.notifyItemRangeInserted(curSize, newItems.size());
                        mAdapter.notifyDataSetChanged();

                        // Also shown when parsing failed, because newItems is then empty.
                        if (newItems.size() == 0) {
                            Toast toast = Toast.makeText(getActivity(), "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 220);
                            toast.show();
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        onLoadMore = true;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        onLoadMore = true;
                    }
                });
                // Waits up to 10 seconds per attempt, with Volley's default retry count and
                // backoff.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The tag lets init's cancelAll(this) drop this page when the list is rebuilt.
                jsonRequest.setTag(this);
                Utils.getRequestQueue(getActivity()).add(jsonRequest);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                onLoadMore = true;
            }

        } else {
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }

    public void preLoad(int setNextPage) {
        mCurrentPage = setNextPage;
        // When an ad is shown, the load waits for onAdClosed, which loads mCurrentPage.
        if (showInterstitial() == false) {
            load(mCurrentPage);
        }
    }

    public void prepareInterstitialAd() {
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_interstitial_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                load(mCurrentPage);
            }
        });

        requestNewInterstitial();
    }

    public void requestNewInterstitial() {
        // Emulators are registered as test devices, so they get test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Returns true only when it actually showed an ad. Calls 1 to 3 return false, and call 4 shows
     * one if loaded. If no ad is loaded then, the page loads normally and the next chance is call
     * 8.
     */
    public boolean showInterstitial() {
        boolean result = false;

        countRequestAds++;

        if(countRequestAds % 4 == 0 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            result = true;
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
            // Runs the same path as a swipe.
            case R.id.action_refresh:
                onRefresh();
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }

}
