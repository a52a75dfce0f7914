/*
 * Shows the signed-in user's favorite messages as a paged list fetched from the server, and lets
 * the user open one in chat, forward it, or remove it with an overlay animation. onCreate wires an
 * empty adapter, the scroll listener and the item listener, then loads page 1 through
 * getFavorites. The scroll listener asks for the next page when the list is scrolled down to its
 * end, and getFavorites appends that page or rolls back on failure. The listener and the request
 * callbacks share currentPage, pagingInProgress, noMoreUsers and lastItemCount, all read and
 * written on the UI thread.
 */
package com.ralvaza.kamapp.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.ForwardMessagesActivity;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.FavoritesRecyclerViewAdapter;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.FavoriteDataModel;
import com.ralvaza.kamapp.models.FavoriteModel;
import com.ralvaza.kamapp.models.LocationModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.post_models.JustMessageIdModel;
import com.ralvaza.kamapp.utils.AnimationUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class FavoritesActivity extends BaseActivity {

    /**
     * Launches this screen from any activity; no extras are passed, so the list always starts at
     * page 1.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FavoritesActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Full-screen spinner for the first load, hidden by the first success or server failure
     * response.
     */
    private ProgressBar loadingFavoritesFragment;
    private RecyclerView rvFavorites;
    private LinearLayoutManager layoutManager;
    /**
     * Footer spinner shown only while a further page is being fetched.
     */
    private ProgressBar pbLoadingFavorites;
    /**
     * Page number sent to the server; raised before each paging request and lowered again if it
     * fails, so a retry asks for the same page.
     */
    private int currentPage = 1;
    public boolean isChooseUserOpened = false;
    /**
     * Guards against firing a second page request while one is still in flight.
     */
    private boolean pagingInProgress = false;
    /**
     * Set once a page comes back smaller than the previous one; after that, scrolling never
     * requests more pages.
     */
    private boolean noMoreUsers = false;
    /**
     * Size of the last page that did not end paging, used to detect the final, shorter page.
     */
    int lastItemCount;
    /**
     * Scratch values for the scroll check, refreshed on each downward scroll.
     */
    int visibleItemCount;
    int totalItemCount;
    int pastVisibleItems;


    private LocationModel tempLocationForPermission;

    private RelativeLayout rlForFavoriteAnimation;
    private RelativeLayout animRlRemoveFavorite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);


        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        rvFavorites = findViewById(R.id.rvFavorites);
        pbLoadingFavorites = (ProgressBar) findViewById(R.id.pbLoadingFavorites);
        loadingFavoritesFragment = (ProgressBar) findViewById(R.id.loadingFavoritesFragment);

        rlForFavoriteAnimation = (RelativeLayout) findViewById(R.id.rlForFavoriteAnimation);
        animRlRemoveFavorite = (RelativeLayout) findViewById(R.id.animRlRemoveFavorite);

        layoutManager = new LinearLayoutManager(getActivity());
        rvFavorites.setLayoutManager(layoutManager);
        // The adapter starts empty and is filled by the first getFavorites response; the listener
        // is attached right after, because the cast needs the adapter in place.
        rvFavorites.setAdapter(new FavoritesRecyclerViewAdapter(new ArrayList<FavoriteModel>(), getActivity()));
        rvFavorites.addOnScrollListener(onUsersScrollListener);
        ((FavoritesRecyclerViewAdapter) rvFavorites.getAdapter()).setListener(onItemClickedListener);

        // Page 1 is loaded with paging=false, so the result replaces the adapter contents rather
        // than appending.
        currentPage = 1;
        getFavorites(false);

        rlForFavoriteAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallows touches while the remove animation overlay is visible
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Triggers the next page load when the last item comes into view.
     */
    private final RecyclerView.OnScrollListener onUsersScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if (noMoreUsers) return;

            // Only downward scrolls count, so scrolling back up never starts a request.
            if (dy > 0) {

                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Example: 8 visible rows, first visible position 12, total 20 gives 8 + 12 >= 20,
                // so page currentPage + 1 is requested and the flag blocks repeats until a
                // callback clears it.
                if (!pagingInProgress && (visibleItemCount + pastVisibleItems >= totalItemCount)) {
                    pagingInProgress = true;
                    pbLoadingFavorites.setVisibility(View.VISIBLE);
                    getFavorites(true);
                }
            }
        }
    };

    private final FavoritesRecyclerViewAdapter.OnItemClickedListener onItemClickedListener = new FavoritesRecyclerViewAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(FavoriteModel favoriteModel) {
            openChat(favoriteModel.messageModel);
        }

        @Override
        public void onIconClicked(FavoriteModel favoriteModel) {
            openChat(favoriteModel.messageModel);
        }

        // Removal updates the list and sends the server call at once; the animation only plays on
        // top and does not delay either step.
        @Override
        public void onRemoveFromFavorites(FavoriteModel favoriteModel) {
            rlForFavoriteAnimation.setVisibility(View.VISIBLE);
            animRlRemoveFavorite.setVisibility(View.VISIBLE);
            // The two children of the overlay slide apart (0 to -200 and 0 to 200), then both move
            // down 250 and fade out; when the second child's fade ends, both overlays are hidden
            // again.
            AnimationUtils.translateX(animRlRemoveFavorite.getChildAt(0), 0, -200, 300, null);
            AnimationUtils.translateX(animRlRemoveFavorite.getChildAt(1), 0, 200, 300, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    AnimationUtils.translateY(animRlRemoveFavorite.getChildAt(0), 0, 250, 300, null);
                    AnimationUtils.translateY(animRlRemoveFavorite.getChildAt(1), 0, 250, 300, null);
                    AnimationUtils.fade(animRlRemoveFavorite.getChildAt(0), 1, 0, 300, null);
                    AnimationUtils.fade(animRlRemoveFavorite.getChildAt(1), 1, 0, 300, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            rlForFavoriteAnimation.setVisibility(View.GONE);
                            animRlRemoveFavorite.setVisibility(View.GONE);
                        }
                    });
                }
            });
            removeFromFavorite(favoriteModel);
            ((FavoritesRecyclerViewAdapter)rvFavorites.getAdapter()).removeObject(favoriteModel);
        }

        // Sends the message id to the server; only the new-token case is handled here, by
        // resending the same request.
        private void removeFromFavorite(FavoriteModel favoriteModel) {
            JustMessageIdModel postModel = new JustMessageIdModel(favoriteModel.messageModel._id);
            RetrofitClient.message().removeFromFavorites(postModel, NetworkUtils.getHeaders(getActivity()))
                    .enqueue(new CustomResponse<BaseModel>(getActivity(), false, false) {
                        @Override
                        public void onNewToken() {
                            removeFromFavorite(favoriteModel);
                        }
                    });
        }

        @Override
        public void onForward(FavoriteModel favoriteModel) {
            // Writes the decrypted text into the message model itself before handing it over, so
            // the object held by the list item now carries that text too.
            favoriteModel.messageModel.message = favoriteModel.messageModel.getDecryptedMessage();
            ForwardMessagesActivity.start(FavoritesActivity.this, favoriteModel.messageModel);
        }
    };


    /**
     * With paging=false it reloads page 1 and replaces the list; with paging=true it first raises
     * currentPage and appends the result.
     */
    public void getFavorites(boolean paging) {
        if (paging) {
            currentPage += 1;
        }
        RetrofitClient.message().getFavorites(currentPage, NetworkUtils.getHeaders(getActivity()))
                .enqueue(new CustomResponse<FavoriteDataModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<FavoriteDataModel> call, Response<FavoriteDataModel> response) {
                        super.onCustomSuccess(call, response);
                        // Hidden on every success, so it only matters for the first load.
                        loadingFavoritesFragment.setVisibility(View.GONE);

                        FavoriteDataModel favoriteDataModel = response.body();

                            if (paging) {
                                ((FavoritesRecyclerViewAdapter)rvFavorites.getAdapter()).addData(favoriteDataModel.data.favorites);

                                // Example: pages of 20, 20, then 5 give lastItemCount 20; then 20
                                // > 5 sets noMoreUsers. Pages of 20 and then 0 end paging only
                                // after the empty page.
                                if (lastItemCount > favoriteDataModel.data.favorites.size()) noMoreUsers = true;
                                else lastItemCount = favoriteDataModel.data.favorites.size();
                                pagingInProgress = false;
                                pbLoadingFavorites.setVisibility(View.GONE);
                            } else {
                                ((FavoritesRecyclerViewAdapter)rvFavorites.getAdapter()).setData(favoriteDataModel.data.favorites);
                                // Records the first page size as the baseline for detecting the
                                // final page.
                                lastItemCount = favoriteDataModel.data.favorites.size();
                            }
                    }

                    @Override
                    public void onCustomFailed(Call<FavoriteDataModel> call, Response<FavoriteDataModel> response) {
                        super.onCustomFailed(call, response);
                        loadingFavoritesFragment.setVisibility(View.GONE);

                        // A failed paging request undoes its page increment and frees the guard,
                        // so the next scroll asks for the same page again.
                        if (paging) {
                            currentPage--;
                            pagingInProgress = false;
                            pbLoadingFavorites.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<FavoriteDataModel> call, Throwable t) {
                        super.onFailure(call, t);
                        // Same rollback as a server failure, here for a network or parsing error.
                        if (paging) {
                            currentPage--;
                            pagingInProgress = false;
                            pbLoadingFavorites.setVisibility(View.GONE);
                        }
                    }

                    // Repeats the request with the same paging flag; the footer spinner is shown
                    // again first when paging.
                    @Override
                    public void onTryAgain(Call<FavoriteDataModel> call, Response<FavoriteDataModel> response) {
                        super.onTryAgain(call, response);
                        if (paging) pbLoadingFavorites.setVisibility(View.VISIBLE);
                        getFavorites(paging);
                    }

                    // Repeats the same request when CustomResponse reports a new token.
                    @Override
                    public void onNewToken() {
                        getFavorites(paging);
                    }
                });
    }

    /**
     * Opens the chat for the favorite's message, passing the message's own _id as well.
     */
    private void openChat(Message message) {
        ChatActivity.startChatActivityWithMessageModel(getActivity(), message, null, message._id, false);
    }



}
