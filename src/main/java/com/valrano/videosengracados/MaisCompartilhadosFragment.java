/*
 * Loads pages of posts from Utils.urlApiPostsPorComp into a RecyclerView, filtered by the
 * activity's category id when that id is above 0. On first show or refresh it fetches a token if
 * Utils.token is empty, then init rebuilds the list and asks for page 1. Every page request passes
 * through preLoad, which on every fourth call shows this fragment's interstitial and leaves the
 * load to the ad's close listener. The onLoadMore flag is cleared by load and set again by each
 * response, error or early exit.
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
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

public class MaisCompartilhadosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "MaisCompartilhadosFragment";
    public View rootView;
    public ArrayList<Posts> postsList;
    public PostsAdapter mAdapter;

    private EndlessRecyclerViewScrollListener scrollListener;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Page saved by preLoad, so the interstitial's close listener can load the page the ad held
     * back.
     */
    private int mCurrentPage = 1;
    public int mCategoriaId;
    /**
     * True while no page request is pending; pages the scroll listener asks for while it is false
     * are dropped, not queued.
     */
    private boolean onLoadMore = true;
    private InterstitialAd mInterstitialAd;
    /**
     * Starts at 0 and counts preLoad calls for this fragment instance only, unlike the static
     * counter in Ads.
     */
    private int countRequestAds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        MainActivity activity = (MainActivity) getActivity();
        // Read once per view; a value of 0 or less means load adds no categoria_id filter.
        mCategoriaId = activity.porCategoriaId;
        if (activity.porCategoriaId > 0) {
            activity.setTitle(activity.porCategoriaNome);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the token request or first load runs after the view is attached, not inside
        // onCreateView.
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

        // The ad starts loading now so that one may be ready by the fourth page request.
        prepareInterstitialAd();

        return rootView;
    }

    /**
     * Rebuilds from nothing: a new postsList, adapter, layout manager and scroll listener replace
     * the old ones, so a refresh starts again at page 1.
     */
    public void init() {
        // A page still loading belongs to the list that is replaced here.
        Utils.getRequestQueue(getActivity()).cancelAll(this);
        postsList = new ArrayList<>();
        mAdapter = new PostsAdapter(getActivity(), postsList);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMore) {
                    preLoad(page);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Page 1 goes through the listener, so it passes the same onLoadMore check and also counts
        // toward the ad counter in preLoad.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // add the first page of results
                scrollListener.onLoadMore(1, 0, recyclerView);
            }
        });
        // Row taps do nothing here. PostsAdapter keeps its listener in a static field, so this
        // call replaces the listener for every adapter.
        mAdapter.setOnItemClickListener(new PostsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        // Set before init because init cancels any pending page request. Volley then delivers
        // neither a response nor an error, which would otherwise leave the flag false.
        onLoadMore = true;
        // When offline, a toast is shown, the spinner stops and the current list stays as it is.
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
     * POSTs for an API token, stores it in the shared Utils.token, then calls init. On a network
     * error the spinner stops; on it or a parse error the list stays empty until the next refresh.
     */
    public void requestToken() {
        if (Utils.isOnline(getActivity())) {
            // Volley sends the map from getParams as form fields in the POST body.
            StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlApiToken, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Stored in the static Utils.token. Later page URLs reuse it, and
                        // onRefresh skips this request while it is set.
                        Utils.token = jsonResponse.getString("token");
                        init();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", "api_user");
                    params.put("password", "PASSWORD_PLACEHOLDER");
                    return params;
                }
            };
            RequestQueue queue = Utils.getRequestQueue(getActivity());
            queue.add(postRequest);
        } else {
            Toast toast = Toast.makeText(getActivity(), "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    /**
     * Fetches one page and appends it to postsList; nextPage must be 1 or more, otherwise the
     * method only stops the spinner. For example, category 7 and page 2 give
     * Utils.urlApiPostsPorComp followed by &ativo=1&imagem=0&categoria_id=7&pagina=2&token= and
     * then the stored token.
     */
    public void load(int nextPage) {
        onLoadMore = false;
        swipeRefreshLayout.setRefreshing(true);

        String urlApi = Utils.urlApiPostsPorComp + "&ativo=1&imagem=0";


        if (nextPage > 0) {
            if (Utils.isOnline(getActivity())) {

                if (mCategoriaId > 0) {
                    urlApi += "&categoria_id=" + mCategoriaId;
                }

                String url = urlApi + "&pagina=" + nextPage + "&token=" + Utils.token;

                // Request a json response from the provided URL.
                JsonObjectRequest jsonRequest = new JsonObjectRequest
                        (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                ArrayList<Posts> newItems = new ArrayList<>();

                                try {
                                    JSONArray jsonArrayPosts = response.getJSONArray("posts");
                                    // paginação
                                    response.getJSONObject("pagination");

                                    // A post with a missing or mistyped field throws and ends the
                                    // loop; posts parsed before it are kept.
                                    for (int i = 0; i < jsonArrayPosts.length(); i++) {
                                        JSONObject obj = jsonArrayPosts.getJSONObject(i);
                                        newItems.add(new Posts(obj.getInt("id"), obj.getString("descricao"), obj.getString("arquivo_duracao"), obj.getString("arquivo_url"), obj.getString("arquivo_tamanho"), obj.getString("capa_url"), obj.getInt("compartilhamentos")));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The size is taken before addAll so the inserted range starts at
                                // the old end. For example, 20 rows plus 10 new ones notifies
                                // positions 20 to 29.
                                int curSize = mAdapter.getItemCount();
                                postsList.addAll(newItems);
                                mAdapter.notifyItemRangeInserted(curSize, newItems.size());
                                mAdapter.notifyDataSetChanged();
                                // An empty page, including one lost to a parse error, shows a
                                // toast. The flag is still reset, so further scrolling can ask
                                // again.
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

                // Gives a 10 second timeout for the first try, with Volley's default retry count
                // and backoff multiplier.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Add the request to the RequestQueue.
                jsonRequest.setTag(this);
                // The tag set above lets init's cancelAll(this) drop this request when the list is
                // rebuilt.
                RequestQueue queue = Utils.getRequestQueue(getActivity());
                queue.add(jsonRequest);

            } else {
                swipeRefreshLayout.setRefreshing(false);
                onLoadMore = true;
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }

    /**
     * Saves the page, then either shows the interstitial or loads at once. When the ad is shown,
     * the load waits for the ad's close listener.
     */
    public void preLoad(int setNextPage) {
        mCurrentPage = setNextPage;
        if (!showInterstitial()) {
            load(mCurrentPage);
        }
    }

    /**
     * Owned by this fragment and separate from the static ad in Ads. Closing it queues the next ad
     * and loads the page that preLoad saved.
     */
    public void prepareInterstitialAd() {
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(this.getString(R.string.banner_ad_interstitial_unit_id));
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
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Counts every call; only calls 4, 8, 12 and so on can show the ad, and only if it has loaded.
     * For example, call 4 with no ad ready returns false, the caller loads at once, and the next
     * chance is call 8.
     */
    public boolean showInterstitial() {
        boolean request = false;
        countRequestAds = countRequestAds + 1;

        if ((countRequestAds % 4) == 0) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                request = true;
            }
        }
        return request;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            // The refresh menu item runs the same path as the swipe gesture.
            case R.id.action_refresh:
                onRefresh();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
