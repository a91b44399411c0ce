/*
 * Full-screen artwork screen built on MiniPlayerActivity. onCreate hides the action bar and finds
 * the artwork image, the play button and the mini player, and loadAlbumArt fetches the albumArt
 * URL through the inherited Volley imageLoader. The bitmap reaches setAlbumIcon either straight
 * from the cache or later through onResponse, and it goes through ImageUtils.processBitmap before
 * it is shown. The play button opens the Section screen at the current playlistIndex, and Back
 * returns to LaunchContainer in a new task.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.cu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.utils.ImageUtils;

public class ArtworkActivity extends MiniPlayerActivity {

    private static final String TAG = ArtworkActivity.class.getSimpleName();

    private ImageView artworkView;
    private View playButton;

    @Override
    protected void hidePlayerMenu() {
        // playButton is null until onCreate looks it up, so before that both menu calls do
        // nothing; GONE also frees the button's layout space.
        if (this.playButton != null) {
            this.playButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showPlayerMenu() {
        if (this.playButton != null) {
            this.playButton.setVisibility(View.VISIBLE);
            this.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Section.launch(v.getContext(), ArtworkActivity.this.playlistIndex);
                }
            });
        }
    }

    @Override
    protected void loadAlbumArt() {
        // Nothing is requested if there is no view to fill, no loader or no album-art URL.
        if (this.artworkView == null || this.imageLoader == null || TextUtils.isEmpty(this.albumArt)) {
            return;
        }

        // A cached image is in the container at once; otherwise the image arrives later through
        // onResponse, because this activity is passed in as the listener.
        ImageLoader.ImageContainer container = this.imageLoader.get(this.albumArt, this);
        Bitmap bitmap = container.getBitmap();
        if (bitmap != null) {
            this.setAlbumIcon(bitmap);
        }
    }

    @Override
    protected void setAlbumIcon(Bitmap bitmap) {
        Bitmap processed = ImageUtils.processBitmap(bitmap);
        this.artworkView.setImageBitmap(processed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize the activity.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // requestWindowFeature must come before the content is set, so it runs ahead of
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        this.setContentView(R.layout.artwork);

        this.playButton = this.findViewById(R.id.play_button);

        this.artworkView = ImageView.class.cast(this.findViewById(R.id.artwork));

        this.miniPlayerView = ViewGroup.class.cast(this.findViewById(R.id.mini_player));
        this.initMiniPlayer2();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = super.onCreateOptionsMenu(menu);
        MenuItem dismiss = menu.findItem(R.id.menu_artwork);
        this.playerMenuItem = dismiss;

        return created;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cu.a().i(true);

                // Go back to the launcher in a fresh task.
                Intent intent = new Intent(this, LaunchContainer.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // CLEAR_TASK together with NEW_TASK discards the task that holds this activity,
                // finish then closes this activity, and returning true stops the default Back
                // handling.
                this.startActivity(intent);

                this.finish();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        // Responses for another request, or responses without a bitmap yet, are ignored.
        if (response.getRequestUrl() == this.albumArt && response.getBitmap() != null) {
            this.setAlbumIcon(response.getBitmap());
        }
    }

}
