/*
 * Searches the posts API by description text and shows the hits in a swipe-to-refresh list that
 * keeps loading pages while it is scrolled. A search intent, at launch or through onNewIntent,
 * stores the query in q and binds the refresh layout. Once the shared Utils.token is set, it calls
 * init to start a new list from page 1. Each page goes through preLoad and showInterstitial, which
 * on every fourth request may show a full-screen ad first and load the page when it closes. A
 * banner ad is loaded once in onCreate.
 */
package com.valrano.videosengracados;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private PostsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;

    private ArrayList<Posts> postsList;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Counts preLoad calls for showInterstitial across searches and refreshes; it is never reset.
     */
    private int countRequestAds;
    private InterstitialAd mInterstitialAd;

    /**
     * Page held back while an interstitial is on screen, loaded from onAdClosed.
     */
    private int mCurrentPage = 1;
    /**
     * Closed by load while a page request is in flight, so scroll callbacks cannot request the
     * same page twice.
     */
    private boolean onLoadMore = true;

    /**
     * Last submitted query; while it is empty, load adds no descricao filter.
     */
    public String q = "";

    private static final String TAG = "SearchableActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);

        // Left blank until hendleSearch sets the title to the query.
        setTitle("");
        // The token check and init are posted, so they run after onCreate has finished, ad setup
        // included.
        hendleSearch(getIntent());

        // The banner is loaded once per activity instance, independent of searches.
        AdView mAdView = (AdView) findViewById(R.id.adViewSearch);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        prepareInterstitialAd();
    }

    @Override
    public void onRefresh() {
        // The gate is reopened before anything else, so a refresh is never blocked by a page
        // request that did not answer.
        onLoadMore = true;

        // Offline: the current results stay on screen and only the spinner stops.
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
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
     * Rebuilds the results from nothing, with a new list, adapter and scroll listener, for the
     * current q.
     */
    public void init (){
        // A page still loading belongs to the list that is replaced here, so the gate reopens.
        Utils.getRequestQueue(this).cancelAll(this);
        onLoadMore = true;

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        postsList = new ArrayList<Posts>();
        mAdapter = new PostsAdapter(this, postsList);
        recyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // Each call passes the next page number; calls are ignored while onLoadMore is false.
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
                // Page 1 is requested through the gated listener, so it counts toward the ad
                // rhythm like any scroll page.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_searchable_activity);
        SearchView searchView = null;
        // From Honeycomb on, the action view is read from the item directly; older versions go
        // through MenuItemCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView = (SearchView) searchMenuItem.getActionView();
        } else {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        }
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Set Hint
        searchView.setQueryHint(getResources().getString(R.string.hint_search));

        // Returning true makes the menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button acts like the back button.
                onBackPressed();
                break;
            case R.id.action_refresh:
                onRefresh();
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent, so later getIntent calls see the latest search, not the launching
        // one.
        setIntent(intent);
        // A new query rebuilds the list through init instead of appending to the old results.
        hendleSearch(intent);
    }

    public void hendleSearch(Intent intent) {
        // Only search intents are handled. swipeRefreshLayout is bound only here, so load,
        // onRefresh and the token callbacks depend on a search having arrived first.
        if (Intent.ACTION_SEARCH.equalsIgnoreCase(intent.getAction())) {
            q = intent.getStringExtra(SearchManager.QUERY);

            setTitle(q);

            // Each submitted query is reported before any page is requested.
            Analytics.eventSearch(q);

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_search);
            swipeRefreshLayout.setOnRefreshListener(this);

            // Posted, so it runs after the current intent handling has returned.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {

                    if (Utils.token.equals("")) {
                        requestToken();
                    } else {
                        init();
                    }
                }
            });
        }
    }

    /**
     * Fetches an API token with a form POST, stores it in Utils.token, and then calls init. A
     * parse failure leaves everything as it was. A network error only stops the spinner, and
     * nothing retries.
     */
    public void requestToken() {

        if (Utils.isOnline(this)) {

            StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlApiToken,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                // Shared across screens, so a token fetched here also serves the
                                // other lists.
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
            // Untagged, so init's cancelAll(this) does not cancel it.
            Utils.getRequestQueue(this).add(postRequest);
        } else {
            // Offline shows only a toast; no list is built and the spinner is left as is.
            Toast toast = Toast.makeText(this, "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    /**
     * Fetches one page of results for q and appends them. For "gato preto" and page 3, it appends
     * "&ativo=1&descricao=gato+preto&pagina=3&token=" plus the token to Utils.urlApiPosts.
     */
    public void load(int nextPage) {
        onLoadMore = false;
        swipeRefreshLayout.setRefreshing(true);

        String urlApi = Utils.urlApiPosts + "&ativo=1";

        // Page 0 or below sends nothing; it only stops the spinner and reopens the gate.
        if(nextPage > 0) {

            if (Utils.isOnline(this)) {

                if (!q.equals("")) {
                    // the search text is user input and must be encoded as a query value
                    try {
                        urlApi += "&descricao=" + URLEncoder.encode(q, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Every Java runtime must support UTF-8, so this raw-text branch only
                        // satisfies the checked exception.
                        urlApi += "&descricao=" + q;
                    }
                }

                urlApi = urlApi + "&pagina=" + nextPage + "&token=" + Utils.token;

                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlApi, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        // Filled one post at a time, so posts parsed before a JSONException are
                        // still shown.
                        ArrayList<Posts> newItems = new ArrayList<Posts>();
                        try {
                            JSONArray postsArray = jsonResponse.getJSONArray("posts");
                            // If the pagination object is missing, this throws before the loop,
                            // and the page adds no posts.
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

                        // Appends after the existing rows: with 20 shown and 5 received, positions
                        // 20 to 24 are announced.
                        int curSize = mAdapter.getItemCount();
                        postsList.addAll(newItems);
                        mAdapter.notifyItemRangeInserted(curSize, newItems.size());
                        mAdapter.notifyDataSetChanged();

                        // Shown for any empty page, including a failed parse, or scrolling past
                        // the last page of results.
                        if (newItems.size() == 0) {
                            Toast toast = Toast.makeText(SearchableActivity.this, "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 220);
                            toast.show();
                        }

                        // Success stops the spinner and lets the next scroll request another page.
                        swipeRefreshLayout.setRefreshing(false);
                        onLoadMore = true;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, at verbose level; the list keeps whatever it
                        // already had.
                        Log.v(TAG, "Erro: " + error.getMessage());
                        swipeRefreshLayout.setRefreshing(false);
                        onLoadMore = true;
                    }
                });

                // Each attempt waits up to 10 seconds, with Volley's default retry count and
                // backoff.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The tag is what lets init's cancelAll(this) drop this page when a new search or
                // refresh replaces the list.
                jsonRequest.setTag(this);
                Utils.getRequestQueue(this).add(jsonRequest);
            } else {
                // Offline, the page is skipped without a toast.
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
        // When an ad appears, the page is loaded from onAdClosed instead of here.
        if (showInterstitial() == false) {
            load(mCurrentPage);
        }
    }

    public void prepareInterstitialAd() {

        // The first ad starts loading in onCreate, so one can be ready by the fourth page request.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_interstitial_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests the next ad before loading the held-back page.
                requestNewInterstitial();
                load(mCurrentPage);
            }
        });

        requestNewInterstitial();
    }

    public void requestNewInterstitial() {
        // Emulators are registered as test devices and so receive test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows an ad only on every fourth call, and only if one has loaded; otherwise the caller
     * loads at once. Example: if no ad is ready on call 4, the next chance is call 8.
     */
    public boolean showInterstitial() {
        boolean result = false;

        countRequestAds++;

        if (countRequestAds % 4 == 0 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            result = true;
        }

        return result;
    }

}
