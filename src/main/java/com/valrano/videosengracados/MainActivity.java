/*
 * Sets up the pager, ads, analytics and the rate check. When online, it fetches an API token if
 * the static Utils.token is still empty, then uses it to load the category list. The loaded
 * categories become a submenu whose item ids are the category ids, so onOptionsItemSelected maps a
 * tap straight back to its PostCategorias. Choosing one stores its id and name in public fields
 * and rebuilds the pager, so both tabs reload under the filter.
 */
package com.valrano.videosengracados;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: the two tabs of SimpleFragmentPagerAdapter, the search and refresh menu, and the
 * categories that filter both tabs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The chosen category, read by the fragments when their views are created. 0 means none.
     */
    public int porCategoriaId = 0;
    /**
     * The chosen category's name, kept alongside the id for the fragments' title; empty while no
     * filter is set.
     */
    public String porCategoriaNome = "";

    private ViewPager viewPager;
    /**
     * Filled by loadCategorias; while it is empty, the submenu is left out of the menu.
     */
    private ArrayList<PostCategorias> categoriasList = new ArrayList<PostCategorias>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Analytics.initialize(this);
        Ads.startInterstitial(this);
        Utils.verifyAppRate(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager()));

        // Offline, neither request is made, so no categories submenu appears for this activity.
        if (Utils.isOnline(this)) {
            // Utils.token is static, so a token fetched earlier in the same process is reused and
            // only the category request is sent.
            if (Utils.token.equals("")) {
                requestToken();
            } else {
                loadCategorias();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The search is answered by SearchableActivity.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_searchable_activity).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        searchView.setQueryHint(getResources().getString(R.string.hint_search));

        // Runs again after loadCategorias invalidates the menu, and that is when a filled list
        // adds the submenu.
        addCategoriasMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Category ids double as menu item ids; ids that match no category, such as search or
        // refresh, go to the superclass.
        for (PostCategorias categoria : categoriasList) {
            if (categoria.getId() == item.getItemId()) {
                selectCategoria(categoria);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the filter, then gives the pager a new adapter: its fragments get new views, which read
     * the category, set the title and load from page 1.
     */
    public void selectCategoria(PostCategorias categoria) {
        porCategoriaId = categoria.getId();
        porCategoriaNome = categoria.getNome();
        viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager()));
    }

    private void addCategoriasMenu(Menu menu) {
        // An empty list adds nothing, so the menu has no categories entry before they load or
        // while offline.
        if (!categoriasList.isEmpty()) {
            SubMenu subMenu = menu.addSubMenu(R.string.tab_categorias);
            for (PostCategorias categoria : categoriasList) {
                subMenu.add(Menu.NONE, categoria.getId(), Menu.NONE, categoria.getNome());
            }
        }
    }

    /**
     * Posts the stored username and password as form fields; on success the response's token field
     * is stored and the categories are loaded with it. Failures are only logged, which leaves the
     * token empty and no categories.
     */
    public void requestToken() {
        StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlApiToken,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Utils.token = new JSONObject(response).getString("token");
                            loadCategorias();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", Utils.username);
                params.put("password", Utils.password);
                return params;
            }
        };
        Utils.getRequestQueue(this).add(postRequest);
    }

    public void loadCategorias() {
        // The token travels as a query parameter added with &.
        String urlApi = Utils.urlApiPostCategorias + "&token=" + Utils.token;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlApi, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    JSONArray categorias = jsonResponse.getJSONArray("categorias");
                    // Each entry needs an int id and a string nome; a bad entry ends the loop and
                    // keeps the categories added before it.
                    for (int i = 0; i < categorias.length(); i++) {
                        JSONObject categoria = categorias.getJSONObject(i);
                        categoriasList.add(new PostCategorias(categoria.getInt("id"), categoria.getString("nome")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even after a parse error, so whatever was added reaches the menu through
                // onCreateOptionsMenu.
                invalidateOptionsMenu();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        Utils.getRequestQueue(this).add(jsonRequest);
    }
}
